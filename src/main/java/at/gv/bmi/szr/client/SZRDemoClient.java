/*
 * Runs a console walk-through of SOAP calls against the SZR service. main registers two crypto
 * providers, builds one stub and attaches a PVP security header to it. It then runs the bPK,
 * transform, identity-link and Stammzahl tests with one sample person, followed by two error-case
 * lookups. Each test builds its request bean from the shared static identifiers and the passed
 * PersonInfoType, sends it through that same stub and prints the response fields. testGetBPKKombi
 * returns a session id that testInsertERnP sends back with ForceInsert, and both pass the person
 * through converters that drop door number and unit.
 */
package at.gv.bmi.szr.client;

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
import at.gv.bmi.szr.SZRServiceLocator;
import at.gv.bmi.szr.SZRSoapBindingStub;
import at.gv.bmi.szr.TransformBPK;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.DeliveryAddressType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;
import at.gv.bmi.szr.person.PostalAddressType;
import at.gv.bmi.szr.pvp.GvSecClassType;
import at.gv.bmi.szr.pvp.GvVersionType;
import at.gv.bmi.szr.pvp.PvpTokenType;
import at.gv.bmi.szr.pvp.PvpTokenTypeAuthenticate;
import at.gv.bmi.szr.pvp.PvpTokenTypeAuthenticateUserPrincipal;
import at.gv.bmi.szr.pvp.PvpTokenTypeAuthorize;
import at.gv.bmi.szr.pvp.Role;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.Security;
import java.text.ParseException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;
import org.apache.axis.types.URI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so the class holds no per-instance state; the stub is created in main
 * and passed explicitly to every test method.
 */
public class SZRDemoClient {

	/**
	 * Sent as the VKZ of the GetBPK, GetBPKKombi and InsertERnP requests, including each Kombi
	 * target entry.
	 */
	private static String VKZ = "Ihr VKZ hier";
	/**
	 * Copied into the PVP authenticate block by createPVPSoapHeader, together with gvouDomain
	 * below.
	 */
	private static String participantId = "Ihr Participant";
	private static String gvouDomain = "ihre gvouDomain";
	private static String behoerdenschluessel = "Hier Ihr Schluessel";
	
	
	public static void main(String[] args) {
		try {
			// Both providers are registered process-wide before any SOAP call, so JCA lookups made
			// later in the run, including those in the helper classes, can find them.
			Security.addProvider(new IAIK());

			Security.addProvider(new XSecProvider());

			// The no-argument locator call targets the built-in test endpoint; a URL given as the
			// first program argument replaces that stub below.
			SZR szr = new SZRServiceLocator().getSZRTestumgebung();

			if (args.length > 0)
				szr = new SZRServiceLocator()
						.getSZRTestumgebung(new URL(args[0]));

			// The cast assumes the locator returns an SZRSoapBindingStub; any other SZR
			// implementation would throw ClassCastException here. The header is attached to the
			// stub, so every later call made through it carries the same PVP token.
			at.gv.bmi.szr.wsse.Security security = createPVPSoapHeader();
			((SZRSoapBindingStub) szr).setHeader(
					"http://schemas.xmlsoap.org/ws/2002/04/secext",
					"Security", security);

			PersonInfoType person = createTestPerson();
			PersonInfoType personNichtGefunden = createTestPersonNichtGefunden();
			PersonInfoType personNichtEindeutig = createTestPersonNichtEindeutig();
			
			createInsertPerson();

			// All calls share one try block, so the first fault thrown by any test skips every
			// test after it and jumps to the catch clauses below.
			testGetBPK(szr, person);
			testTransformBPK(szr, person);
			testGetIdentityLink(szr, person);
			testGetStammzahl(szr, person);
			


			// The error cases run last and catch their own AxisFault, so a not-found or ambiguous
			// result does not end the program.
			testFehlerfallmitGetBPK(szr, personNichtEindeutig);
			testFehlerfallmitGetBPK(szr, personNichtGefunden);
		} catch (AxisFault exception) {
			// AxisFault is caught before RemoteException, which it extends; the later
			// RemoteException clause only sees other remote failures.
			System.out.println("Ein technischer Fehler ist im SZR aufgetreten.");
			System.out.println(exception.getFaultCode() + ": "+ exception.getFaultString());
			// Further handling happens only when "230" appears past the first character of the
			// local part; for "F230" indexOf returns 1, so the branch is taken. Other fault codes
			// get only the two lines printed above.
			if (exception.getFaultCode().getLocalPart() != null
					&& exception.getFaultCode().getLocalPart().indexOf("230") > 0) {

				if (exception.getFaultCode().toString().indexOf("230") != -1) {
					// Die Session-ID steht im letzten Textknoten der Fault-Details
					String sessionId = null;
					// The loops keep overwriting sessionId, so the value left is that of the last
					// child node of the last detail element; element children yield null from
					// getNodeValue.
					Element[] elarray = exception.getFaultDetails();
					for (int i = 0; i < elarray.length; i++) {
						NodeList nl = elarray[i].getChildNodes();
						for(int j=0;j<nl.getLength();j++) {
							sessionId = nl.item(j).getNodeValue();
						}
					}
					// A missing value, or one containing "AxisFault", is reported as an unexpected
					// fault instead of as a session ID.
					if (sessionId != null && sessionId.indexOf("AxisFault") == -1)
						System.out
								.println("No person found; In case this was a Kombiabfrage the Sessionid is "
										+ sessionId);
					else {
						System.out.println("Not expected SOAP fault received: "
								+ exception.getFaultCode()
								+ ", "
								+ exception.getFaultString());
					}
				} else {
					System.out.println("Not expected SOAP fault received: "
							+ exception.getFaultCode() + ", "
							+ exception.getFaultString());
				}
			}
		} catch (ServiceException serviceException) {
			// These clauses print only the stack trace, so the program ends quietly after the
			// first such failure.
			serviceException.printStackTrace();
		} catch (ParseException parseException) {
			parseException.printStackTrace();
		} catch (RemoteException remoteException) {
			remoteException.printStackTrace();
		} catch (URI.MalformedURIException malformedURIException) {
			malformedURIException.printStackTrace();
		} catch (MalformedURLException malformedURLException) {
			malformedURLException.printStackTrace();
		}
	}

