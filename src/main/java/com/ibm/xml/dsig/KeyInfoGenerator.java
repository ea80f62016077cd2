package com.ibm.xml.dsig;

/**
 * Marks a class that generates KeyInfo elements.
 */
public interface KeyInfoGenerator {
}
