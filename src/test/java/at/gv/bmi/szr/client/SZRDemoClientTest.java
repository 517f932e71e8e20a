/*
 * Runs the demo client's calls against a SZRStandIn server started once for the class on a free
 * port from stubs/register.csv. The server and the SZR proxy are static and shared, so a person
 * entered by one test stays in the register for the rest. The client prints its results instead of
 * returning them, so most tests capture standard output and error with ausgabe and search the
 * text. The expected values depend on the register file, the key files under keys and stubs, and
 * the fremdbpks.passwort setting, and all paths are relative, so the tests must run from the
 * repository root.
 */
package at.gv.bmi.szr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.gv.bmi.szr.GetIdentityLink;
import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.SZR;
import at.gv.bmi.szr.SZRServiceLocator;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;
import at.gv.bmi.szr.standin.SZRStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Runs the client's jobs against the register stand-in, started here on a free port. */
public class SZRDemoClientTest {

    /**
     * Namespace used to find the X509Certificate element inside the signature.
     */
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Expected bPK of the test person; SZRStandIn derives it from the Stammzahl and the area, so
     * it changes if either changes in the register.
     */
    private static final String BPK_TEST = "Qj2Ma4DMjWr49MBWxpIGKx41DIg=";

    private static HttpServer server;
    private static SZR szr;

    /**
     * Like Runnable, but it may throw checked exceptions, which the client methods declare.
     */
    interface Call {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the port that was actually
        // bound.
        server = SZRStandIn.start(0, "stubs/register.csv");
        szr = new SZRServiceLocator().getSZRTestumgebung(new URL(url(server)));
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    private static String url(HttpServer server) {
        // Must match the context path that SZRStandIn.start creates for SERVICE.
        return "http://localhost:" + server.getAddress().getPort() + "/axis/services/" + SZRStandIn.SERVICE;
    }

