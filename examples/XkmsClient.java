/*
 * Sends three requests in turn to an XKMS service over SOAP: register, locate and validate.
 * Register sends a prototype binding that names the key holder and asks for a signing key,
 * authenticated by a pass phrase. Locate queries by the same name. The first certificate of its
 * first KeyInfo then becomes, together with the name, the query of validate. Each request object
 * gets its own endpoint and SOAP action, so all three go to the URL from the first argument or to
 * the local default.
 */
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.xkms.AuthUserInfo;
import com.ibm.xml.xkms.KeyBinding;
import com.ibm.xml.xkms.XkmsLocateParam;
import com.ibm.xml.xkms.XkmsLocateResult;
import com.ibm.xml.xkms.XkmsParam;
import com.ibm.xml.xkms.XkmsRegisterParam;
import com.ibm.xml.xkms.XkmsRegisterResult;
import com.ibm.xml.xkms.XkmsService;
import com.ibm.xml.xkms.XkmsValidateParam;
import com.ibm.xml.xkms.XkmsValidateResult;

import java.security.cert.X509Certificate;

/**
 * Registers a key binding for a name with a key pair the service generates, then locates the
 * key and validates the binding, through the XKMS service at the given URL.
 */
public class XkmsClient {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://localhost:8080/axis/services/XKMS";
        String name = args.length > 1 ? args[1] : "CN=Alice, O=Example, C=US";
        XkmsService service = XkmsService.getInstance("SOAP/AXIS");

        XkmsRegisterParam register = service.createXkmsRegisterParam();
        register.setProperty(XkmsParam.PROP_SOAP_SERVICE, url);
        register.setProperty(XkmsParam.PROP_SOAP_ACTION, "");
        KeyBinding prototype = new KeyBinding();
        prototype.setStatus(KeyBinding.ASSERTION_VALID);
        prototype.setKeyUsage(KeyBinding.USAGE_SIGNATURE);
        KeyInfo names = new KeyInfo();
        // The prototype's KeyInfo holds only the name; the same object is reused as the locate
        // query below.
        names.setKeyNames(new String[] { name });
        prototype.setKeyInfo(names);
        register.setPrototype(prototype);
        register.setAuthInfo(new AuthUserInfo());
        register.setAuthPassPhrase("Enrollment Secret");
        register.setRevocationPassPhrase("my revocation words");
        // Each addRespond names a part of the key information the answer should carry; X509Cert,
        // asked for here and in locate, is what the certificate lookup below depends on.
        register.addRespond("KeyName");
        register.addRespond("KeyValue");
        register.addRespond("X509Cert");
        XkmsRegisterResult registered = service.register(register);
        System.out.println("register: result " + registered.getResult() + ", exception " + registered.getException());
        // Prints only the key's algorithm; the result may carry no private key, hence the null
        // check.
        System.out.println("register: private key " + (registered.getPrivateKey() == null ? null : registered.getPrivateKey().getAlgorithm()));

        XkmsLocateParam locate = service.createXkmsLocateParam();
        locate.setProperty(XkmsParam.PROP_SOAP_SERVICE, url);
        locate.setProperty(XkmsParam.PROP_SOAP_ACTION, "");
        locate.setKeyInfo(names);
        locate.addRespond("KeyName");
        locate.addRespond("KeyValue");
        locate.addRespond("X509Cert");
        XkmsLocateResult located = service.locate(locate);
        System.out.println("locate: result " + located.getResult() + ", key infos " + located.getKeyInfoElements().size());

        // Takes the first KeyInfo element; if there is none, next() throws NoSuchElementException.
        KeyInfo found = new KeyInfo((org.w3c.dom.Element) located.getKeyInfoElements().iterator().next());
        // Index 0 is used twice, so this throws if the located KeyInfo has no X509Data or no
        // certificate.
        X509Certificate cert = found.getX509Data()[0].getCertificates()[0];
        XkmsValidateParam validate = service.createXkmsValidateParam();
        validate.setProperty(XkmsParam.PROP_SOAP_SERVICE, url);
        validate.setProperty(XkmsParam.PROP_SOAP_ACTION, "");
        KeyBinding query = new KeyBinding();
        KeyInfo binding = new KeyInfo();
        binding.setKeyNames(new String[] { name });
        KeyInfo.X509Data x509 = new KeyInfo.X509Data();
        x509.setCertificate(cert);
        binding.setX509Data(new KeyInfo.X509Data[] { x509 });
        query.setKeyInfo(binding);
        query.setKeyUsage(KeyBinding.USAGE_SIGNATURE);
        validate.setQuery(query);
        validate.addRespond("KeyName");
        validate.addRespond("X509Cert");
        XkmsValidateResult validated = service.validate(validate);
        // The first returned binding; its status and not-after time are printed.
        KeyBinding answer = (KeyBinding) validated.getKeyBindings().get(0);
        System.out.println("validate: result " + validated.getResult() + ", status " + answer.getStatusName()
                           + ", valid until " + answer.getValidityIntervalNotAfter());
    }
}
