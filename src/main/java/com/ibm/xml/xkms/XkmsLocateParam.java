/*
 * Holds the parameters of a locate request: a transaction ID, the KeyInfo to look up (given as an
 * element or KeyInfo object), and a list of respond names.
 */
package com.ibm.xml.xkms;

import com.ibm.xml.dsig.KeyInfo;

import java.util.List;

import org.w3c.dom.Element;

public interface XkmsLocateParam extends XkmsParam {

    public String getTransactionID();

    public void setTransactionID(String tid);

    public Element getKeyInfo();

    public void setKeyInfo(Element keyInfo);

    public void setKeyInfo(KeyInfo keyInfo);

    public List getResponds();

    public void addRespond(String respond);

    public void clearResponds();
}
