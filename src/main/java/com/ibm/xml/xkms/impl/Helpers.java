/*
 * Converts XKMS message fragments between DOM trees and the package's model objects. It also
 * supplies shared helpers for dates, element checks, result codes, namespace declarations,
 * HMAC-SHA1 and pass-phrase normalisation. Each construct...TreeOn method writes child elements
 * into a parent that already belongs to a document, and the matching parse method reads such
 * children back into a fresh KeyBinding or AuthInfo. Both directions map key usage through the
 * same bit mask (1, 2, 4), and validity dates go out through javaDate2dateTime and come back
 * through dateTime2javaDate. All members are static, and hmacSha1 may register a JCE provider for
 * the whole process.
 */
package com.ibm.xml.xkms.impl;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.xkms.AuthInfo;
import com.ibm.xml.xkms.AuthServerInfo;
import com.ibm.xml.xkms.AuthUserInfo;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsResult;

import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is a utility class for the local implementation of
 * the XKMS specification.
 */
class Helpers{
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------
    static final String XKMS_NS  = "http://www.xkms.org/schema/xkms-2001-01-20";
    static final String DSIG_NS  = "http://www.w3.org/2000/09/xmldsig#";
    static final String SOAP_NS  = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Reserved namespace of xmlns attributes, used when a default namespace is declared with
     * setAttributeNS.
     */
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    //-------------------------------------------------------------------------
    // KeyBinding
    //-------------------------------------------------------------------------

    /* Constructs subordinate elements (tree) of a KeyBinding element. */
    static void constructKeyBindingTreeOn(KeyBinding bind, Element parent){
        // The parent must already belong to a document, since every new node is created by that
        // document and then appended to the parent.
        Document doc = parent.getOwnerDocument(); //pre-condition

        // Text nodes holding a newline and indentation go before the first child and after most
        // others, so serialized output is indented; they carry no data, and the parse methods skip
        // non-element nodes.
        DOMUtil.appendText(parent, "\n    ");
        if(bind.getTransactionID() != null){
            Element tid = doc.createElementNS(XKMS_NS, "TransactionID");
            tid.appendChild(doc.createTextNode(bind.getTransactionID()));
            parent.appendChild(tid);
            DOMUtil.appendText(parent, "\n    ");
        }

        Element st = doc.createElementNS(XKMS_NS, "Status");
        // Status is written unconditionally, while the other children are optional and appear only
        // when their value is set.
        st.appendChild(doc.createTextNode(bind.getStatusName()));
        parent.appendChild(st);
        DOMUtil.appendText(parent, "\n    ");

        if(bind.getKeyID() != null){
            List/**<String>*/ keyIds = bind.getKeyID();
            // Iteration holds the list's lock, so code that also locks this list cannot change its
            // size between the size() check and get(i).
            synchronized(keyIds){
                for(int i = 0; i < keyIds.size(); i++){
                    Element keyId = doc.createElementNS(XKMS_NS, "KeyID");
                    keyId.appendChild(doc.createTextNode((String)keyIds.get(i)));
                    parent.appendChild(keyId);
                    DOMUtil.appendText(parent, "\n    ");
                }
            }
        }

        if(bind.getKeyInfo() != null){
            // importNode makes a deep copy owned by this document and leaves the KeyBinding's own
            // element untouched; the xmlns declaration added next makes the copy carry its
            // XML-Signature namespace when serialized.
            Element kinfo = (Element)doc.importNode(bind.getKeyInfo(), true);
            addNamespaceDecl(kinfo, DSIG_NS);
            parent.appendChild(kinfo);
            DOMUtil.appendText(parent, "\n    ");
        }

        if(bind.getPassPhrase() != null){
            Element phrase = doc.createElementNS(XKMS_NS, "PassPhrase");
            phrase.appendChild(doc.createTextNode(bind.getPassPhrase()));
            parent.appendChild(phrase);
            DOMUtil.appendText(parent, "\n    ");
        }

        {
            // ValidityInterval is written even when both dates are null, in which case it is an
            // empty element; each bound that is present becomes a UTC dateTime string.
            Element vi = doc.createElementNS(XKMS_NS, "ValidityInterval");
            if(bind.getValidityIntervalNotBefore() != null){
                DOMUtil.appendText(vi, "\n    ");
                String date = javaDate2dateTime(bind.getValidityIntervalNotBefore());
                vi.appendChild(
                    DOMUtil.createTextElementNS(doc, XKMS_NS, "NotBefore", date)
                );
            }
            if(bind.getValidityIntervalNotAfter() != null){
                DOMUtil.appendText(vi, "\n    ");
                String date = javaDate2dateTime(bind.getValidityIntervalNotAfter());
                vi.appendChild(
                    DOMUtil.createTextElementNS(doc, XKMS_NS, "NotAfter", date)
                );
            }
            parent.appendChild(vi);
            DOMUtil.appendText(parent, "\n    ");
        }

        // Each set bit yields its own KeyUsage element, in the order 1, 2, 4; for example a mask
        // of 5 gives Encryption then Exchange. Bits above 4 produce nothing, and no indentation
        // text follows these elements.
        if(bind.getKeyUsage() != 0){
            int usageFlags = bind.getKeyUsage();
            if((usageFlags & 1) != 0){
                Element usage = doc.createElementNS(XKMS_NS, "KeyUsage");
                usage.appendChild(doc.createTextNode("Encryption"));
                parent.appendChild(usage);
            }
            if((usageFlags & 2) != 0){
                Element usage = doc.createElementNS(XKMS_NS, "KeyUsage");
                usage.appendChild(doc.createTextNode("Signature"));
                parent.appendChild(usage);
            }
            if((usageFlags & 4) != 0){
                Element usage = doc.createElementNS(XKMS_NS, "KeyUsage");
                usage.appendChild(doc.createTextNode("Exchange"));
                parent.appendChild(usage);
            }
        }
    }

