/*
 * Tests drive the ASN.1 code end to end: BER bytes pass through ASN12SAX either to a serializing
 * TransformerHandler, giving generic XML, or to a LabelSAX that renames elements after a DTD made
 * by ASN1Syntax2DTD; labelled XML goes back through UnlabelSAX into SAX2ASN1 to get DER. The
 * helpers share the out field, which writer() replaces on each call, so generic and label return
 * the text of the writer they just made. roundTrip chains dtd, label and unlabel, so a test can
 * compare the DER it started from with the DER it gets back. The remaining tests check the Base64
 * helpers and the messages raised on bad input.
 */
package com.ibm.xml.asn1;

import static org.junit.Assert.*;

import com.ibm.util.Hex;
import com.ibm.xml.parser.DTD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * BER to generic XML, ASN.1 to DTD, labelling, unlabelling and DER encoding, as a program
 * chains them.
 */
public class Asn1XmlTest {

    /**
     * A fresh directory for each test, deleted afterwards; only the certificate test writes the
     * keystore and exported certificate into it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Module shared by several tests: flag is OPTIONAL with an IMPLICIT tag, while oid's tag has
     * no keyword, and moduleToDtd shows it recorded as EXPLICIT.
     */
    static final String REC = "Example DEFINITIONS ::= BEGIN Rec ::= SEQUENCE { id INTEGER, name IA5String, "
        + "flag [0] IMPLICIT BOOLEAN OPTIONAL, oid [1] OBJECT IDENTIFIER } END";
    /**
     * A DER value of Rec; the first test's expected XML shows its content as id 5, name "hi",
     * context tag 0 holding FF, and oid 1.2.3.4.
     */
    static final String REC_DER = "3011020105160268698001FFA10506032A0304";

    /**
     * Text from the handler made by the latest writer() call; each call replaces it, so read it
     * before the next call.
     */
    StringWriter out;

    /**
     * An identity TransformerHandler serializes the SAX events it gets; leaving out the XML
     * declaration lets tests compare against bare element strings.
     */
    ContentHandler writer() throws Exception {
        TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        out = new StringWriter();
        th.setResult(new StreamResult(out));
        return th;
    }

    /**
     * Without a DTD the decoder names elements after universal types, such as _SEQUENCE; a null
     * encoding gives plain values, while "base64" adds an encoding attribute and base64 content.
     */
    String generic(String hex, String encoding) throws Exception {
        ASN12SAX a = new ASN12SAX(writer());
        a.setByteArray(Hex.toByteArray(hex));
        a.setEncoding(encoding);
        a.start();
        return out.toString();
    }

    /**
     * Static and independent of out, so its result can be reused by label and unlabel within one
     * test.
     */
    static String dtd(Reader module) throws Exception {
        StringWriter w = new StringWriter();
        new ASN1Syntax2DTD().translate(module, w);
        return w.toString();
    }

    /**
     * ASN12SAX produces generic events and LabelSAX maps them to the DTD's names, starting at
     * element top; both get the same encoding so values are written and read in one form.
     */
    String label(String dtd, String top, byte[] der, String encoding) throws Exception {
        LabelSAX l = new LabelSAX(writer());
        l.setDTD(new DTD(new StringReader(dtd)), top);
        l.setEncoding(encoding);
        ASN12SAX a = new ASN12SAX(l);
        a.setByteArray(der);
        a.setEncoding(encoding);
        a.start();
        return out.toString();
    }

    /**
     * The labelled text gets a DOCTYPE for top, and the entity resolver hands back the DTD string
     * for any system id, so "m.dtd" is never looked up on disk. The parser's events go through
     * UnlabelSAX into SAX2ASN1, whose collected bytes are returned.
     */
    static byte[] unlabel(String dtd, String top, String labelled, String encoding) throws Exception {
        SAX2ASN1 e = new SAX2ASN1();
        UnlabelSAX u = new UnlabelSAX(e);
        u.setEncoding(encoding);
        XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        r.setEntityResolver((p, s) -> new InputSource(new StringReader(dtd)));
        r.setContentHandler(u);
        r.parse(new InputSource(new StringReader("<!DOCTYPE " + top + " SYSTEM \"m.dtd\">" + labelled)));
        return e.toByteArray();
    }

