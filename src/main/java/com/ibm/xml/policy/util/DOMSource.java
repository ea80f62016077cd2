package com.ibm.xml.policy.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 *      The DOMSource class loads an XML file into a namespace-aware DOM and remembers
 *      the DOCTYPE ids and the encoding of the last document it parsed.
 */
public class DOMSource {

	private ErrorHandler errorHandler = null;
	private String publicId = null;
	private String systemId = null;
	private String encoding = null;

	public DOMSource() {
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	/**
	 *  This method(parseByFileName) parses the given file. When validating, a file that
	 *  has a DOCTYPE is validated against it, and one without is parsed as it is.
	 */
	public Document parseByFileName(String fileName, boolean validating) throws IOException, SAXException {
		DocumentBuilder builder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(validating);
			// Validates only when the document names a grammar. This is a Xerces feature, so a
			// parser without it fails here with ParserConfigurationException.
			if (validating) factory.setFeature("http://apache.org/xml/features/validation/dynamic", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		// Without a handler the builder keeps its default error reporting.
		if (errorHandler!=null) builder.setErrorHandler(errorHandler);

		Document doc = builder.parse(new File(fileName));
		DocumentType doctype = doc.getDoctype();
		// These are overwritten on every successful parse and are null when there is no DOCTYPE; a
		// failed parse leaves the previous values.
		publicId = doctype==null ? null : doctype.getPublicId();
		systemId = doctype==null ? null : doctype.getSystemId();
		// The encoding from the XML declaration wins; otherwise the one the parser detected is
		// used.
		encoding = doc.getXmlEncoding()!=null ? doc.getXmlEncoding() : doc.getInputEncoding();
		return doc;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getEncoding() {
		return encoding;
	}
}
