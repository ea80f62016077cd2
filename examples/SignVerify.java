/*
 * Signs one element of a small document and verifies the result after a text round trip. A
 * TemplateGenerator builds a Signature element with one reference to the Item's Id. That element
 * is appended to the root together with a KeyInfo holding the public key, and is then signed with
 * the private key. The serialized document is parsed anew, its first Signature is found by
 * namespace, and it is verified with the key taken from KeyInfo; core validity and a message per
 * reference are printed.
 */
import com.ibm.dom.util.DOMUtil;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.SignatureMethod;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.dsig.XSignature;
import com.ibm.xml.dsig.util.AdHocIDResolver;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Signs an element by its Id with RSA, puts the public key into KeyInfo, then parses the
 * signed document again and verifies it with the key from KeyInfo.
 */
public class SignVerify {
    public static void main(String[] args) throws Exception {
        String xml = "<Order xmlns=\"urn:example\"><Item Id=\"item1\">10 apples</Item></Order>";
        Document doc = DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        TemplateGenerator tg = new TemplateGenerator(doc, XSignature.SHA1,
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", SignatureMethod.RSA);
        tg.addReference(tg.createReference("#item1"));
        Element sig = tg.getSignatureElement();
        // The reference covers only the Item element, not the Signature placed inside Order, so
        // the signature does not digest itself.
        doc.getDocumentElement().appendChild(sig);
        KeyInfo ki = new KeyInfo();
        ki.setKeyValue(kp.getPublic());
        ki.insertTo(sig);

        SignatureContext sc = new SignatureContext();
        sc.setIDResolver(new AdHocIDResolver(doc));
        sc.sign(sig, kp.getPrivate());
        String signed = DOMUtil.serializeElement(doc.getDocumentElement());
        System.out.println(signed);

        Document doc2 = DOMUtil.newDocumentBuilder().parse(new InputSource(new StringReader(signed)));
        Element sig2 = (Element) doc2.getElementsByTagNameNS(XSignature.XMLDSIG_NAMESPACE, "Signature").item(0);
        SignatureContext vc = new SignatureContext();
        // A new resolver on doc2 is needed, because the first one looks up IDs in doc only.
        vc.setIDResolver(new AdHocIDResolver(doc2));
        Validity v = vc.verify(sig2, null);
        System.out.println("core validity: " + v.getCoreValidity());
        for (int i = 0; i < v.getNumberOfReferences(); i++) {
            String m = v.getReferenceMessage(i);
            // A null message means the reference passed.
            System.out.println("reference " + i + ": " + (m == null ? "OK" : m));
        }
        if (v.getSignedInfoMessage() != null) System.out.println(v.getSignedInfoMessage());
    }
}
