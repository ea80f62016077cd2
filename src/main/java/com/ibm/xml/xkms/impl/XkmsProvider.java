/*
 * Maps a protocol name, matched case-insensitively, to a new XkmsService implementation; unknown
 * names raise NoSuchAlgorithmException.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.xml.xkms.XkmsService;

import java.security.NoSuchAlgorithmException;

/**
 *	XKMS Service prvider class
 *
 *	SPIに従うXKMS Service Provider.
 */
public class XkmsProvider {
    public XkmsProvider() { }

    public XkmsService createXkmsService(String type) throws NoSuchAlgorithmException {
	// Plain "SOAP" is rejected with a message pointing to "SOAP/AXIS"; a null type throws
	// NullPointerException here.
	if (type.equalsIgnoreCase("SOAP")) {
	    throw new NoSuchAlgorithmException("\"SOAP\" implementation was removed.  Use \"SOAP/AXIS\" instead.");
	}
	if (type.equalsIgnoreCase("SOAP/AXIS")) {
	    return new AxisXkmsService();
	}
	if (type.equalsIgnoreCase("DIRECT")) {
	    return new DirectXkmsService();
	}
	throw new NoSuchAlgorithmException("XkmsProvider: No such protocol: " + type);
    }
}
