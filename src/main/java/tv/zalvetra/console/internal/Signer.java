/*
 * Keeps one RSA key pair per process, created lazily on the first getInstance call, and signs byte
 * arrays with its private key.
 */
package tv.zalvetra.console.internal;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Signs requests to the console's services with a key pair made once per process. Signatures are
 * SHA256withRSA, base64 encoded.
 */
public class Signer {
    private static Signer instance;

    private final KeyPair keyPair;

    private Signer(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * Synchronized so that concurrent first callers cannot generate two key pairs. If generation
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized Signer getInstance() throws GeneralSecurityException {
        if (instance == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            instance = new Signer(generator.generateKeyPair());
        }
        return instance;
    }

    public String sign(byte[] data) throws GeneralSecurityException {
        // A fresh Signature object on every call means sign shares no signing state between calls.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data);
        // NO_WRAP keeps the base64 text on one line, with no line breaks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
