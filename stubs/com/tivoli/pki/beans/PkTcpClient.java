/*
 * Stand-in for the TCP client stage of an outside PKI client library (com.tivoli.pki),
 * written for this project: the last stage, which turns a request into a message, sends it to
 * the registration server and turns its reply into a reply event. The framing (format 0) is a
 * 4-byte length and one serialised PKIMessage, both ways.
 */
package com.tivoli.pki.beans;

import com.ibm.security.cmp.PKIMessage;
import com.ibm.security.x509.KeyIdentifier;
import com.tivoli.pki.base.PkAttrs;
import com.tivoli.pki.base.PkCertRepEvent;
import com.tivoli.pki.base.PkEvent;
import com.tivoli.pki.base.PkException;
import com.tivoli.pki.base.PkInitReqEvent;
import com.tivoli.pki.base.PkPipe;
import com.tivoli.pki.base.PkRevoReqEvent;
import com.tivoli.pki.base.PkXcerRepEvent;
import com.tivoli.pki.base.PkXcerReqEvent;
import com.tivoli.pki.util.PkCert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;

public class PkTcpClient extends PkPipe {
    private String host;
    private int port;
    private int fmt;
    private int attempts;

    public PkTcpClient(String host, int port, int fmt, int attempts) {
        this.host = host;
        this.port = port;
        this.fmt = fmt;
        this.attempts = attempts;
    }

    public PkEvent handle(PkEvent ev) throws PkException {
        if (fmt != 0) throw new PkException("Unsupported message format: " + fmt);
        PKIMessage request = ev.getMsg() != null ? (PKIMessage) ev.getMsg() : message(ev);
        if (request == null) throw new PkException("No message for " + ev.getClass().getName());
        PKIMessage reply;
        try {
            reply = exchange(request);
        } catch (IOException e) {
            throw new PkException(e);
        }
        if (reply.bodyType == PKIMessage.ERROR)
            throw new PkException("Request rejected by the RA: " + reply.body.get("status"));
        if (ev instanceof PkInitReqEvent) return new PkCertRepEvent(ev.getSource(), reply, ev.getAttrs());
        if (ev instanceof PkXcerReqEvent) return new PkXcerRepEvent(ev.getSource(), reply, ev.getAttrs());
        return new PkEvent(ev.getSource(), reply, ev.getAttrs());
    }

    private static void put(PKIMessage m, PkAttrs a, String name) {
        if (a.get(name) != null) m.body.put(name, a.get(name));
    }

    // the wire message of a request event
    private static PKIMessage message(PkEvent ev) throws PkException {
        PkAttrs a = ev.getAttrs();
        PKIMessage m = new PKIMessage();
        m.header.transactionID = PkCert.nonce();
        m.header.senderNonce = PkCert.nonce();
        if (ev instanceof PkInitReqEvent || ev instanceof PkXcerReqEvent) {
            m.bodyType = ev instanceof PkInitReqEvent ? PKIMessage.IR : PKIMessage.CCR;
            m.header.senderKID = new KeyIdentifier(String.valueOf(a.get("refNumber")).getBytes());
            String[] names = { "subject", "ca", "email", "validity", "keyUsage", "publicKey", "requesterCert" };
            for (int i = 0; i < names.length; i++) put(m, a, names[i]);
            m.protection = m.mac(String.valueOf(a.get("passPhrase")));
            return m;
        }
        if (ev instanceof PkRevoReqEvent) {
            m.bodyType = PKIMessage.RR;
            m.body.put("serial", a.get("serial").toString());
            m.body.put("issuer", a.get("issuer"));
            m.body.put("reason", a.get("reason").toString());
            m.body.put("ski", a.get("ski"));
            PrivateKey key = (PrivateKey) a.get("privateKey");
            if (key != null) {
                try {
                    Signature s = Signature.getInstance("SHA256withRSA");
                    s.initSign(key);
                    s.update(m.protectedPart());
                    m.protection = s.sign();
                } catch (Exception e) {
                    throw new PkException(e);
                }
            }
            return m;
        }
        return null;
    }

    private PKIMessage exchange(PKIMessage request) throws IOException, PkException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try (Socket s = new Socket(host, port)) {
                write(new DataOutputStream(s.getOutputStream()), request);
                return read(new DataInputStream(s.getInputStream()));
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /** Writes one framed message. */
    public static void write(DataOutputStream out, PKIMessage m) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(buf);
        oos.writeObject(m);
        oos.close();
        out.writeInt(buf.size());
        buf.writeTo(out);
        out.flush();
    }

    /** Reads one framed message; only java, com.ibm.security and com.tivoli.pki classes. */
    public static PKIMessage read(DataInputStream in) throws IOException, PkException {
        int len = in.readInt();
        if (len < 0 || len > 1 << 20) throw new PkException("Bad message length: " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
        ois.setObjectInputFilter(info -> {
            Class c = info.serialClass();
            if (c == null || c.isPrimitive()) return ObjectInputFilter.Status.UNDECIDED;
            while (c.isArray()) c = c.getComponentType();
            String n = c.getName();
            return c.isPrimitive() || n.startsWith("java.") || n.startsWith("com.ibm.security.") || n.startsWith("com.tivoli.pki.")
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
        try {
            return (PKIMessage) ois.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new PkException(e);
        }
    }
}
