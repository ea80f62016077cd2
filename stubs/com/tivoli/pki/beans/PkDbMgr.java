/*
 * Stand-in for the database stage of an outside PKI client library (com.tivoli.pki), written
 * for this project: the project keeps no database, so requests pass through.
 */
package com.tivoli.pki.beans;

import com.tivoli.pki.base.PkPipe;

public class PkDbMgr extends PkPipe {

    public PkDbMgr(String driver, String db, String id, String pwd, int maxConns) {
    }
}
