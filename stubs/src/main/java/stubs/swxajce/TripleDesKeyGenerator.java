/*
 * Stand-in for the encryption machine's key store: init(int) names a key index in the high bits
 * (index << 16), and the key for an index is the same on every call and in every process, as a key
 * kept inside the device would be. The stand-in derives it from the index with SHA-256.
 */
package stubs.swxajce;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesKeyGenerator extends KeyGeneratorSpi {

    private int keyIndex = 1;

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        keyIndex = keysize >>> 16;
    }

    @Override
    protected void engineInit(SecureRandom random) {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("Key index is given through init(int)");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("device 3DES key " + keyIndex).getBytes(StandardCharsets.US_ASCII));
            return new SecretKeySpec(Arrays.copyOf(digest, 24), "DESede");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
