/*
 * Stand-in for the event base of an outside PKI client library's pipelines (com.tivoli.pki),
 * written for this project: a request or reply travelling the pipes, with its source, its
 * wire message (or null) and its attributes.
 */
package com.tivoli.pki.base;

import com.ibm.security.cmp.PKIMessage;

public class PkEvent {
    private Object src;
    private PKIMessage msg;
    private PkAttrs attrs;

    public PkEvent(Object src, PKIMessage msg, PkAttrs attrs) {
        this.src = src;
        this.msg = msg;
        this.attrs = attrs;
    }

    public Object getSource() {
        return src;
    }

    public Object getMsg() {
        return msg;
    }

    public void setMsg(PKIMessage msg) {
        this.msg = msg;
    }

    public PkAttrs getAttrs() {
        return attrs;
    }
}