    static KeyBinding parseKeyBinding(Element element)
    throws MessageStructureException, ParseException{
        // Starts from a default KeyBinding and fills only the fields whose elements appear;
        // children are matched by namespace first and then by local name, and non-element nodes
        // are skipped.
        KeyBinding bind = new KeyBinding();

        for(Node child = DOMUtil.getFirstChild2(element);
            child != null; child = DOMUtil.getNextSibling2(child)){

            if(child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element)child;
            // An element without a namespace falls through to the unknown-element warning.
            if(XKMS_NS.equals(el.getNamespaceURI())){
                String local = el.getLocalName();

                if(local.equals("TransactionID")){
                    bind.setTransactionID(DOMUtil.getStringValue(el));
                }
                else if(local.equals("Status")){
                    String statusName =  DOMUtil.getStringValue(el);
                    // Status names map to 0, 1 and 2; any other text aborts the whole parse with
                    // MessageStructureException.
                    if(statusName.equals("Valid")){
                        bind.setStatus(0);
                    }
                    else if(statusName.equals("Invalid")){
                        bind.setStatus(1);
                    }
                    else if(statusName.equals("Indeterminate")){
                        bind.setStatus(2);
                    }
                    else{
                        throw new MessageStructureException("Unknown assetion status: " + statusName);
                    }
                }
                else if(local.equals("KeyID")){
                    String id = DOMUtil.getStringValue(el);
                    // Every KeyID element is added, so repeated KeyIDs accumulate in document
                    // order.
                    bind.addKeyID(id);
                }
                else if(local.equals("PassPhrase")){
                    String phrase = DOMUtil.getStringValue(el);
                    bind.setPassPhrase(phrase);
                }
                else if(local.equals("ProcessInfo")){
                    // TODO: Implement
                    System.err.println("Warning: Not implemented: " + local);
                }
                else if(local.equals("ValidityInterval")){
                    // Only the first NotBefore and the first NotAfter child are read; an absent
                    // bound leaves its field unset, and a malformed date throws ParseException out
                    // of this method.
                    Element notBefore =
                        DOMUtil.getFirstChildElementNamed(el, XKMS_NS, "NotBefore");
                    Element notAfter =
                        DOMUtil.getFirstChildElementNamed(el, XKMS_NS, "NotAfter");
                    if(notBefore != null){
                        Date d = dateTime2javaDate(DOMUtil.getStringValue(notBefore));
                        bind.setValidityIntervalNotBefore(d);
                    }
                    if(notAfter != null){
                        Date d = dateTime2javaDate(DOMUtil.getStringValue(notAfter));
                        bind.setValidityIntervalNotAfter(d);
                    }
                }
                else if(local.equals("KeyUsage")){
                    String usage = DOMUtil.getStringValue(el);
                    if(usage.equals("Encryption")){
                        // Repeated KeyUsage elements are ORed into one mask with the same bits
                        // constructKeyBindingTreeOn writes; for example Signature followed by
                        // Exchange gives 2 | 4 = 6.
                        bind.setKeyUsage(bind.getKeyUsage() | 1);
                    }
                    else if(usage.equals("Signature")){
                        bind.setKeyUsage(bind.getKeyUsage() | 2);
                    }
                    else if(usage.equals("Exchange")){
                        bind.setKeyUsage(bind.getKeyUsage() | 4);
                    }
                    else{
                        throw new MessageStructureException("Unknown value in a KeyUsage element: " + usage);
                    }
                }
                else{
                    // Unrecognised elements only print a warning to standard error, and parsing
                    // continues with the next sibling.
                    System.err.println("Warning: Unknown XKMS element: " + local);
                }
            }
            else if(DSIG_NS.equals(el.getNamespaceURI())){
                if(el.getLocalName().equals("KeyInfo")){
                    // The KeyInfo element is kept as is, still attached to its source document;
                    // constructKeyBindingTreeOn later imports a copy of it.
                    bind.setKeyInfo(el);
                }
                else{
                    System.err.println("Warning: Unknown XML-Signature element: " + el.getNodeName());
                }
            }
            else{
                System.err.println("Warning: Unknown element: " + child.getNodeName());
            }
        }
        return bind;
    }

