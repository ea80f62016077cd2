/*
 * Stand-in for the pipeline connector of an outside PKI client library (com.tivoli.pki),
 * written for this project.
 */
package com.tivoli.pki.util;

import com.tivoli.pki.base.PkActiveSource;
import com.tivoli.pki.base.PkPipe;

public class PkConnector {

    /** Chains the pipes behind the source and returns the source. */
    public static PkActiveSource connect(PkActiveSource src, PkPipe[] pipes) {
        for (int i = 0; i + 1 < pipes.length; i++) pipes[i].next = pipes[i + 1];
        src.first = pipes[0];
        return src;
    }
}
