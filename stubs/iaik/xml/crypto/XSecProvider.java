package iaik.xml.crypto;

import java.security.Provider;

/**
 * Stand-in for the IAIK XSECT provider, which no registry serves. The client registers it; the XML
 * signature work of the stand-ins in iaik.xml.crypto is handed on to Apache Santuario.
 */
public final class XSecProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public XSecProvider() {
        super("XSECT", "1.0", "Stand-in for IAIK XSECT");
    }
}