    //-------------------------------------------------------------------------
    // AuthInfo
    //-------------------------------------------------------------------------

    static void constructAuthInfoTreeOn(AuthInfo authInfo, Element parent){
        Document doc = parent.getOwnerDocument(); //pre-condition

        DOMUtil.appendText(parent, "\n    ");

        Element top = null;
        // Any AuthInfo that is not an AuthServerInfo is written as AuthUserInfo.
        if(authInfo instanceof AuthServerInfo){
            top = doc.createElementNS(XKMS_NS, "AuthServerInfo");
        }
        else{
            top = doc.createElementNS(XKMS_NS, "AuthUserInfo");
        }
        DOMUtil.appendText(top, "\n      ");

        // top is attached before its children are added; DOM nodes are live, so the later appends
        // still appear under parent.
        parent.appendChild(top);

        if(authInfo.getKeyBindingAuth() != null){
            // Stored elements are deep-copied into this document and given an XKMS namespace
            // declaration on their own prefix.
            Element keyBindingAuth =
                (Element)doc.importNode(authInfo.getKeyBindingAuth(), true);
            addNamespaceDecl(keyBindingAuth, XKMS_NS);
            top.appendChild(keyBindingAuth);
            DOMUtil.appendText(top, "\n    ");
        }

        if(authInfo.getProofOfPossession() != null){
            Element proofOfPossession =
                (Element)doc.importNode(authInfo.getProofOfPossession(), true);
            addNamespaceDecl(proofOfPossession, XKMS_NS);
            top.appendChild(proofOfPossession);
            DOMUtil.appendText(top, "\n    ");
        }

        String passPhraseAuth = null;
        if( (passPhraseAuth = authInfo.getPassPhraseAuth()) != null ){
            Element passPhraseAuthElement =
                doc.createElementNS(XKMS_NS, "PassPhraseAuth");
            passPhraseAuthElement.appendChild(doc.createTextNode(passPhraseAuth));
            top.appendChild(passPhraseAuthElement);
            DOMUtil.appendText(top, "\n      ");
        }
    }

