/*
 * Decrypts one Base64-encoded encrypted bPK with an RSA private key taken from a local JKS
 * keystore and prints the plaintext. Any failure is only printed as a stack trace, so the caller
 * gets neither a result nor an exception.
 */
package at.gv.bmi.szr.client;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;

import org.apache.axis.encoding.Base64;

public class FremdBPKEntschluesselung {

    public static void entschlüsselFremdBPK(String ecdidBereich, String vbPK) {

        KeyStore ks;
        try {
            ks = KeyStore.getInstance("JKS");

            // the password comes from the setting fremdbpks.passwort (pom.xml for the Maven runs)
            char[] passwort = System.getProperty("fremdbpks.passwort").toCharArray();
            // The same system-property password opens the store and, below, the key entry; a
            // missing property makes toCharArray throw a NullPointerException, which the catch
            // prints.
            try (FileInputStream in = new FileInputStream("keys/fremdbpks.jks")) {
                ks.load(in, passwort);
            }

            // the key alias is the last two characters of the area identifier
            String bereich = ecdidBereich.substring(ecdidBereich.length() - 2);

            // getKey returns null for an unknown alias, hence the explicit check. An identifier
            // shorter than two characters already fails at substring.
            RSAPrivateKey key = (RSAPrivateKey) ks.getKey(bereich, passwort);

            if (key == null)
                throw new Exception("Kein Schlüssel für " + ecdidBereich
                        + " zum Entschlüsseln gefunden.");

            javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance(
                    "RSA/ECB/OAEP", "IAIK");

            ci.init(javax.crypto.Cipher.DECRYPT_MODE, key);

            // The plaintext bytes are turned into text with the platform default charset.
            byte[] plain = ci.doFinal(Base64.decode(vbPK));
            System.out.println("entschlüsselt: " + (new String (plain)));
            
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

}