    /** BER to labelled XML to DER; returns the DER as hex. */
    String roundTrip(Reader module, String top, byte[] der, String encoding) throws Exception {
        // The DTD is built once and used on both sides, so labelling and unlabelling read the same
        // declarations.
        String d = dtd(module);
        return Hex.toString(unlabel(d, top, label(d, top, der, encoding), encoding));
    }

    /**
     * Covers three ways of feeding the decoder: a byte array, an input stream, and partial
     * decoding.
     */
    @Test public void berToGenericXmlFromArrayStreamAndPartially() throws Exception {
        assertEquals("<_SEQUENCE><_INTEGER>5</_INTEGER><_IA5String>hi</_IA5String>"
            + "<_CONTEXT tagNum=\"0\" valueEncoding=\"PRIMITIVE\">FF</_CONTEXT><_CONTEXT tagNum=\"1\" valueEncoding=\"CONSTRUCTED\">"
            + "<_OBJECT_IDENTIFIER>1.2.3.4</_OBJECT_IDENTIFIER></_CONTEXT></_SEQUENCE>", generic(REC_DER, null));
        // With base64, the single byte FF of context tag 0 is written as "/w==" and marked with
        // encoding="base64".
        assertTrue(generic(REC_DER, "base64").contains("<_CONTEXT tagNum=\"0\" valueEncoding=\"PRIMITIVE\" encoding=\"base64\">/w==</_CONTEXT>"));
        // A bit string also carries length, the number of bits, because base64 only holds whole
        // bytes; base64OfBitAndOctetStrings traces the same "pfA=" with length 12.
        assertEquals("<_BIT_STRING encoding=\"base64\" length=\"12\">pfA=</_BIT_STRING>", generic("030304A5F0", "base64"));

        // an indefinite length read from a stream that goes on after the value
        ASN12SAX a = new ASN12SAX(writer());
        // Two bytes follow the value; the expected XML contains only the SEQUENCE, so they add no
        // element to the output.
        a.setInputStream(new ByteArrayInputStream(Hex.toByteArray("3080170F323430333035313430372B30353330090480050C350000" + "FFFF")));
        a.start();
        assertEquals("<_SEQUENCE><_UTCTime>240305140700+0530</_UTCTime><_REAL>100000.0</_REAL></_SEQUENCE>", out.toString());

        // A one-element array lets the anonymous handler change the count, since captured locals
        // must stay effectively final.
        final int[] documents = { 0 };
        a = new ASN12SAX(new DefaultHandler() {
            public void startDocument() { documents[0]++; }
            public void endDocument() { documents[0]++; }
        });
        a.setByteArray(Hex.toByteArray(REC_DER));
        // With partial decoding the count stays 0: neither startDocument nor endDocument is passed
        // to the handler.
        a.setPartialDecoding(true);
        a.start();
        assertEquals(0, documents[0]);
    }

