/*
 * Round-trips a ZMRAnwendungsIntegrationReturnType holding a bPK and two FremdBPKType entries
 * through the Axis serializer and deserializer that the type itself supplies. The value is
 * serialized to an XML fragment, wrapped in a SOAP envelope and parsed back, and the result must
 * equal the original in both equals and hashCode. One MessageContext serves both directions, so
 * the type mapping registered on it is seen by the writer and the reader alike.
 */
package at.gv.bmi.szr;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.EnvelopeHandler;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.server.AxisServer;
import org.junit.Test;

public class ZMRAnwendungsIntegrationReturnTypeTest {

    @Test
    public void serializerOutputIsReadBackEqualByDeserializer() throws Exception {
        QName xmlType = new QName("urn:SZRServices", "ZMRAnwendungsIntegrationReturnType");
        QName fremdBPKType = new QName("urn:SZRServices", "FremdBPKType");
        MessageContext context = new MessageContext(new AxisServer());
        // Axis treats the empty encoding style as literal encoding, so writing and reading use the
        // same literal form.
        context.setEncodingStyle("");
        // The nested array holds FremdBPKType beans, and the context's type mapping needs them
        // registered in both directions, or Axis could not map them.
        context.getTypeMapping().register(FremdBPKType.class, fremdBPKType,
                new BeanSerializerFactory(FremdBPKType.class, fremdBPKType),
                new BeanDeserializerFactory(FremdBPKType.class, fremdBPKType));
        ZMRAnwendungsIntegrationReturnType value = new ZMRAnwendungsIntegrationReturnType("bPK", new FremdBPKType[] {
                new FremdBPKType("urn:publicid:gv.at:cdid+T1", "eins"), new FremdBPKType("urn:publicid:gv.at:cdid+T2", "zwei") });

        StringWriter xml = new StringWriter();
        SerializationContext writer = new SerializationContext(xml, context);
        // The fragment is pasted into a SOAP body below, where an XML declaration in the middle of
        // the envelope would not parse.
        writer.setSendDecl(false);
        ZMRAnwendungsIntegrationReturnType.getSerializer(null, ZMRAnwendungsIntegrationReturnType.class, xmlType)
                .serialize(new QName("urn:SZRServices", "Ergebnis"), null, value, writer);

        Message message = new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + xml + "</soapenv:Body></soapenv:Envelope>");
        message.setMessageContext(context);
        // This is the serialized Ergebnis element, the only child of the body.
        MessageElement element = message.getSOAPEnvelope().getFirstBody();
        Deserializer deserializer = ZMRAnwendungsIntegrationReturnType.getDeserializer(null,
                ZMRAnwendungsIntegrationReturnType.class, xmlType);
        DeserializationContext reader = element.getDeserializationContext();
        // Wrapping the deserializer in an EnvelopeHandler lets the element's replayed parse events
        // reach it as the top-level handler.
        reader.pushElementHandler(new EnvelopeHandler((SOAPHandler) deserializer));
        element.publishToHandler(reader);

        // The read-back value is a new instance, so this holds only if equals compares field
        // contents, the array elements included.
        assertEquals(value, deserializer.getValue());
        assertEquals(value.hashCode(), deserializer.getValue().hashCode());
    }
}
