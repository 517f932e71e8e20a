package iaik.x509;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IAIK-JCE chain verifier, which no registry serves: a chain, leaf first, is
 * valid when each certificate is signed by the next one and the last is a trusted certificate.
 */
public class SimpleChainVerifier {

    private final List<java.security.cert.X509Certificate> trusted = new ArrayList<>();

    public void addTrustedCertificate(X509Certificate certificate) {
        trusted.add(certificate.certificate);
    }

    public void verifyChain(X509Certificate[] chain) throws GeneralSecurityException {
        for (int i = 0; i + 1 < chain.length; i++) {
            chain[i].certificate.verify(chain[i + 1].getPublicKey());
        }
        if (!trusted.contains(chain[chain.length - 1].certificate)) {
            throw new CertificateException("Kette endet nicht bei einem vertrauenswürdigen Zertifikat.");
        }
    }
}