    static AuthInfo parseAuthInfo(Element element)
    throws MessageStructureException, ParseException{
        AuthInfo authInfo = null;

        // Only an XKMS element named AuthServerInfo yields AuthServerInfo; every other element,
        // whatever its name or namespace, yields AuthUserInfo.
        if(XKMS_NS.equals(element.getNamespaceURI()) &&
           element.getLocalName().equals("AuthServerInfo")){
            authInfo = new AuthServerInfo();
        }
        else{
            authInfo = new AuthUserInfo();
        }

        for(Node child = DOMUtil.getFirstChild2(element);
            child != null; child = DOMUtil.getNextSibling2(child)){

            if(child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element)child;
            // Children are matched by local name alone, without checking their namespace, and
            // unmatched elements are ignored without a warning.
            String local = el.getLocalName();

            if(local.equals("ProofOfPossession")){
                // The ProofOfPossession or KeyBindingAuth element itself is kept, as
                // constructAuthInfoTreeOn writes it back.
                authInfo.setProofOfPossession(el);
            }
            else if(local.equals("KeyBindingAuth")){
                authInfo.setKeyBindingAuth(el);
            }
            else if(local.equals("PassPhraseAuth")){
                authInfo.setPassPhraseAuth(DOMUtil.getStringValue(el));
            }
        }
        return authInfo;
    }

    //-------------------------------------------------------------------------
    // Various
    //-------------------------------------------------------------------------

    static String javaDate2dateTime(Date d){
        // Always formats in UTC with a literal Z and drops milliseconds; for example 1,000,000,500
        // ms after the epoch gives 1970-01-12T13:46:40Z. A formatter is created per call, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(d);
    }

    static Date dateTime2javaDate(String date)
    throws ParseException{
        // Reads the date and hh:mm:ss part as UTC, then applies optional fractional seconds and an
        // optional Z, +hh:mm or -hh:mm zone by hand.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        int tindex = date.indexOf('T');
        if(tindex < 0)
            throw new ParseException("'" + date + "' has no 'T'.", 0);
        // tindex now points just past the seconds field, 9 characters after the T; for
        // 2001-01-20T10:30:00 that is index 19, equal to the length.
        tindex += "Thh:mm:ss".length();
        if(tindex > date.length())
            throw new ParseException("'" + date + "' is too short.", date.length());
        Date baseDate = formatter.parse(date.substring(0, tindex));

        // With nothing after the seconds, or only a trailing Z, the parsed time is already UTC and
        // is returned unchanged.
        if(tindex == date.length() ||
           (date.charAt(tindex) == 'Z' && tindex + 1 == date.length())){
            return baseDate;
        }
        char ch = date.charAt(tindex++);
        if(ch == '.'){
            // Fractional seconds: only the first three digits (milliseconds) are used
            int count = 1;
            long offset = 0;
            // Digits are consumed until the first non-digit, which is consumed too; digits past
            // the third add nothing, so .25 adds 250 ms and .1239 adds 123 ms.
            while(tindex < date.length()){
                ch = date.charAt(tindex++);
                if(ch < '0' || '9' < ch) break;
                switch(count){
                case 1:
                    offset += 100 * (ch - '0');
                    count++;
                    break;
                case 2:
                    offset += 10 * (ch - '0');
                    count++;
                    break;
                case 3:
                    offset += ch - '0';
                    count++;
                    break;
                }
            }
            baseDate.setTime(baseDate.getTime() + offset);
            // If the loop consumed the whole string, including a single trailing non-digit such as
            // Z, no zone is applied; otherwise ch holds the character that stopped the loop and
            // tindex is one past it.
            if(tindex == date.length()) return baseDate;
        }
        // Only a sign may start the zone at this point; the error offset points at the character
        // found instead.
        if(ch != '+' && ch != '-'){
            throw new ParseException(
                "+ or - is expected: " + date.substring(tindex-1),
                tindex-1
            );
        }
        // The zone must be exactly hh:mm and must end the string. For 2001-01-20T10:30:00.25+09:00
        // the base is 10:30:00 UTC, 250 ms are added, then 9 hours are subtracted, giving
        // 01:30:00.250 UTC; a minus sign adds the offset instead.
        if(tindex + 5 == date.length() && date.charAt(tindex+2) == ':'){
            long offset =
                ( Integer.parseInt(date.substring(tindex, tindex + 2)) * 1000L
                        * 60L * 60L
                        + Integer.parseInt(date.substring(tindex+3, tindex+5)) * 1000L
                        * 60L
                ) * (ch == '+' ? 1L : -1L);
            baseDate.setTime(baseDate.getTime() - offset);
        }
        else{
            throw new ParseException(
                "'hh:mm' is required: " + date.substring(tindex),
                tindex + 2
            );
        }
        return baseDate;
    }