	/**
	 * Makes two GetBPK calls with the same person and area: the first prints the plain bPK, the
	 * second adds two target areas and prints the foreign bPKs returned for them.
	 */
	public static void testGetBPK(SZR szr, PersonInfoType person)
			throws RemoteException {

		System.out.println();
		System.out.println("Teste SOAP-Call 'GetBPK'");

		GetBPK getBPK = new GetBPK();

		getBPK.setPersonInfo(person);
		getBPK.setBereichsKennung("urn:publicid:gv.at:cdid+TEST");
		getBPK.setVKZ(VKZ);

		GetBPKResponse response = szr.getBPK(getBPK);

		// The first response is read only for its plain bPK; the foreign-bPK list is read from the
		// second response only.
		String bPK = response.getGetBPKReturn();
		System.out.println("Test-bPK: " + bPK);

		GetBPK getBPKPlusVerschluesselte = new GetBPK();

		getBPKPlusVerschluesselte.setPersonInfo(person);
		getBPKPlusVerschluesselte.setBereichsKennung("urn:publicid:gv.at:cdid+TEST");
		getBPKPlusVerschluesselte.setVKZ(VKZ);

		// Each target pairs an area identifier with "BMI"; the service answers with one
		// FremdBPKType per area it resolves.
		FremdBPKRequestType[] targets = new FremdBPKRequestType[2];
		targets[0] = new FremdBPKRequestType("urn:publicid:gv.at:cdid+T1", "BMI");
		targets[1] = new FremdBPKRequestType("urn:publicid:gv.at:cdid+T2", "BMI");
		getBPKPlusVerschluesselte.setTarget(targets);

		response = szr.getBPK(getBPKPlusVerschluesselte);

		FremdBPKType[] fremdbpks = response.getFremdBPK();
		// The foreign-bPK array can be absent in the response, so it is null-checked before
		// iterating.
		if (fremdbpks != null) {
			for (int i = 0; i < fremdbpks.length; ++i) {
				System.out.println("Fremdbpk für "
						+ fremdbpks[i].getBereichsKennung() + " ist "
						+ fremdbpks[i].getFremdBPK());
			}
		}
	}

	
	/**
	 * Sends an existing bPK of the TEST area together with the person data and asks for bPKs of
	 * areas T1 and T2. Each returned value is printed and then passed, with its area id, to
	 * FremdBPKEntschluesselung.entschlüsselFremdBPK.
	 */
	public static void testTransformBPK(SZR szr, PersonInfoType person)
			throws RemoteException {
		System.out.println();
		System.out.println("Teste SOAP-Call 'TransformBPK'");
		TransformBPK transformBPK = new TransformBPK();
		transformBPK.setBegruendung("Test des SZR-Client");
		transformBPK.setInputBereichsKennung("urn:publicid:gv.at:cdid+TEST");
		transformBPK.setInputBPK("QMnF5BMqFqf9pZ/6UKnoPA48M8g=");
	    transformBPK.setPersonInfo(person);
		FremdBPKRequestType[] targets = new FremdBPKRequestType[2];
		targets[0] = new FremdBPKRequestType("urn:publicid:gv.at:cdid+T1", "BMI");
		targets[1] = new FremdBPKRequestType("urn:publicid:gv.at:cdid+T2", "BMI");
		transformBPK.setTarget(targets);
		// A null result prints nothing and skips decryption entirely.
		FremdBPKType[] fremdBPKArray = szr.transformBPK(transformBPK);
		if (fremdBPKArray != null) {
			for (int i = 0; i < fremdBPKArray.length; ++i) {
				System.out.println("verschlüsselte bPK für "
						+ fremdBPKArray[i].getBereichsKennung() + " : "
						+ fremdBPKArray[i].getFremdBPK());
				// Decryption runs per returned entry, using the area identifier from the response
				// rather than the requested one.
				FremdBPKEntschluesselung.entschlüsselFremdBPK(fremdBPKArray[i].getBereichsKennung(),
						fremdBPKArray[i].getFremdBPK());
			}
		}
	}

