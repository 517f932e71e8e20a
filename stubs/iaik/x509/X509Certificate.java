/*
 * The JDK renders each name in RFC 2253 form, and KEYWORDS gives the email and serialNumber
 * attributes keywords instead of dotted OIDs.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the IAIK-JCE certificate class, which no registry serves: it parses the
 * certificate with the JDK and names subject and issuer the way IAIK does, e.g.
 * EMAIL=…,serialNumber=…,CN=…,OU=…,O=…,C=AT.
 */
public class X509Certificate {

    private static final Map<String, String> KEYWORDS = Map.of("1.2.840.113549.1.9.1", "EMAIL",
            "2.5.4.5", "serialNumber");

    final java.security.cert.X509Certificate certificate;

    public X509Certificate(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public X509Certificate(InputStream in) throws CertificateException {
        certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(in);
    }

    public Principal getSubjectDN() {
        return new Name(certificate.getSubjectX500Principal());
    }

    public Principal getIssuerDN() {
        return new Name(certificate.getIssuerX500Principal());
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    private record Name(X500Principal principal) implements Principal {
        public String getName() {
            return principal.getName(X500Principal.RFC2253, KEYWORDS);
        }
    }
}
