/*
 * Runs the SZR SOAP operations in-process. start rewrites the bundled deploy.wsdd so that Axis
 * routes the service to this class with application scope. It puts one instance into the
 * application session, so every request shares its register, session set and key store, and it
 * serves that instance over the JDK HttpServer, turning an AxisFault into a fault message with
 * status 500. Each operation looks the person up with finde, then either derives the plain bPK and
 * the encrypted foreign bPKs or builds a signed identity link. Only GetBPKKombi with ForceInsert
 * adds rows, and only with a session id that was handed out earlier by a call without ForceInsert
 * or by a not-found fault; that id is used up once it is accepted. Added rows live in memory only
 * and are never written back to the register file.
 */
package at.gv.bmi.szr.standin;

import at.gv.bmi.szr.FremdBPKRequestType;
import at.gv.bmi.szr.FremdBPKType;
import at.gv.bmi.szr.GetBPK;
import at.gv.bmi.szr.GetBPKKombi;
import at.gv.bmi.szr.GetBPKKombiRequestType;
import at.gv.bmi.szr.GetBPKKombiRequestTypeInsertERnP;
import at.gv.bmi.szr.GetBPKKombiResponse;
import at.gv.bmi.szr.GetBPKKombiResponseType;
import at.gv.bmi.szr.GetBPKKombiResponseTypeResultRecord;
import at.gv.bmi.szr.GetBPKResponse;
import at.gv.bmi.szr.GetIdentityLink;
import at.gv.bmi.szr.GetIdentityLinkResponse;
import at.gv.bmi.szr.GetStammzahl;
import at.gv.bmi.szr.GetStammzahlResponse;
import at.gv.bmi.szr.IdentityLinkType;
import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.SZR;
import at.gv.bmi.szr.TransformBPK;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.person.DeliveryAddressType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;
import at.gv.bmi.szr.person.PostalAddressType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.Base64;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the register service (SZR), which can't be had here. It serves the operations of
 * src/main/wsdl/SZR.wsdl with Axis 1.4 on this machine and answers from a small register file
 * (stubs/register.csv). A person is found by family and given name, ignoring case, and date of
 * birth: none found is fault F230, whose details end with a new session id, more than one F231.
 * A bPK is Base64 of SHA-1 over Stammzahl and area; a foreign bPK is the bPK of the target area,
 * RSA-OAEP encrypted with that area's certificate in stubs/standin.jks, whose signer key signs
 * the identity links. TransformBPK does not check the InputBPK: the data that the client's fixed
 * value belongs to can't be had here. The PVP Security header is accepted unchecked: sign-in is
 * not rebuilt.
 *
 * Start from the repository root: SZRStandIn [port [register file]].
 */
public class SZRStandIn implements SZR {

    public static final String SERVICE = "SZRTestumgebung";

    private static final String SZR_NS = "urn:SZRServices";
    private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    private static final String PERSON = "urn:SZRServices:person";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Stammzahl;Familienname;Vorname;Geburtsdatum;Geburtsort;Geschlecht;Titel vorangestellt;
     *  Titel nachgestellt;Gemeinde;PLZ;Straße;Hausnummer;Stiege;Tür */
    private final List<String[]> register = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final KeyStore keys = KeyStore.getInstance("JKS");

    private SZRStandIn(String registerFile) throws Exception {
        for (String line : Files.readAllLines(Path.of(registerFile))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                register.add(Arrays.stream(line.split(";", -1)).map(v -> v.isEmpty() ? null : v).toArray(String[]::new));
            }
        }
        try (FileInputStream in = new FileInputStream("stubs/standin.jks")) {
            keys.load(in, PASSWORD);
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/register.csv");
        System.out.println("SZR stand-in: http://localhost:" + server.getAddress().getPort() + "/axis/services/" + SERVICE);
    }