	/**
	 * Requests an identity link for the person, sending one RSA public key, then prints the
	 * registry data and validates the signed assertion it contains.
	 */
	public static void testGetIdentityLink(SZR szr, PersonInfoType person) throws RemoteException {

		System.out.println();
		System.out.println("Teste SOAP-Call 'GetIdentityLink'");

		GetIdentityLink getIdentityLink = new GetIdentityLink();

		getIdentityLink.setPersonInfo(person);

		KeyValueType[] keys = new KeyValueType[1];
		keys[0] = new KeyValueType();
		RSAKeyValueType rsa = new RSAKeyValueType();
		// The modulus and exponent are Base64-decoded into raw bytes before being set; only this
		// single key is placed in the KeyValue array.
		rsa.setModulus(Base64.decode("ALZLJztnLpTSnYxPBr7ecoitDSfogAht529BxjItJuw9mDuTOuuWjDZBpLGu1iMTKIYcCpwntTmSu3tjI+6P9MX3lwV42dDoGaeK26Oj0y7VOAzTLBSCIGuR8cnrnWRO4eykWAfMK2jq8bQ1W1ygBj4xLtaVpoj92SRoFhZhcNfz"));
		rsa.setExponent(Base64.decode("AQAB"));
		keys[0].setRSAKeyValue(rsa);
		getIdentityLink.setKeyValue(keys);

		GetIdentityLinkResponse response = szr.getIdentityLink(getIdentityLink);

		IdentityLinkType identityLink = response.getGetIdentityLinkReturn();

		// PersonInfo and Person are dereferenced without null checks, so a response lacking either
		// throws NullPointerException.
		PhysicalPersonType zmrperson = identityLink.getPersonInfo().getPerson();
		PostalAddressType address = identityLink.getPersonInfo().getRegularDomicile();

		System.out.println("Familienname lt. ZMR: " + zmrperson.getName().getFamilyName());
		System.out.println("Vorname lt. ZMR:      " + zmrperson.getName().getGivenName());
		System.out.println("Geburtsdatum:         " + zmrperson.getDateOfBirth());
		System.out.println("Geburtsort:           " + zmrperson.getPlaceOfBirth());
		// The address block and the additional info are printed only when a regular domicile is
		// present.
		if (address != null) {
			System.out.println("Ort:                  " + address.getMunicipality());
			System.out.println("PLZ:                  " + address.getPostalCode());
			if (address.getDeliveryAddress() != null) {
				System.out.println("Strasse:              " + address.getDeliveryAddress().getStreetName());
				System.out.println("Hausnummer:           " + address.getDeliveryAddress().getBuildingNumber());
				System.out.println("Stiege/Tür:           " + address.getDeliveryAddress().getUnit());
			}

			System.out.println("Zusatz-Information:   " + identityLink.getAdditionalInfo());
		}
		// This re-reads the name of the same person object as zmrperson above; getName() was
		// already dereferenced unchecked above, so a null name fails before this check is reached.
		PersonNameType nametype = identityLink.getPersonInfo().getPerson().getName();
		if (nametype  != null) {
			System.out.println("Akad.Grad vorangestellt: " + nametype.getPrefixedDegree());
			System.out.println("Akad.Grad nachgestellt:  " + nametype.getSuffixedDegree());
		}
		
		Element assertion = identityLink.getAssertion();
		try {
			// A validation failure is reported and swallowed, so the method still returns
			// normally; only RemoteException from the call itself propagates.
			PersonenbindungValidierung.validierePersonenbindung(assertion);
		} catch (PersonenbindungValidierung.PersonenbindungUngueltigException exception) {
			System.out.println("Erhaltene Personenbindung konnte nicht verifiziert werden: " + exception.getMessage());
			if (exception.getCause() != null) {
				System.out.println("Ursache: " + exception.getCause().getMessage() + " (" + exception.getCause().getClass().getName() + ")");
			}
		}
	}

