package com.ibm.xml.policy.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *      The ErrorHandlerImpl class prints the parser's warnings and errors to System.err;
 *      only a fatal error stops the parse.
 */
public class ErrorHandlerImpl implements ErrorHandler {

	public void warning(SAXParseException exc) {
		System.err.println(format("Warning", exc));
	}

	public void error(SAXParseException exc) {
		System.err.println(format("Error", exc));
	}

	public void fatalError(SAXParseException exc) throws SAXException {
		System.err.println(format("Fatal error", exc));
		// Rethrowing ends the parse; warning and error only print, so parsing goes on past
		// validity errors.
		throw exc;
	}

	private static String format(String kind, SAXParseException exc) {
		// A null system id prints as "null".
		return kind + " at line " + exc.getLineNumber() + ", column " + exc.getColumnNumber()
			+ ", ID " + exc.getSystemId() + ": " + exc.getMessage();
	}
}
