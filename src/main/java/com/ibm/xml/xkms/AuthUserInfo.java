package com.ibm.xml.xkms;

/**
 * Adds no members. Only its type sets it apart from AuthServerInfo.
 */
public class AuthUserInfo extends AuthInfo {
}
