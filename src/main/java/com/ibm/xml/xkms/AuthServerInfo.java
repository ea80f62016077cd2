package com.ibm.xml.xkms;

/**
 * Adds no members. Only its type sets it apart from AuthUserInfo.
 */
public class AuthServerInfo extends AuthInfo {
}
