/*
 * Stand-in for the encryption machine's JCE provider "SwxaJCE" (a hardware device, not rebuilt here).
 * It offers only what the library calls: KeyGenerator "3DES" and Cipher "3DES/ECB/PKCS5PADDING".
 */
package stubs.swxajce;

import java.security.Provider;

public class SwxaJCEProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public SwxaJCEProvider() {
        super("SwxaJCE", "1.0", "Stand-in for the encryption machine's provider");
        put("KeyGenerator.3DES", TripleDesKeyGenerator.class.getName());
        put("Cipher.3DES", TripleDesCipher.class.getName());
    }
}
