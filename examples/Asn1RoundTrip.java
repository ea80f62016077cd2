/*
 * Reads DER bytes, decodes them twice and encodes them once, printing each stage. The first decode
 * sends ASN12SAX events straight to an XML serializer. The module file is then translated into a
 * DTD, and a second decode passes through LabelSAX, which uses that DTD and the top type name,
 * before serializing. The labelled text is parsed back with the DTD supplied by an entity
 * resolver, through UnlabelSAX into SAX2ASN1, and the bytes got back are compared with the input.
 * All serializers share the static out, so each result is read before the next writer() call.
 */
import com.ibm.util.Hex;
import com.ibm.xml.asn1.ASN12SAX;
import com.ibm.xml.asn1.ASN1Syntax2DTD;
import com.ibm.xml.asn1.LabelSAX;
import com.ibm.xml.asn1.SAX2ASN1;
import com.ibm.xml.asn1.UnlabelSAX;
import com.ibm.xml.parser.DTD;

import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Takes a DER file, an ASN.1 module and the name of the value's type (and optionally
 * "base64"), and prints the generic XML, the DTD of the module, the labelled XML and the DER
 * got back from the labelled XML.
 */
public class Asn1RoundTrip {
    /**
     * Buffer of the most recent writer(); every call replaces it with a new one.
     */
    static StringWriter out;

    /**
     * Returns a handler that serializes the SAX events it receives as XML text, without an XML
     * declaration, into a fresh out.
     */
    static ContentHandler writer() throws Exception {
        TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        out = new StringWriter();
        th.setResult(new StreamResult(out));
        return th;
    }

    public static void main(String[] args) throws Exception {
        byte[] der = Files.readAllBytes(Paths.get(args[0]));
        String top = args[2];
        // Null when there is no fourth argument; the same value goes to both decoders and to
        // UnlabelSAX.
        String encoding = args.length > 3 ? args[3] : null;

        ASN12SAX generic = new ASN12SAX(writer());
        generic.setByteArray(der);
        generic.setEncoding(encoding);
        generic.start();
        System.out.println("generic XML:\n" + out + "\n");

        StringWriter dtd = new StringWriter();
        new ASN1Syntax2DTD().translate(new FileReader(args[1]), dtd);
        System.out.println("DTD:\n" + dtd);

        // This call replaces out, so the generic XML has to be printed before it.
        LabelSAX label = new LabelSAX(writer());
        label.setDTD(new DTD(new StringReader(dtd.toString())), top);
        label.setEncoding(encoding);
        ASN12SAX decoder = new ASN12SAX(label);
        decoder.setByteArray(der);
        decoder.setEncoding(encoding);
        decoder.start();
        String labelled = out.toString();
        System.out.println("labelled XML:\n" + labelled + "\n");

        // the labelled XML is read with the DTD, whose fixed attributes tell the types
        SAX2ASN1 encoder = new SAX2ASN1();
        UnlabelSAX unlabel = new UnlabelSAX(encoder);
        unlabel.setEncoding(encoding);
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // Every external entity, including the module.dtd system id below, resolves to the
        // generated DTD text, so no file is read for it.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(dtd.toString())));
        reader.setContentHandler(unlabel);
        // The labelled text was written without an XML declaration, so a DOCTYPE naming the top
        // element can be put directly in front of it.
        reader.parse(new InputSource(new StringReader("<!DOCTYPE " + top + " SYSTEM \"module.dtd\">" + labelled)));
        byte[] back = encoder.toByteArray();
        System.out.println("DER back: " + Hex.toString(back));
        System.out.println("same as the input: " + Arrays.equals(der, back));
    }
}
