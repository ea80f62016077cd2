/*
 * Stand-in for the constants interface of an outside PKI client library (com.tivoli.pki),
 * written for this project; the project uses none of its constants.
 */
package com.tivoli.pki.base;

public interface PkConstants {
}