    /**
     * The DTD records each ASN.1 type, tag class, number and tagging in #FIXED attributes, and
     * OPTIONAL members become "?" in the content model.
     */
    @Test public void moduleToDtd() throws Exception {
        String d = dtd(new StringReader(REC));
        assertTrue(d.contains("<!ELEMENT _CONTEXT (#PCDATA|%plain;)*>"));
        assertTrue(d.contains("<!ELEMENT Rec (id, name, flag?, oid)> <!ATTLIST Rec type CDATA #FIXED \"SEQUENCE\">"));
        assertTrue(d.contains("<!ELEMENT flag (#PCDATA)> <!ATTLIST flag type CDATA #FIXED \"BOOLEAN\" tagClass CDATA #FIXED \"CONTEXT\" "
            + "tagNum CDATA #FIXED \"0\" tagging CDATA #FIXED \"IMPLICIT\">"));
        assertTrue(d.contains("<!ATTLIST oid type CDATA #FIXED \"OBJECT IDENTIFIER\" tagClass CDATA #FIXED \"CONTEXT\" "
            + "tagNum CDATA #FIXED \"1\" tagging CDATA #FIXED \"EXPLICIT\">"));
        // One module with IMPLICIT TAGS as default, IMPORTS, a SET with constraints, tags, ANY
        // DEFINED BY, DEFAULT and an extension marker, a self-referring SET OF, a CHOICE with
        // named bits, and a value assignment.
        String all = dtd(new StringReader("M DEFINITIONS IMPLICIT TAGS ::= BEGIN IMPORTS X FROM Y; "
            + "S ::= SET { a [0] Ch, b SEQUENCE SIZE (1..4) OF INTEGER, c [1] SEQUENCE OF [2] IMPLICIT IA5String, d ANY DEFINED BY a, "
            + "e [3] EXPLICIT [4] NULL, f T DEFAULT {1}, ... } T ::= SET OF T Ch ::= CHOICE { x INTEGER (0..9), y BIT STRING { z(0) } } "
            + "v INTEGER ::= 5 END"));
        // SET members may come in any order, so the SET becomes a repeated choice; f, which has a
        // DEFAULT, is marked optional inside it.
        assertTrue(all.contains("<!ELEMENT S (a|b|c|d|e|f?)*>"));
        // Although the module's default is IMPLICIT TAGS, a is EXPLICIT: its type Ch is a CHOICE,
        // and in ASN.1 a tag on a CHOICE is always explicit.
        assertTrue(all.contains("<!ATTLIST a type CDATA #FIXED \"DEFINED\" tagClass CDATA #FIXED \"CONTEXT\" tagNum CDATA #FIXED \"0\" tagging CDATA #FIXED \"EXPLICIT\">"));
        assertTrue(all.contains("<!ELEMENT b (_INTEGER)*>"));
        // A SEQUENCE OF whose item type is tagged gets a c.item element, which carries the item's
        // tag attributes.
        assertTrue(all.contains("<!ELEMENT c (c.item)*>"));
        assertTrue(all.contains("<!ATTLIST c.item type CDATA #FIXED \"IA5String\" tagClass CDATA #FIXED \"CONTEXT\" tagNum CDATA #FIXED \"2\" tagging CDATA #FIXED \"IMPLICIT\">"));
        assertTrue(all.contains("<!ELEMENT d (%plain;)>"));
        // e has two tags: the outer one stays on e, and the inner one and the NULL type go to the
        // e.tagged child.
        assertTrue(all.contains("<!ELEMENT e (e.tagged)> <!ATTLIST e type CDATA #FIXED \"TAGGED\""));
        assertTrue(all.contains("<!ELEMENT e.tagged EMPTY> <!ATTLIST e.tagged type CDATA #FIXED \"NULL\""));
        // T is a SET OF T, so its element refers to itself.
        assertTrue(all.contains("<!ELEMENT T (T)*>"));
        assertTrue(all.contains("<!ELEMENT y (#PCDATA)> <!ATTLIST y type CDATA #FIXED \"BIT STRING\" encoding CDATA #IMPLIED length CDATA #IMPLIED>"));
        // The unclosed SEQUENCE must fail with a ParseException whose message starts with the
        // module's line number.
        try {
            dtd(new StringReader("M DEFINITIONS ::= BEGIN A ::= SEQUENCE { a INTEGER END"));
            fail("unclosed SEQUENCE");
        } catch (ParseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Line 1: "));
        }
    }