	/**
	 * Sends only the person info and prints the returned Stammzahl string.
	 */
	public static void testGetStammzahl(SZR szr, PersonInfoType person) throws RemoteException {
		System.out.println();
		System.out.println("Teste SOAP-Call 'GetStammzahl'");

		GetStammzahl getStammzahl = new GetStammzahl();

		getStammzahl.setPersonInfo(person);

		GetStammzahlResponse response = szr.getStammzahl(getStammzahl);

		String stammzahl = response.getStammzahl();
		System.out.println("Stammzahl: " + stammzahl);
	}

	/**
	 * Expects the lookup to fail and maps the SZR fault code to a message: F230 means no match,
	 * F231 means several matches, anything else is printed as a technical error.
	 */
	public static void testFehlerfallmitGetBPK(SZR szr, PersonInfoType person)
			throws RemoteException {
		System.out.println();
		System.out.println("Teste Fehlerfall mit SOAP-Call 'GetBPK'");

		try {
			// The constructor takes the person, the TEST area, "BMI" and two nulls positionally;
			// any successful response is discarded without output.
			GetBPK getBPK = new GetBPK(person,
					"urn:publicid:gv.at:cdid+TEST", "BMI", null, null);

			szr.getBPK(getBPK);
		} catch (AxisFault axisFault) {
			QName faultcode = axisFault.getFaultCode();
			// Faults from any other namespace are swallowed here without output, while non-Axis
			// RemoteExceptions still propagate to main.
			if (faultcode.getNamespaceURI().equals("urn:SZRServices")) {
				if (faultcode.getLocalPart().equals("F230")) {
					System.out.println("Person konnte im SZR/ZMR nicht gefunden werden. Überprüfen Sie ihre Eingaben.");
				}
				else if (faultcode.getLocalPart().equals("F231")) {
					System.out.println("Person konnte nicht eindeutig im SZR/ZMR gefunden werden. Geben mehr Details an.");
				}
				else {
					System.out.println("Ein technischer Fehler ist im SZR aufgetreten.");
					System.out.println(faultcode + ": " + axisFault.getFaultString());
				}
			}
		}
	}