    /** What the call prints on standard output and standard error. */
    private static String ausgabe(Call call) throws Exception {
        // The original streams are kept so that they can be restored below.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep output complete and let umlauts such as ü compare correctly
        // with the expected strings.
        PrintStream capture = new PrintStream(buffer, true, "UTF-8");
        System.setOut(capture);
        // Both streams go into one buffer, so stack traces printed with printStackTrace, which
        // writes to standard error, show up in the text.
        System.setErr(capture);
        try {
            call.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Only the name and birth date are set, because SZRStandIn finds a person by family and given
     * name, ignoring case, and by the exact date of birth.
     */
    private static PersonInfoType person(String givenName, String familyName, String dateOfBirth) {
        PhysicalPersonType person = new PhysicalPersonType();
        person.setName(new PersonNameType(null, givenName, familyName, null));
        person.setDateOfBirth(dateOfBirth);
        PersonInfoType info = new PersonInfoType();
        info.setPerson(person);
        return info;
    }

    @Test
    public void mainRunsEveryCallAgainstTheStandIn() throws Exception {
        // main gets the server URL as its only argument and runs all of its calls in turn.
        String output = ausgabe(() -> SZRDemoClient.main(new String[] { url(server) }));

        assertTrue(output, output.contains("Test-bPK: " + BPK_TEST));
        assertTrue(output, output.contains("Fremdbpk für urn:publicid:gv.at:cdid+T2 ist "));
        assertTrue(output, output.contains("verschlüsselte bPK für urn:publicid:gv.at:cdid+T1 : "));
        // Both decrypted values only appear if keys/fremdbpks.jks holds, under the aliases T1 and
        // T2, the private keys for the certificates with which SZRStandIn encrypted them.
        assertTrue(output, output.contains("entschlüsselt: kfApqy4mC0IVA7FrvZtK+UCQUtE="));
        assertTrue(output, output.contains("entschlüsselt: juu0f6UVBKB3h/h5tzERMO51svs="));
        assertTrue(output, output.contains("Strasse:              Musterstraße"));
        // The validation steps are expected in exactly this order, one per line.
        assertTrue(output, output.contains("Zertifikat ist gültig.\nSignatur ist gültig.\nReferenz URI= ist gültig.\n"
                + "Referenz URI=#manifest ist gültig.\nManifest-Referenz URI=#xpointer(/) ist gültig."));
        assertTrue(output, output.contains("Stammzahl: 000000000101"));
        assertTrue(output, output.contains("Person konnte nicht eindeutig im SZR/ZMR gefunden werden."));
        assertTrue(output, output.contains("Person konnte im SZR/ZMR nicht gefunden werden."));
        // No stack trace may appear, so none of the client's handlers printed an exception.
        assertFalse(output, output.contains("Exception"));
    }

    @Test
    public void identityLinkWithoutStreetOrDomicileIsPrinted() throws Exception {
        // The expected fields depend on this person's row in the register: a postal code without a
        // street.
        String output = ausgabe(() -> SZRDemoClient.testGetIdentityLink(szr, person("XXXAnna", "XXXMuster", "1985-03-04")));
        assertTrue(output, output.contains("PLZ:                  5020\n"));
        assertTrue(output, output.contains("Signatur ist gültig."));

        output = ausgabe(() -> SZRDemoClient.testGetIdentityLink(szr, person("XXXOhne", "XXXMuster", "1990-02-03")));
        // XXXOhne has no address fields, so SZRStandIn sends no regular domicile and the client
        // prints no place line.
        assertFalse(output, output.contains("Ort:"));
        assertTrue(output, output.contains("Signatur ist gültig."));
    }

    @Test
    public void mainEndsInTheHandlers() throws Exception {
        // An argument that is not a URL ends in main's handler, which prints the exception instead
        // of throwing it.
        assertTrue(ausgabe(() -> SZRDemoClient.main(new String[] { "kein URL" }))
                .contains("java.net.MalformedURLException"));

        // Without the test person this register makes the lookup fail with F230; the fault is
        // printed, and its session id detail as well.
        HttpServer ohneMax = SZRStandIn.start(0, "src/test/resources/register-ohne-max.csv");
        try {
            String output = ausgabe(() -> SZRDemoClient.main(new String[] { url(ohneMax) }));
            assertTrue(output, output.contains("{urn:SZRServices}F230: Person nicht gefunden."));
            // (?s) lets . match line breaks; the 36 characters are the string form of a UUID.
            assertTrue(output, output.matches("(?s).*Kombiabfrage the Sessionid is [0-9a-f-]{36}\n.*"));
            // After the fault main runs no further calls, so TransformBPK is never reached.
            assertFalse(output, output.contains("Teste SOAP-Call 'TransformBPK'"));
        } finally {
            ohneMax.stop(0);
        }
    }

    @Test
    public void kombiAbfrageFindsOrEntersThePerson() throws Exception {
        // A one-element array, because a lambda can only assign into an effectively final
        // variable.
        String[] sessionId = new String[1];
        String output = ausgabe(() -> sessionId[0] = SZRDemoClient.testGetBPKKombi(szr, person("XXXMax", "XXXMuster", "1980-01-01")));
        assertNotNull(sessionId[0]);
        assertTrue(output, output.contains("BPK:                  " + BPK_TEST));
        assertTrue(output, output.contains("Fremdbpk für Bereich urn:publicid:gv.at:cdid+T2 lautet:  "));

        PersonInfoType eintrag = person("XXXEintrag", "XXXMuster", "1980-01-01");
        try {
            // Unlike main, testGetBPKKombi passes the fault on, so its details can be read here.
            SZRDemoClient.testGetBPKKombi(szr, eintrag);
            fail("XXXEintrag is not in the register yet");
        } catch (AxisFault fault) {
            assertEquals("F230", fault.getFaultCode().getLocalPart());
            Element[] details = fault.getFaultDetails();
            // SZRStandIn appends the Sessionid element as the last detail, and its text is the new
            // session id.
            sessionId[0] = details[details.length - 1].getLastChild().getNodeValue();
        }
        // ForceInsert with this session id enters the person and uses up the id, so XXXEintrag
        // stays in the shared register for the rest of the class.
        output = ausgabe(() -> SZRDemoClient.testInsertERnP(sessionId[0], szr, eintrag));
        assertTrue(output, output.contains("Vorname lt. ZMR:      XXXEintrag"));
        assertTrue(output, output.contains("Fremdbpk für Bereich urn:publicid:gv.at:cdid+T1 lautet:  "));

        // The person is now found without inserting, which also hands out a new session id that is
        // not used here.
        output = ausgabe(() -> SZRDemoClient.testGetBPKKombi(szr, eintrag));
        assertTrue(output, output.contains("Vorname lt. ZMR:      XXXEintrag"));
        try {
            // The old id was removed when it was used at the insert, so a second insert fails.
            SZRDemoClient.testInsertERnP(sessionId[0], szr, eintrag);
            fail("a session id is used once");
        } catch (AxisFault fault) {
            assertTrue(fault.getFaultString(), fault.getFaultString().contains("Unbekannte Sessionid"));
        }
    }

    @Test
    public void missingKeyIsPrintedNotThrown() throws Exception {
        // The alias XX has no key, so the exception is thrown before the Base64 input is decoded
        // at all.
        String output = ausgabe(() -> FremdBPKEntschluesselung.entschlüsselFremdBPK("urn:publicid:gv.at:cdid+XX", "AAAA"));
        assertTrue(output, output.contains("Kein Schlüssel für urn:publicid:gv.at:cdid+XX zum Entschlüsseln gefunden."));
    }

    private static Element personenbindung() throws Exception {
        // The modulus and exponent are only copied into the assertion's CitizenPublicKey
        // attribute; nothing is signed with them.
        KeyValueType key = new KeyValueType(new RSAKeyValueType(Base64.decode("ALZLJztnLpTSnYxP"), Base64.decode("AQAB")));
        // Each call returns a freshly signed assertion with its own ID, so a test may change one
        // without affecting the next.
        return szr.getIdentityLink(new GetIdentityLink(person("XXXMax", "XXXMuster", "1980-01-01"), new KeyValueType[] { key }))
                .getGetIdentityLinkReturn().getAssertion();
    }

    /**
     * Returns null for a valid assertion, otherwise the message, followed by " / " and the cause's
     * message when there is a cause.
     */
    private static String fehler(Element assertion) {
        try {
            PersonenbindungValidierung.validierePersonenbindung(assertion);
            return null;
        } catch (PersonenbindungValidierung.PersonenbindungUngueltigException exception) {
            return exception.getMessage() + (exception.getCause() == null ? "" : " / " + exception.getCause().getMessage());
        }
    }

    @Test
    public void changedPersonenbindungIsRejected() throws Exception {
        Element assertion = personenbindung();
        assertEquals(null, fehler(assertion));

        assertion = personenbindung();
        // The person data lies inside the assertion, which the empty-URI reference covers, so
        // changing it breaks the core signature.
        assertion.getElementsByTagNameNS("urn:SZRServices:person", "FamilyName").item(0).setTextContent("XXXAnders");
        assertEquals("Kern-Signatur konnte nicht verfiziert werden.", fehler(assertion));

        assertion = personenbindung();
        // Replacing the certificate with another one is expected to be rejected, and the message
        // names that certificate's distinguished name.
        assertion.getElementsByTagNameNS(DSIG, "X509Certificate").item(0)
                .setTextContent(Base64.encode(Files.readAllBytes(Path.of("keys/a-sign-corp-light-test-02.der"))));
        assertEquals("Personenbindung wurde mit nicht erwartetem Zertifikat signiert: "
                + "CN=SZR Demo Test Intermediate CA,O=SZR Demo Testzertifikate,C=AT", fehler(assertion));

        assertion = personenbindung();
        Node certificate = assertion.getElementsByTagNameNS(DSIG, "X509Certificate").item(0);
        // Without the certificate element the certificate check fails, and its cause says that no
        // certificate was found.
        certificate.getParentNode().removeChild(certificate);
        assertEquals("Zertifikat konnte nicht verifiziert werden. / Zertifikat nicht gefunden.", fehler(assertion));
    }
}
