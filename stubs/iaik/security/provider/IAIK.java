/*
 * Each OAEP instance builds its own JDK Cipher when constructed and forwards key setup, update and
 * doFinal calls to it unchanged, including their exceptions.
 */
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Stand-in for the IAIK-JCE provider, which no registry serves: a provider named "IAIK" whose
 * only service is the Cipher "RSA/ECB/OAEP" (RSA OAEP with SHA-1 and MGF1), handed on to the
 * JDK's implementation.
 */
public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for IAIK-JCE: RSA/ECB/OAEP");
        put("Cipher.RSA/ECB/OAEP", OAEP.class.getName());
    }

    /** RSA OAEP with SHA-1 and MGF1, done by the JDK's cipher. */
    public static final class OAEP extends CipherSpi {

        private final Cipher cipher;

        public OAEP() throws GeneralSecurityException {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        }

        protected void engineSetMode(String mode) {
        }

        protected void engineSetPadding(String padding) {
        }

        protected int engineGetBlockSize() {
            return 0;
        }

        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
