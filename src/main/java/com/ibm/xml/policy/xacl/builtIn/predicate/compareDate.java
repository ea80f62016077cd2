/*
 * Predicate that compares two dates: its three parameters evaluate to an operation name and two
 * date strings, and only "before" and "after" are accepted, other names throwing
 * UNSUPPORTED_OPERATION. The public static helpers share beforeafter, which parses both strings
 * with XaclDateFormat and answers false whenever parsing fails, so unparsable dates satisfy no
 * helper except time_neq, which negates that false into true.
 */
package com.ibm.xml.policy.xacl.builtIn.predicate;

import com.ibm.xml.policy.util.Util;
import com.ibm.xml.policy.xacl.AccessRequest;
import com.ibm.xml.policy.xacl.DOMHandler;
import com.ibm.xml.policy.xacl.Parameter;
import com.ibm.xml.policy.xacl.PredicateInterface;
import com.ibm.xml.policy.xacl.XaclDateFormat;
import com.ibm.xml.policy.xacl.XaclException;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class compareDate implements PredicateInterface {

    public compareDate() {}

    public void initialize(Parameter[] param) throws XaclException {}

    public boolean evaluate(AccessRequest accessReq, Node query, Parameter[] param,
			    DOMHandler targetDocHandler, Element status, Object context) throws XaclException {

	if (param == null) {
	    return false;
	}
	// A missing parameter array or a count other than three makes the predicate false rather than
	// an error.
	if (param.length != 3) {
	    return false;
	}

	Node[] nodes;
	String op, time1, time2;

	nodes = (param[0]).evaluate(accessReq, query, targetDocHandler, status, context);
	op = Util.getText(nodes);

	nodes = (param[1]).evaluate(accessReq, query, targetDocHandler, status, context);
	time1 = Util.getText(nodes);

	nodes = (param[2]).evaluate(accessReq, query, targetDocHandler, status, context);
	time2 = Util.getText(nodes);

	// Missing date text gives false here, while an unknown operation below is an error.
	if (time1 == null || time2 == null) {
	    return false;
	}

	if (op.equals("before")) {
	    return before(time1, time2);
	} else if (op.equals("after")) {
	    return after(time1, time2);
	} else {
	    throw new XaclException(XaclException.UNSUPPORTED_OPERATION, "during evaluating the compareDate function (" + time1 + " and " + time2 + ")");
	}
    }

    static boolean time_eq(String strDate1, String strDate2) {
	return beforeafter(0, strDate1, strDate2);
    }

    public static boolean time_neq(String strDate1, String strDate2) {
	return !beforeafter(0, strDate1, strDate2);
    }

    public static boolean before(String strDate1, String strDate2) {
	return beforeafter(1, strDate1, strDate2);
    }

    /**
     * Equal or before: the same date twice gives b1 true and so returns true.
     */
    public static boolean before_eq(String strDate1, String strDate2) {
	boolean b1 = beforeafter(0, strDate1, strDate2);
	boolean b2 = beforeafter(1, strDate1, strDate2);
	if (b1 == false && b2 == false) {
	    return false;
	} else {
	    return true;
	}
    }

    public static boolean after(String strDate1, String strDate2) {
	return beforeafter(2, strDate1, strDate2);
    }

    public static boolean after_eq(String strDate1, String strDate2) {
	boolean b1 = beforeafter(0, strDate1, strDate2);
	boolean b2 = beforeafter(2, strDate1, strDate2);
	if (b1 == false && b2 == false) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * operationMode 0 tests equality, 1 before and 2 after; any other mode gives false.
     */
    private static boolean beforeafter(int operationMode, String strDate1, String strDate2) {
	// When only one string is null the outcome rests on String2Date, and any exception it throws
	// is caught below and gives false.
	if ((strDate1 == null) && (strDate2 == null)) {
	    return false;
	}
	
	Date date1, date2;
	try {
	    date1 = XaclDateFormat.String2Date(strDate1);
	    date2 = XaclDateFormat.String2Date(strDate2);
	} catch (Exception e) {
	    return false;
	}
	
	if (operationMode == 0) {
	    return date1.equals(date2);
	} else if (operationMode == 1) {
	    return date1.before(date2);
	} else if (operationMode == 2) {
	    return date1.after(date2);
	} else {
	    return false;
	}
    }
}