	/**
	 * Builds the main sample person from name and birth date only; no address or identification is
	 * set.
	 */
	private static PersonInfoType createTestPerson() throws ParseException,URI.MalformedURIException {

		System.out.println();
		System.out.print("Erstelle Test-Person:                       XXXMax XXXMuster, 01.01.1980");

		PersonInfoType infoType = new PersonInfoType();

		PhysicalPersonType person = new PhysicalPersonType();

		PersonNameType name = new PersonNameType();
		name.setFamilyName("XXXMuster");
		name.setGivenName("XXXMax");
		person.setName(name);

		// The date is sent as yyyy-MM-dd, while the console line above shows it as dd.MM.yyyy.
		person.setDateOfBirth("1980-01-01");

		// The suffix is printed only when the person carries an identification.
		if (person.getIdentification() != null) {
			System.out.print(" (mit " + person.getIdentification().getType() + ")");

		}
		System.out.println();
		infoType.setPerson(person);
		return infoType;
	}
	
	/**
	 * Builds a second person with the same family name and birth date as createTestPerson but a
	 * different given name.
	 */
	private static PersonInfoType createInsertPerson() throws ParseException,URI.MalformedURIException {

		System.out.println();
		System.out.print("Erstelle Test-Person:                       XXXEintrag XXXMuster, 01.01.1980");

		PersonInfoType infoType = new PersonInfoType();

		PhysicalPersonType person = new PhysicalPersonType();

		PersonNameType name = new PersonNameType();
		name.setFamilyName("XXXMuster");
		name.setGivenName("XXXEintrag");
		person.setName(name);
		
		person.setDateOfBirth("1980-01-01");

		if (person.getIdentification() != null) {
			System.out.print(" (mit " + person.getIdentification().getType()
					+ ")");

		}
		System.out.println();
		infoType.setPerson(person);
		return infoType;
	}

	/**
	 * Builds a person whose data is meant to produce the not-found fault F230 in
	 * testFehlerfallmitGetBPK.
	 */
	private static PersonInfoType createTestPersonNichtGefunden() throws ParseException {
		
		System.out
				.println("Erstelle Test-Person für 'Nicht gefunden':  Unbekannt Unbekannt, 01.01.1980");
		
		PersonInfoType infoType = new PersonInfoType();

		PhysicalPersonType person = new PhysicalPersonType();

		PersonNameType name = new PersonNameType();
		name.setFamilyName("Unbekannt");
		name.setGivenName("Unbekannt");
		person.setName(name);

		person.setDateOfBirth("1980-01-01");

		infoType.setPerson(person);
		return infoType;
	}

	/**
	 * Builds a person whose data is meant to produce the ambiguous-match fault F231.
	 */
	private static PersonInfoType createTestPersonNichtEindeutig() throws ParseException {
		System.out
				.println("Erstelle Test-Person für 'Nicht eindeutig': XXXJosef XXXBerger, 18.06.1951");
		
		PersonInfoType infoType = new PersonInfoType();
		
		PhysicalPersonType person = new PhysicalPersonType();
		
		PersonNameType name = new PersonNameType();
		name.setFamilyName("xxxBerger");
		name.setGivenName("XxxJosef");
		person.setName(name);
		
		person.setDateOfBirth("1951-06-18");
		infoType.setPerson(person);
		return infoType;
	}

