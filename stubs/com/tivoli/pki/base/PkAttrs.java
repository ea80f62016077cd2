/*
 * Stand-in for the request attributes of an outside PKI client library (com.tivoli.pki),
 * written for this project: the named fields of one request.
 */
package com.tivoli.pki.base;

import java.util.HashMap;

public class PkAttrs extends HashMap<String, Object> {
}
