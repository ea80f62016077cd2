package com.ibm.xml.policy.xacl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between dates and strings using the US SHORT date and time
 * pattern "M/d/yy h:mm a".
 */
public class XaclDateFormat
{
    private static final int style = DateFormat.SHORT;


    /**
     * gets the current time in String format.
     */
    public static String
    getCurrentTime()
    {
        Date currentTime = new Date(System.currentTimeMillis());
        // DateFormat is not synchronized, so each call builds its own instance instead of sharing
        // a static one.
        DateFormat df =
            new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
        return df.format(currentTime);
    }



    /**
     * Date -> String
     */
    public static String
    Date2String(Date date)
    {
        DateFormat df =
            new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
        return df.format(date);
    }



    /**
     * String -> Date
     */
    public static Date String2Date(String str) throws XaclException
    {
        DateFormat df = 
            new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
        try {
            // The text must start with a US date-time: month/day/two-digit year, then
            // hour:minute and AM/PM. Trailing text after a match is ignored. Two-digit years fall
            // in a window around the current year. Any failure becomes DATE_FORMAT_ERROR.
            return df.parse(str);
        }
        catch(Exception e) {
            throw new XaclException(XaclException.DATE_FORMAT_ERROR,
                "in interpreting " +  str);
        }
    }
}
