/*
 * Stand-in for the logger of an outside PKI client library (com.tivoli.pki), written for this
 * project: trace texts go to standard error when their level is at most the system property
 * pk.trace (default 0); exceptions always do.
 */
package com.tivoli.pki.pklog;

import java.text.MessageFormat;

public class PkLog {
    private static final int LEVEL = Integer.getInteger("pk.trace", 0).intValue();

    public void text(int level, long type, Object who, String method, String msg) {
        if (level <= LEVEL) System.err.println(method + ": " + msg);
    }

    public void text(int level, long type, Object who, String method, String pattern, Object arg) {
        if (level <= LEVEL) text(level, type, who, method, MessageFormat.format(pattern, new Object[] { arg }));
    }

    public void exception(long type, Object who, String method, Exception e) {
        System.err.println(method + ": " + e);
    }

    public void messageException(long type, Object who, String method, Exception e) {
        System.err.println(method + ": " + e);
    }

    public void message(long type, Object who, String method, String key) {
        System.err.println(method + ": " + key);
    }

    public static void assert_(boolean condition) {
        if (!condition) throw new IllegalStateException("Assertion failed");
    }
}