    @Test public void labelledXmlComesBackToTheSameDer() throws Exception {
        byte[] der = Hex.toByteArray(REC_DER);
        String d = dtd(new StringReader(REC));
        String labelled = label(d, "Rec", der, null);
        assertEquals("<Rec><id>5</id><name>hi</name><flag>TRUE</flag><oid>1.2.3.4</oid></Rec>", labelled);
        // The bytes come back equal to the input, so labelling loses nothing that DER needs.
        assertArrayEquals(der, unlabel(d, "Rec", labelled, null));

        // generic XML from a parser, which hands "a&amp;b" on in three calls
        LabelSAX l = new LabelSAX(writer());
        // This time LabelSAX gets generic XML from a parser rather than from ASN12SAX; the input
        // has no context tag 0, so the output has no flag, which is OPTIONAL.
        l.setDTD(new DTD(new StringReader(d)), "Rec");
        XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        r.setContentHandler(l);
        r.parse(new InputSource(new StringReader("<_SEQUENCE><_INTEGER>5</_INTEGER><_IA5String>a&amp;b</_IA5String>"
            + "<_CONTEXT tagNum=\"1\" valueEncoding=\"CONSTRUCTED\"><_OBJECT_IDENTIFIER>1.2</_OBJECT_IDENTIFIER></_CONTEXT></_SEQUENCE>")));
        assertEquals("<Rec><id>5</id><name>a&amp;b</name><oid>1.2</oid></Rec>", out.toString());

        // The example files are read relative to the working directory, so the test expects to run
        // from the project root.
        String doc = new String(Files.readAllBytes(new File("examples/asn1/Doc.asn").toPath()), "UTF-8");
        byte[] docDer = Files.readAllBytes(new File("examples/asn1/Doc.der").toPath());
        // The example module and its DER must round-trip in both value encodings.
        for (String encoding : new String[] { null, "base64" })
            assertEquals(Hex.toString(docDer), roundTrip(new StringReader(doc), "Doc", docDer, encoding));
        // A named bit-string member keeps the base64 content and length attribute that the generic
        // form shows.
        assertTrue(label(dtd(new StringReader(doc)), "Doc", docDer, "base64").contains("<bits encoding=\"base64\" length=\"12\">pfA=</bits>"));

        // Covers EXPLICIT over IMPLICIT, IMPLICIT over EXPLICIT, an APPLICATION-tagged defined
        // type, a PRIVATE tag on a CHOICE and a SET OF implicitly tagged strings.
        String nested = "N DEFINITIONS ::= BEGIN N ::= SEQUENCE { a [1] EXPLICIT [2] IMPLICIT INTEGER, b [3] IMPLICIT [4] EXPLICIT INTEGER, "
            + "c App, d [PRIVATE 6] Ch, e SET OF [0] IMPLICIT IA5String } App ::= [APPLICATION 5] IMPLICIT SEQUENCE { x INTEGER } "
            + "Ch ::= CHOICE { i INTEGER, s IA5String } END";
        String nestedDer = "301AA10382010AA3030201086503020109E60302010A310480026869";
        assertEquals(nestedDer, roundTrip(new StringReader(nested), "N", Hex.toByteArray(nestedDer), null));

        // an IMPLICIT tag on a defined BIT STRING type
        String uid = "U DEFINITIONS ::= BEGIN R ::= SEQUENCE { uid [1] IMPLICIT UniqueIdentifier OPTIONAL, n INTEGER } "
            + "UniqueIdentifier ::= BIT STRING END";
        // The labelled form nests the type name UniqueIdentifier inside the member uid, one
        // element for each name.
        assertEquals("<R><uid><UniqueIdentifier>1</UniqueIdentifier></uid><n>5</n></R>",
                     label(dtd(new StringReader(uid)), "R", Hex.toByteArray("300781020780020105"), null));
        assertEquals("300781020780020105", roundTrip(new StringReader(uid), "R", Hex.toByteArray("300781020780020105"), null));

        // an empty OCTET STRING comes as a characters call of length 0
        String note = "Note DEFINITIONS ::= BEGIN Note ::= SEQUENCE { body OCTET STRING, n INTEGER } END";
        // The zero-length OCTET STRING must come back as a zero-length value, not be dropped.
        assertEquals("30050400020105", roundTrip(new StringReader(note), "Note", Hex.toByteArray("30050400020105"), null));
    }