	/**
	 * Assembles the WS-Security header holding a PVP token of version value4: the authenticate
	 * part names the participant, domain and user principal, and the authorize part lists roles.
	 */
	private static at.gv.bmi.szr.wsse.Security createPVPSoapHeader() {
		
		System.out.println();
		System.out.println("Erstelle PVP-Informationen für participantId/xxxmax.xxxmuster@szr-demo.example");
		
		at.gv.bmi.szr.wsse.Security security = new at.gv.bmi.szr.wsse.Security();
		PvpTokenType pvp = new PvpTokenType();
		
		pvp.setVersion(GvVersionType.value4);
		
		PvpTokenTypeAuthenticate authenticate = new PvpTokenTypeAuthenticate();
		authenticate.setParticipantId(participantId);
		authenticate.setGvOuDomain(gvouDomain);
		
		PvpTokenTypeAuthenticateUserPrincipal userPrincipal = new PvpTokenTypeAuthenticateUserPrincipal();
		
		userPrincipal.setUserId("xxxmax.xxxmuster@szr-demo.example");
		userPrincipal.setCn("XXXMuster XXXMax");
		userPrincipal.setGvOuId("gvOuId");
		userPrincipal.setOu("ou");
		// Security class value3 and the remaining literal principal attributes are sent as given.
		userPrincipal.setGvSecClass(GvSecClassType.value3);
		userPrincipal.setGvGid("gvGid");
		userPrincipal.setGvFunction("gvFunction");
		authenticate.setUserPrincipal(userPrincipal);
		pvp.setAuthenticate(authenticate);
		
		// Five roles are requested, one per operation group this client calls, including
		// GetBPKKombi; each Role is built with two null arguments and the role name.
		Role[] roles = new Role[5];
		roles[0] = new Role(null, null, "SZR-BPK-Abfrage");
		roles[1] = new Role(null, null, "SZR-Persbin");
		roles[2] = new Role(null, null, "SZR-BPK-Transform");
		roles[3] = new Role(null, null, "szr-stammzahl-abfrage");
		roles[4] = new Role(null, null, "SZR-GetBPKKombi");
		PvpTokenTypeAuthorize authorizeType = new PvpTokenTypeAuthorize();
		authorizeType.setRole(roles);
		pvp.setAuthorize(authorizeType);
		
		security.setPvpToken(pvp);
		
		return security;
	}


	/**
	 * Sends a combined query with NoInsert, asking for the TEST bPK plus foreign bPKs for T1 and
	 * T2, prints each result record and returns the session id for a later testInsertERnP call.
	 */
	public static String testGetBPKKombi(SZR szr, PersonInfoType person) throws RemoteException {

		System.out.println();
		System.out.println("Teste SOAP-Call 'GetBPKKombi'");
		
		GetBPKKombiRequestType request = new GetBPKKombiRequestType();



		// The person is passed through the Kombi converter, so any unit and door number of the
		// domicile are not sent.
		request.setPersonInfo(convertPersonInfoToKombiPersonInfo(person));
		request.setVKZ(VKZ);
		request.setBereichsKennung("urn:publicid:gv.at:cdid+TEST");
		request.setBehoerdenKennzeichen("Hier Ihr Wert");
		request.setInsertERnP(GetBPKKombiRequestTypeInsertERnP.NoInsert);
		
		FremdBPKRequestType[] target = new FremdBPKRequestType[2];
		FremdBPKRequestType fremdbpk1 = new FremdBPKRequestType();
		fremdbpk1.setBereichsKennung("urn:publicid:gv.at:cdid+T1");
		fremdbpk1.setVKZ(VKZ);
		target[0] = fremdbpk1;
		
		FremdBPKRequestType fremdbpk2 = new FremdBPKRequestType();
		fremdbpk2.setBereichsKennung("urn:publicid:gv.at:cdid+T2");
		fremdbpk2.setVKZ(VKZ);
		target[1] = fremdbpk2;
		
		request.setTarget(target);
		
		GetBPKKombi bpkkombi = new GetBPKKombi();
		bpkkombi.setGetBPKKombiRequest(request);

		GetBPKKombiResponse response = szr.getBPKKombi(bpkkombi);
		GetBPKKombiResponseType responsetype = response.getGetBPKKombiResponse();
		GetBPKKombiResponseTypeResultRecord[] resultrecords = responsetype
				.getResultRecord();
		
		// Neither the result-record array nor each record's foreign-bPK array is null-checked, so
		// an empty response field throws NullPointerException.
		for (int i=0; i<resultrecords.length; ++i){
			PhysicalPersonType zmrperson = resultrecords[i].getPersonInfo().getPerson();
			PostalAddressType address = resultrecords[i].getPersonInfo().getRegularDomicile();
			System.out.println("Familienname lt. ZMR: " + zmrperson.getName().getFamilyName());
			System.out.println("Vorname lt. ZMR:      " + zmrperson.getName().getGivenName());
			System.out.println("Geburtsdatum:         " + zmrperson.getDateOfBirth());
			System.out.println("Geburtsort:           " + zmrperson.getPlaceOfBirth());
			if (address != null) {
				System.out.println("Ort:                  " + address.getMunicipality());
				System.out.println("PLZ:                  " + address.getPostalCode());
				if (address.getDeliveryAddress() != null){
					System.out.println("Strasse:              " + address.getDeliveryAddress().getStreetName());
					System.out.println("Hausnummer:           " + address.getDeliveryAddress().getBuildingNumber());
					System.out.println("Stiege:\t\t          " + address.getDeliveryAddress().getUnit());
					System.out.println("Tür: \t\t          " + address.getDeliveryAddress().getDoorNumber());
				}
			}
			System.out.println("BPK:                  " + resultrecords[i].getBPK());
			
			FremdBPKType[] ergebnisfremdbpks = resultrecords[i].getFremdBPK();
			for (int j=0; j<ergebnisfremdbpks.length; ++j){
				System.out.println("Fremdbpk für Bereich " + ergebnisfremdbpks[j].getBereichsKennung() + " lautet:  " + ergebnisfremdbpks[j].getFremdBPK());
			}	
		}
		// The session id links this query to the follow-up insert request in testInsertERnP.
		return responsetype.getSessionid();
	}
	