    public static boolean isElement(Node node, String expected){
        // True only for an element in the XKMS namespace with the given local name; text, comments
        // and elements of other namespaces give false.
        if(node.getNodeType() != Node.ELEMENT_NODE) return false;
        Element el = (Element)node;
        if(!XKMS_NS.equals(el.getNamespaceURI())) return false;
        return el.getLocalName().equals(expected);
    }

    public static void checkElementType(Element el, String expected)
    throws MessageStructureException{
        // The namespace is checked before the local name, so a foreign element reports its
        // namespace rather than its name.
        if(!XKMS_NS.equals(el.getNamespaceURI())){
            throw new MessageStructureException(
                "Non-XKMS element; its namespace is " + el.getNamespaceURI()
            );
        }
        if(!el.getLocalName().equals(expected)){
            throw new MessageStructureException(
                expected + " element is expected: " +el.getLocalName()
            );
        }
    }

    /* Maps a result code name to its numeric value; unknown names give 0. */
    public static int parseResultCode(Element el) throws MessageStructureException{
        // The returned numbers match the indexes of RESULT_STRINGS, so getResultCodeString turns a
        // parsed code back into the same name.
        String code = DOMUtil.getStringValue(el);
        if(code.equals("Success"))
            return 1;
        if(code.equals("NoMatch"))
            return 2;
        if(code.equals("Incomplete"))
            return 3;
        if(code.equals("Failure"))
            return 4;
        if(code.equals("Refused"))
            return 5;
        if(code.equals("Pending"))
            return 6;
        return 0;
    }

    /**
     * Indexed by result code 1 to 6; slot 0 stays null because getResultCodeString maps 0 to 4
     * before indexing.
     */
    private static final String[] RESULT_STRINGS = {
        null,
        "Success", "NoMatch", "Incomplete", "Failure", "Refused", "Pending",
    };

    /* An unspecified result (0) is reported as a failure. */
    public static String getResultCodeString(XkmsResult result){
        int rc = result.getResult();

        if(rc == 0){
            rc = 4;
        }
        // The code indexes the array directly, so a value outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return RESULT_STRINGS[rc];
    }

    public static void addNamespaceDecl(Element el, String ns){
        String prefix = el.getPrefix();
        // The declaration binds the element's own prefix, or the default namespace when it has
        // none; for example prefix ds gives xmlns:ds. setAttribute is the non-namespace form, so
        // the attribute is added by qualified name only.
        String declName =
            prefix == null ? "xmlns" : new StringBuffer().append("xmlns:").append(prefix).toString();
        el.setAttribute(declName, ns);
    }

    //-------------------------------------------------------------------------
    // Cryptographic Utility
    //-------------------------------------------------------------------------

    public static byte[] hmacSha1(byte[] data, byte[] keyBytes){
        try{
            // IBMJCE is inserted at preference position 2 only when no provider of that name is
            // registered; this changes the provider list for the whole JVM.
            if(Security.getProvider("IBMJCE") == null){
                Security.insertProviderAt(new IBMJCE(), 2);
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
            mac.init(key);
            return mac.doFinal(data);
        }
        catch(Exception e){
            // Any failure, such as a missing algorithm or an unusable key, is printed and returned
            // as an empty array rather than thrown, so a zero-length result signals failure.
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static byte[] hmacSha1(byte[] data, int keyInt){
        // Only the low 8 bits of keyInt form a one-byte key; for example 258 becomes the byte 2.
        return hmacSha1(data, new byte[]{(byte)keyInt});
    }

    /* Remove all whitespaces and control characters and convert to lower case */
    public static String processPassPhrase(String passphrase){
        // after is sized to the input, and only its first ptr characters are used; for example
        // "Pass Word 1" becomes "password1".
        char[] before = passphrase.toCharArray();
        char[] after = new char[before.length];
        int ptr = 0;
        for(int i = 0; i < before.length; i++){
            if(!Character.isWhitespace(before[i]) &&
               !Character.isISOControl(before[i])){
                after[ptr] = Character.toLowerCase(before[i]);
                ptr++;
            }
        }
        return String.valueOf(after, 0, ptr);
    }
}
