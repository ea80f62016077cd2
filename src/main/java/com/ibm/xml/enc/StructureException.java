package com.ibm.xml.enc;

/**
 * An XML Encryption structure that lacks a part or has a wrong one.
 */
public class StructureException extends Exception {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public StructureException(String message) {
		super(message);
	}

}