    /**
     * Builds a new PersonInfoType carrying over only the birth-date wildcard, the converted
     * domicile, the person and the travel document; other properties of the input are left unset.
     */
    private static PersonInfoType convertPersonInfoToKombiPersonInfo(PersonInfoType personInfo){
        PersonInfoType result = new PersonInfoType();
        result.setDateOfBirthWildcard(personInfo.getDateOfBirthWildcard());
        result.setRegularDomicile(convertRegularDomicileToKombiRegularDomicile(personInfo.getRegularDomicile()));
        result.setPerson(personInfo.getPerson());
        result.setTravelDocument(personInfo.getTravelDocument());

        return result;
    }
    
    /**
     * Returns null for a null domicile; otherwise copies municipality, postal code, state code and
     * a converted delivery address.
     */
    private static PostalAddressType convertRegularDomicileToKombiRegularDomicile(PostalAddressType regularDomicile){
        if (regularDomicile==null) return null;
        
        PostalAddressType result = new PostalAddressType();
        
        result.setDeliveryAddress(convertDeliveryAddressToKombiDeliveryAddress(regularDomicile.getDeliveryAddress()));
        result.setMunicipality(regularDomicile.getMunicipality());
        result.setPostalCode(regularDomicile.getPostalCode());
        result.setStateCode3(regularDomicile.getStateCode3());
        
        return result;
    }
    
    /**
     * Returns null for a null input; otherwise keeps street name and building number and sets door
     * number and unit to null, so the Kombi request never carries them.
     */
    private static DeliveryAddressType convertDeliveryAddressToKombiDeliveryAddress(DeliveryAddressType deliveryAddress){
        if (deliveryAddress == null) return null;
        
        DeliveryAddressType result = new DeliveryAddressType();
        
        result.setBuildingNumber(deliveryAddress.getBuildingNumber());
        result.setDoorNumber(null);
        result.setUnit(null);
        result.setStreetName(deliveryAddress.getStreetName());
 
        return result;
    }

