/*
 * Holds this implementation's version as a string and as numeric parts; running main prints the
 * string.
 */
package com.ibm.xml.dsig;

/**
 * An information indicating the version of this implementation.
 */
public class Version {

    public static final String VERSION_STRING = "0.9.10";

    public static final int MAJOR_VERSION = 0;
    public static final int MINOR_VERSION = 9;
    public static final int FIX_LEVEL = 10;
    public static final int RELEASE_DATE = 537067812;

    /**
     * Private so that only the static members are used.
     */
    private Version() {
    }

    public static void main(String [] v){
        System.out.println(VERSION_STRING);
    }

}
