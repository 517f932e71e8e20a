package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;

import org.apache.jcp.xml.dsig.internal.dom.DOMManifest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the IAIK XSECT manifest, which no registry serves: a dsig:Manifest read by Apache
 * Santuario, whose references validate against their digests.
 */
public class ManifestImpl implements Manifest {

    private final Manifest manifest;

    public ManifestImpl(DOMMarshalContext context, Node manifest) throws MarshalException {
        this.manifest = new DOMManifest((Element) manifest, context.getContext(), XMLSignatureFactory.SANTUARIO);
    }

    public String getId() {
        return manifest.getId();
    }

    public List<Reference> getReferences() {
        return manifest.getReferences();
    }

    public boolean isFeatureSupported(String feature) {
        return manifest.isFeatureSupported(feature);
    }
}