	/**
	 * Repeats the Kombi request with the session id of an earlier query and ForceInsert, then
	 * prints each returned record including academic degrees and bPKs.
	 */
	public static void testInsertERnP(String sessionId, SZR szr, PersonInfoType person) throws RemoteException{
		System.out.println();
		System.out.println("Teste SOAP-Call 'InsertERNP'");
		
		GetBPKKombi kombi = new GetBPKKombi();
		
		// This mutates the caller's person object, so the sex value stays set on it after the call
		// returns.
		person.getPerson().setSex("male");
		
		GetBPKKombiRequestType request = new GetBPKKombiRequestType();
		request.setPersonInfo(convertPersonInfoToKombiPersonInfo(person));
		// The session id passed in ties this insert to the earlier Kombi query; the
		// Behördenkennzeichen set in testGetBPKKombi is not set here.
		request.setSessionid(sessionId);
		request.setVKZ(VKZ);
		request.setBereichsKennung("urn:publicid:gv.at:cdid+TEST");

		FremdBPKRequestType[] target = new FremdBPKRequestType[2];
		FremdBPKRequestType fremdbpk1 = new FremdBPKRequestType();
		fremdbpk1.setBereichsKennung("urn:publicid:gv.at:cdid+T1");
		fremdbpk1.setVKZ(VKZ);
		target[0] = fremdbpk1;
		
		FremdBPKRequestType fremdbpk2 = new FremdBPKRequestType();
		fremdbpk2.setBereichsKennung("urn:publicid:gv.at:cdid+T2");
		fremdbpk2.setVKZ(VKZ);
		target[1] = fremdbpk2;
		
		request.setTarget(target);
		request.setInsertERnP(GetBPKKombiRequestTypeInsertERnP.ForceInsert);

		kombi.setGetBPKKombiRequest(request);

		GetBPKKombiResponse response = szr.getBPKKombi(kombi);
		GetBPKKombiResponseType responsetype = response
				.getGetBPKKombiResponse();
		GetBPKKombiResponseTypeResultRecord[] results = responsetype.getResultRecord();
		// As in testGetBPKKombi, the results and each foreign-bPK array are iterated without null
		// checks.
		for (int i=0; i< results.length; ++i) {
			PersonInfoType personInfo = results[i].getPersonInfo();
			PhysicalPersonType zmrperson = personInfo.getPerson();
			PostalAddressType address = personInfo.getRegularDomicile();
			
			System.out.println("Familienname lt. ZMR: " + zmrperson.getName().getFamilyName());
			System.out.println("Vorname lt. ZMR:      " + zmrperson.getName().getGivenName());
			System.out.println("Geburtsdatum:         " + zmrperson.getDateOfBirth());
			System.out.println("Geburtsort:           " + zmrperson.getPlaceOfBirth());
			if (address != null) {
				System.out.println("Ort:                  " + address.getMunicipality());
				System.out.println("PLZ:                  " + address.getPostalCode());
				if (address.getDeliveryAddress() != null){
					System.out.println("Strasse:              " + address.getDeliveryAddress().getStreetName());
					System.out.println("Hausnummer:           " + address.getDeliveryAddress().getBuildingNumber());
					System.out.println("Stiege:\t\t          " + address.getDeliveryAddress().getUnit());
					System.out.println("Tür: \t\t          " + address.getDeliveryAddress().getDoorNumber());
				}
			}
			// zmrperson.getName() was already dereferenced for the family name above, so this null
			// check cannot prevent a failure on a missing name.
			PersonNameType nametype = zmrperson.getName();
			if (nametype  != null) {
				System.out.println("Akad.Grad vorangestellt: " + nametype.getPrefixedDegree());
				System.out.println("Akad.Grad nachgestellt:  " + nametype.getSuffixedDegree());
			}
			
			System.out.println("BPK:                  " + results[i].getBPK());
			
			FremdBPKType[] ergebnisfremdbpks = results[i].getFremdBPK();
			for (int j=0; j<ergebnisfremdbpks.length; ++j){
				System.out.println("Fremdbpk für Bereich " + ergebnisfremdbpks[j].getBereichsKennung() + " lautet:  " + ergebnisfremdbpks[j].getFremdBPK());
			}	
		}				
	}
}
