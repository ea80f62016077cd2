package com.ibm.xml.policy.util;

import org.apache.xerces.util.EncodingMap;

/**
 *      The MIME2Java class maps an IANA (MIME) encoding name to the name Java uses for it.
 */
public class MIME2Java {

	/**
	 *  This method(convert) returns the Java charset name for the given MIME encoding name,
	 *  or the name itself when no mapping is known (the JDK accepts most IANA names).
	 */
	public static String convert(String mimeEncoding) {
		// The lookup is done in upper case to match the map's keys; a null name throws
		// NullPointerException.
		String java_encoding = EncodingMap.getIANA2JavaMapping(mimeEncoding.toUpperCase());
		return java_encoding==null ? mimeEncoding : java_encoding;
	}
}
