/*
 * Checks a signed SAML assertion element in three steps that must run in order.
 * verifiziereZertifikat takes the signer certificate from KeyInfo and checks its subject, that it
 * is not self-signed, and its chain to a fixed root. verifiziereSignatur uses that certificate's
 * public key to validate the XML signature and its references. verifiziereManifest reuses the
 * resulting validation context to validate the references of the Manifest inside the signature.
 * Every failure surfaces as PersonenbindungUngueltigException, and progress is printed to standard
 * output.
 */
package at.gv.bmi.szr.client;

import iaik.x509.SimpleChainVerifier;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dsig.ManifestImpl;
import iaik.xml.crypto.dsig.XMLSignatureFactory;

import java.io.FileInputStream;
import java.security.SignatureException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.TransformerException;

import org.apache.axis.encoding.Base64;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PersonenbindungValidierung {

    /**
     * Being a java.security.SignatureException, it is not caught by the XMLSignatureException
     * handlers below, so rejections thrown inside those try blocks reach the caller unchanged.
     */
    public static class PersonenbindungUngueltigException extends
            SignatureException {
        private static final long serialVersionUID = -5931101050348498149L;

        public PersonenbindungUngueltigException(String text) {
            super(text);
        }

        /**
         * The cause is attached with initCause after super(text), so getCause returns the wrapped
         * technical exception.
         */
        public PersonenbindungUngueltigException(String text, Throwable throwable) {
            super(text);
            initCause(throwable);
        }
    }

    /**
     * The certificate feeds the signature step, and the context from that step feeds the manifest
     * step. The method returns normally only if all three pass.
     */
    public static void validierePersonenbindung(Element element)
            throws PersonenbindungUngueltigException {
        System.out.println("Validiere Personenbindung");

        X509Certificate certificate = verifiziereZertifikat(element);

        DOMValidateContext validateContext = verifiziereSignatur(element,
                certificate);

        verifiziereManifest(element, validateContext);
    }

    static X509Certificate verifiziereZertifikat(Element element)
            throws PersonenbindungUngueltigException {
        X509Certificate cert = null;
        try {
            // The XPath is absolute, so it is evaluated from the root of the element's document.
            // The saml and dsig prefixes are resolved against the element as namespace context, so
            // they must be declared in scope there.
            Node node = XPathAPI
                    .selectSingleNode(
                            element,
                            "/saml:Assertion/dsig:Signature/dsig:KeyInfo/dsig:X509Data/dsig:X509Certificate/text()");
            if (node == null) {
                throw new PersonenbindungUngueltigException("Zertifikat nicht gefunden.");
            }

            // Decoding the text node gives the certificate bytes. The not-found exception thrown
            // above is caught by the general handler below and wrapped again, so it reaches the
            // caller as the cause of the could-not-be-verified exception.
            cert = new X509Certificate(Base64.decode(node.getNodeValue()));

        } catch (TransformerException transformerException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.",
                    transformerException);
        } catch (Exception exception) {
            throw new PersonenbindungUngueltigException(
                    "Zertifikat konnte nicht verifiziert werden.", exception);
        }

        // This is an exact string comparison with getName(), so attribute order, spacing and case
        // in the DN must match this string.
        String subjectDN = "EMAIL=signatur@behoerde.example,serialNumber=123456789012,CN=Dr. Erika Musterfrau,OU=Datenschutzkommission,O=Bundeskanzleramt,C=AT";

        if (!subjectDN.equals(cert.getSubjectDN().getName())) {
            throw new PersonenbindungUngueltigException(
                    "Personenbindung wurde mit nicht erwartetem Zertifikat signiert: "
                            + cert.getSubjectDN().getName());
        }

        // Rejects a certificate whose issuer DN equals its subject DN.
        if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
            throw new PersonenbindungUngueltigException(
                    "Zertifikat der Personenbindung ist selbstsigniert.");
        }

        // Builds the chain leaf, intermediate, root from two DER files under keys. Only the root
        // is registered as trusted, so verifyChain must link the signer through the intermediate
        // to it. A missing file or a chain error becomes one wrapped exception.
        try (FileInputStream zwischenzertifikat = new FileInputStream("keys/a-sign-corp-light-test-02.der");
                FileInputStream wurzelzertifikat = new FileInputStream("keys/A-Trust-Test-Qual_02.cacert.der")) {
            SimpleChainVerifier chainverifier = new SimpleChainVerifier();
            X509Certificate[] x509s = new X509Certificate[3];
            x509s[0] = cert;
            x509s[1] = new X509Certificate(zwischenzertifikat);
            x509s[2] = new X509Certificate(wurzelzertifikat);

            chainverifier.addTrustedCertificate(x509s[2]);
            chainverifier.verifyChain(x509s);

        } catch (Exception exception) {
            throw new PersonenbindungUngueltigException("Zertifikatskette konnte nicht verifiziert werden.", exception);
        }
        System.out.println("Zertifikat ist gültig.");
        return cert;
    }

    static DOMValidateContext verifiziereSignatur(Element element,
            X509Certificate cert) throws PersonenbindungUngueltigException {
        try {
            Node node = XPathAPI.selectSingleNode(element,
                    "/saml:Assertion/dsig:Signature");

            if (node == null) {
                throw new PersonenbindungUngueltigException(
                        "Signatur nicht gefunden.");
            }

            // The context binds the signer's public key and the Signature node, which
            // unmarshalling and every validate call use. It is returned so the manifest step
            // validates against the same key.
            DOMValidateContext valContext = new DOMValidateContext(cert
                    .getPublicKey(), node);

            XMLSignatureFactory factory = (XMLSignatureFactory) XMLSignatureFactory
                    .getInstance("DOM");

            XMLSignature signature = factory.unmarshalXMLSignature(valContext);

            // validate performs core validation, which covers the signature value and the
            // SignedInfo references; after that, the signature value is checked once more on its
            // own.
            if (!signature.validate(valContext)) {
                throw new PersonenbindungUngueltigException(
                        "Kern-Signatur konnte nicht verfiziert werden.");
            }
            if (!signature.getSignatureValue().validate(valContext)) {
                throw new PersonenbindungUngueltigException(
                        "Signatur-Wert konnte nicht verfiziert werden.");
            }
            System.out.println("Signatur ist gültig.");
            if (signature != null && signature.getSignedInfo() != null
                    && signature.getSignedInfo().getReferences() != null) {

                // References are walked again one by one so that a failure names its URI. A null
                // list throws, while an empty list passes with no output.
                for (int i = 0; i < signature.getSignedInfo().getReferences()
                        .size(); i++) {
                    Reference reference = signature.getSignedInfo()
                            .getReferences().get(i);

                    if (!reference.validate(valContext)) {
                        throw new PersonenbindungUngueltigException(
                                "Referenz " + reference.getURI()
                                        + " konnte nicht verifiziert werden.");
                    }
                    System.out
                            .println("Referenz URI=" + reference.getURI()
                                    + " ist gültig.");
                }
            } else {
                throw new PersonenbindungUngueltigException("Referenz ist leer");
            }

            return valContext;
        } catch (MarshalException marshalException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.", marshalException);
        } catch (XMLSignatureException signatureException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.", signatureException);
        } catch (TransformerException transformerException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.",
                    transformerException);
        }
    }

    static void verifiziereManifest(Element element,
            DOMValidateContext valContext)
            throws PersonenbindungUngueltigException {
        try {
            Node node = XPathAPI
                    .selectSingleNode(
                            element,
                            "/saml:Assertion/dsig:Signature/dsig:Object/dsig:Manifest");
            if (node == null) {
                throw new PersonenbindungUngueltigException(
                        "Manifest nicht gefunden.");
            }
            // Under XML-DSig, core validation does not cover Manifest references, so they are
            // checked here explicitly. The manifest is built from the DOM node with a marshal
            // context wrapping the same validation context.
            DOMMarshalContext marContext = new DOMMarshalContext(valContext);
            Manifest manifest = new ManifestImpl(marContext, node);
            // A null reference list is rejected; an empty list passes without any reference being
            // checked.
            if (manifest.getReferences() != null) {
                for (int i = 0; i < manifest.getReferences().size(); i++) {
                    Reference reference = manifest.getReferences()
                            .get(i);
                    // Each reference is validated through the shared context, and the first
                    // failure stops the loop with its URI in the message.
                    if (!reference.validate(valContext)) {
                        throw new PersonenbindungUngueltigException(
                                "Manifest-Referenz " + reference.getURI()
                                        + " konnte nicht verifiziert werden.");
                    }
                    System.out.println("Manifest-Referenz URI="
                            + reference.getURI() + " ist gültig.");

                }

            } else {
                throw new PersonenbindungUngueltigException(
                        "Manifest-Referenz ist leer.");
            }

        } catch (MarshalException marshalException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.", marshalException);
        } catch (XMLSignatureException signatureException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.", signatureException);
        } catch (TransformerException transformerException) {
            throw new PersonenbindungUngueltigException(
                    "Ein technischer Fehler ist aufgetreten.",
                    transformerException);
        }

    }

}
