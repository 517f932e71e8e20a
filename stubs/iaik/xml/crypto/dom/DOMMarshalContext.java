package iaik.xml.crypto.dom;

import javax.xml.crypto.dsig.dom.DOMValidateContext;

/**
 * Stand-in for the IAIK XSECT marshal context, which no registry serves: it carries the
 * validation context from which a manifest is read.
 */
public class DOMMarshalContext {

    private final DOMValidateContext context;

    public DOMMarshalContext(DOMValidateContext context) {
        this.context = context;
    }

    public DOMValidateContext getContext() {
        return context;
    }
}
