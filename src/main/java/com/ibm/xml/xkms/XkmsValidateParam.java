/*
 * Holds the parameters of a validate request: a KeyBinding used as the query, plus a list of
 * respond names.
 */
package com.ibm.xml.xkms;

import java.util.List;

public interface XkmsValidateParam extends XkmsParam {

    void setQuery(KeyBinding param);
    KeyBinding getQuery();

    void addRespond(String respond);
    List getResponds();
    void clearResponds();

}