    /**
     * The certificate is made at run time by the JDK's keytool, so no certificate file is checked
     * in.
     */
    @Test public void x509CertificateComesBackByteIdentical() throws Exception {
        File ks = new File(dir.getRoot(), "ks.p12");
        File cert = new File(dir.getRoot(), "c.der");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        for (String[] cmd : new String[][] {
                { keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "1024", "-alias", "a", "-dname", "CN=Test,O=Example,C=US",
                  "-keystore", ks.getPath(), "-storepass", "changeit" },
                { keytool, "-exportcert", "-alias", "a", "-keystore", ks.getPath(), "-storepass", "changeit", "-file", cert.getPath() } }) {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The child's output is read to its end before waitFor, so a full pipe cannot block
            // the process; exit code 0 is required.
            p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
        }
        byte[] der = Files.readAllBytes(cert.toPath());
        // x509.asn is loaded from the class path, beside this test class.
        String d = dtd(new InputStreamReader(getClass().getResourceAsStream("x509.asn"), "UTF-8"));
        String labelled = label(d, "Certificate", der, null);
        assertTrue(labelled.startsWith("<Certificate><tbsCertificate><TBSCertificate><version><Version>2</Version></version>"));
        assertTrue(labelled.contains("<TBSCertificate.signature><AlgorithmIdentifier><AlgorithmIdentifier.algorithm>1.2.840.113549.1.1.11"));
        assertArrayEquals(der, unlabel(d, "Certificate", labelled, null));
        // The base64 mode must also give back the exact certificate bytes.
        assertArrayEquals(der, unlabel(d, "Certificate", label(d, "Certificate", der, "base64"), "base64"));
    }

    @Test public void base64OfBitAndOctetStrings() {
        // The 12 bits are padded to 16, "10100101 11110000", which base64 writes as "pfA=";
        // decoding needs the 12 to drop the 4 padding bits.
        assertEquals("pfA=", Base64.encodeBitString("101001011111"));
        assertEquals("101001011111", Base64.decodeBitString("pfA=", 12));
        assertEquals("QUJD", Base64.encodeOctetString("414243"));
        assertEquals("414243", Base64.decodeOctetString("QUJD"));
        // An empty bit string gives an empty string.
        assertEquals("", Base64.encodeBitString(""));
    }

    /**
     * Each case checks the exact message the code raises, wrapped in a SAXException.
     */
    @Test public void errorsTheCodeChecksFor() throws Exception {
        try {
            // The decoder rejects universal tag 12, which the fail text names as UTF8String,
            // reporting the number in the message.
            generic("0C026869", null);
            fail("UTF8String");
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown tag: 12"));
        }
        String d = dtd(new StringReader(REC));
        try {
            // The SEQUENCE ends after id, so LabelSAX reports Rec as incomplete when it closes
            // without name and oid.
            label(d, "Rec", Hex.toByteArray("3003020105"), null);
            fail("name and oid missing");
        } catch (SAXException e) {
            assertEquals("Incomplete node: Rec", e.getMessage());
        }
        try {
            // A BOOLEAN where Rec's first member should be is reported under its generic name.
            label(d, "Rec", Hex.toByteArray("30030101FF"), null);
            fail("a BOOLEAN where the id is");
        } catch (SAXException e) {
            assertEquals("Unknown element name: _BOOLEAN", e.getMessage());
        }
        try {
            // On the way back UnlabelSAX rejects an element name that the DTD does not declare.
            unlabel(d, "Rec", "<Rec><id>5</id><bogus/></Rec>", null);
            fail("an undeclared element");
        } catch (SAXException e) {
            assertEquals("Unknown element name: bogus", e.getMessage());
        }
    }
}
