/*
 * Stand-in for TXDocument of an outside XML parser library (com.ibm.xml.parser), written for
 * this project: a DOM document, here the one of xercesImpl.
 */
package com.ibm.xml.parser;

public class TXDocument extends org.apache.xerces.dom.DocumentImpl {
}
