package iaik.xml.crypto.dsig;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;

/**
 * Stand-in for the IAIK XSECT signature factory, which no registry serves: it unmarshals XML
 * signatures with Apache Santuario's JSR 105 implementation.
 */
public class XMLSignatureFactory {

    static final XMLDSigRI SANTUARIO = new XMLDSigRI();

    private final javax.xml.crypto.dsig.XMLSignatureFactory factory;

    private XMLSignatureFactory(String mechanismType) {
        factory = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance(mechanismType, SANTUARIO);
    }

    public static XMLSignatureFactory getInstance(String mechanismType) {
        return new XMLSignatureFactory(mechanismType);
    }

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        return factory.unmarshalXMLSignature(context);
    }
}