    /** Serves the stand-in on localhost; port 0 takes a free one. */
    public static HttpServer start(int port, String registerFile) throws Exception {
        String wsdd = new String(SZRStandIn.class.getResourceAsStream("/at/gv/bmi/szr/deploy.wsdd").readAllBytes(), "UTF-8")
                .replace("at.gv.bmi.szr.SZRSoapBindingImpl\"/>",
                        SZRStandIn.class.getName() + "\"/><parameter name=\"scope\" value=\"Application\"/>");
        AxisServer engine = new AxisServer(new FileProvider(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))));
        engine.getApplicationSession().set(SERVICE, new SZRStandIn(registerFile));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/axis/services/" + SERVICE, exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                MessageContext context = new MessageContext(engine);
                context.setTargetService(SERVICE);
                context.setRequestMessage(new Message(exchange.getRequestBody(), false,
                        exchange.getRequestHeaders().getFirst("Content-Type"), null));
                Message response;
                int status = 200;
                try {
                    engine.invoke(context);
                    response = context.getResponseMessage();
                } catch (AxisFault fault) {
                    response = new Message(fault);
                    status = 500;
                }
                exchange.getResponseHeaders().set("Content-Type", response.getContentType(context.getSOAPConstants()));
                exchange.sendResponseHeaders(status, 0);
                response.writeTo(out);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    public GetBPKResponse getBPK(GetBPK request) throws RemoteException {
        try {
            String[] person = finde(request.getPersonInfo());
            return new GetBPKResponse(bpk(person, request.getBereichsKennung()), fremdBPKs(person, request.getTarget()));
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    public FremdBPKType[] transformBPK(TransformBPK request) throws RemoteException {
        try {
            return fremdBPKs(finde(request.getPersonInfo()), request.getTarget());
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    public GetIdentityLinkResponse getIdentityLink(GetIdentityLink request) throws RemoteException {
        try {
            String[] person = finde(request.getPersonInfo());
            return new GetIdentityLinkResponse(new IdentityLinkType(personInfo(person),
                    personenbindung(person, request.getKeyValue()), "Personenbindung der SZR-Testumgebung"));
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    public GetStammzahlResponse getStammzahl(GetStammzahl request) throws RemoteException {
        return new GetStammzahlResponse(finde(request.getPersonInfo())[0]);
    }

    /** NoInsert finds the person and hands out a session id; ForceInsert with such an id enters the person. */
    public GetBPKKombiResponse getBPKKombi(GetBPKKombi kombi) throws RemoteException {
        try {
            GetBPKKombiRequestType request = kombi.getGetBPKKombiRequest();
            String sessionId = request.getSessionid();
            String[] person;
            if (GetBPKKombiRequestTypeInsertERnP.ForceInsert.equals(request.getInsertERnP())) {
                if (sessionId == null || !sessions.remove(sessionId)) {
                    throw new AxisFault("Unbekannte Sessionid: " + sessionId);
                }
                person = eintragen(request.getPersonInfo());
            } else {
                person = finde(request.getPersonInfo());
                sessionId = neueSession();
            }
            GetBPKKombiResponseTypeResultRecord record = new GetBPKKombiResponseTypeResultRecord(personInfo(person),
                    bpk(person, request.getBereichsKennung()), fremdBPKs(person, request.getTarget()));
            return new GetBPKKombiResponse(new GetBPKKombiResponseType(
                    new GetBPKKombiResponseTypeResultRecord[] { record }, sessionId));
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    private String[] finde(PersonInfoType info) throws AxisFault {
        PhysicalPersonType person = info.getPerson();
        List<String[]> found = register.stream()
                .filter(e -> e[1].equalsIgnoreCase(person.getName().getFamilyName())
                        && e[2].equalsIgnoreCase(person.getName().getGivenName())
                        && e[3].equals(person.getDateOfBirth()))
                .toList();
        if (found.size() > 1) {
            throw new AxisFault(new QName(SZR_NS, "F231"), "Person nicht eindeutig gefunden.", null, new Element[0]);
        }
        if (found.isEmpty()) {
            throw new AxisFault(new QName(SZR_NS, "F230"), "Person nicht gefunden.", null,
                    new Element[] { XMLUtils.StringToElement(SZR_NS, "Sessionid", neueSession()) });
        }
        return found.get(0);
    }

    private String neueSession() {
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        return sessionId;
    }

    private String[] eintragen(PersonInfoType info) {
        PhysicalPersonType person = info.getPerson();
        PersonNameType name = person.getName();
        PostalAddressType address = info.getRegularDomicile() == null ? new PostalAddressType() : info.getRegularDomicile();
        DeliveryAddressType delivery = address.getDeliveryAddress() == null ? new DeliveryAddressType() : address.getDeliveryAddress();
        String[] entry = { String.format("9%011d", register.size()), name.getFamilyName(), name.getGivenName(),
                person.getDateOfBirth(), person.getPlaceOfBirth(), person.getSex(), name.getPrefixedDegree(),
                name.getSuffixedDegree(), address.getMunicipality(), address.getPostalCode(), delivery.getStreetName(),
                delivery.getBuildingNumber(), delivery.getUnit(), delivery.getDoorNumber() };
        register.add(entry);
        return entry;
    }

    /** A person without address fields has no regular domicile, one without street fields no delivery address. */
    private static PersonInfoType personInfo(String[] e) {
        PhysicalPersonType person = new PhysicalPersonType(null, new PersonNameType(e[6], e[2], e[1], e[7]), e[5], e[3], e[4]);
        DeliveryAddressType delivery = Arrays.stream(e, 10, 14).allMatch(v -> v == null) ? null
                : new DeliveryAddressType(e[10], e[11], e[12], e[13]);
        PostalAddressType domicile = e[8] == null && e[9] == null && delivery == null ? null
                : new PostalAddressType(null, e[9], e[8], delivery);
        return new PersonInfoType(person, domicile, null, null);
    }

    private static String bpk(String[] person, String bereich) throws Exception {
        return Base64.encode(MessageDigest.getInstance("SHA-1").digest((person[0] + bereich).getBytes("UTF-8")));
    }

    /** The bPK of each target area, encrypted with the certificate named by the area's last two characters. */
    private FremdBPKType[] fremdBPKs(String[] person, FremdBPKRequestType[] targets) throws Exception {
        if (targets == null) {
            return null;
        }
        FremdBPKType[] result = new FremdBPKType[targets.length];
        for (int i = 0; i < targets.length; i++) {
            String bereich = targets[i].getBereichsKennung();
            Certificate certificate = keys.getCertificate(bereich.substring(bereich.length() - 2));
            if (certificate == null) {
                throw new KeyStoreException("Kein Zertifikat für " + bereich);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, certificate);
            result[i] = new FremdBPKType(bereich, Base64.encode(cipher.doFinal(bpk(person, bereich).getBytes("UTF-8"))));
        }
        return result;
    }

    /**
     * A SAML 1.0 assertion binding the person's Stammzahl to the given RSA keys, signed by the
     * signer key: SignedInfo references the assertion and a manifest, whose reference covers the
     * person data.
     */
    private Element personenbindung(String[] e, KeyValueType[] keyValues) throws Exception {
        DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        builders.setNamespaceAware(true);
        Document document = builders.newDocumentBuilder().newDocument();
        Element assertion = add(document, SAML, "saml:Assertion", null);
        assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML);
        assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:dsig", DSIG);
        assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:pr", PERSON);
        assertion.setAttributeNS(null, "MajorVersion", "1");
        assertion.setAttributeNS(null, "MinorVersion", "0");
        assertion.setAttributeNS(null, "AssertionID", UUID.randomUUID().toString());
        assertion.setAttributeNS(null, "Issuer", "SZR-Testumgebung");
        assertion.setAttributeNS(null, "IssueInstant", Instant.now().toString());

        Element statement = add(assertion, SAML, "saml:AttributeStatement", null);
        Element confirmation = add(add(statement, SAML, "saml:Subject", null), SAML, "saml:SubjectConfirmation", null);
        add(confirmation, SAML, "saml:ConfirmationMethod", "urn:oasis:names:tc:SAML:1.0:cm:sender-vouches");
        Element person = add(add(confirmation, SAML, "saml:SubjectConfirmationData", null), PERSON, "pr:Person", null);
        Element identification = add(person, PERSON, "pr:Identification", null);
        add(identification, PERSON, "pr:Value", e[0]);
        add(identification, PERSON, "pr:Type", "Stammzahl");
        Element name = add(person, PERSON, "pr:Name", null);
        add(name, PERSON, "pr:GivenName", e[2]);
        add(name, PERSON, "pr:FamilyName", e[1]);
        add(person, PERSON, "pr:DateOfBirth", e[3]);
        Element attribute = add(statement, SAML, "saml:Attribute", null);
        attribute.setAttributeNS(null, "AttributeName", "CitizenPublicKey");
        attribute.setAttributeNS(null, "AttributeNamespace", SZR_NS);
        for (KeyValueType keyValue : keyValues) {
            Element rsa = add(add(attribute, SAML, "saml:AttributeValue", null), DSIG, "dsig:RSAKeyValue", null);
            add(rsa, DSIG, "dsig:Modulus", Base64.encode(keyValue.getRSAKeyValue().getModulus()));
            add(rsa, DSIG, "dsig:Exponent", Base64.encode(keyValue.getRSAKeyValue().getExponent()));
        }

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        Transform exclusive = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        Transform personData = factory.newTransform(Transform.XPATH,
                new XPathFilterParameterSpec("ancestor-or-self::pr:Person", Map.of("pr", PERSON)));
        Reference manifestReference = factory.newReference("#xpointer(/)", sha256, List.of(personData, exclusive), null, null);
        Reference assertionReference = factory.newReference("", sha256,
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), exclusive), null, null);
        Reference manifest = factory.newReference("#manifest", sha256, List.of(exclusive), DSIG + "Manifest", null);
        KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
        factory.newXMLSignature(
                factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        List.of(assertionReference, manifest)),
                keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(keys.getCertificate("signer"))))),
                List.of(factory.newXMLObject(List.of(factory.newManifest(List.of(manifestReference), "manifest")), null, null, null)),
                null, null)
                .sign(signContext((PrivateKey) keys.getKey("signer", PASSWORD), assertion));
        return assertion;
    }

    private static DOMSignContext signContext(PrivateKey key, Element parent) {
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("dsig");
        return context;
    }

    private static Element add(Node parent, String namespace, String name, String text) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = document.createElementNS(namespace, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
