/*
 * Checks a signed purchase string against a public key. Null or empty input returns false at once.
 * Otherwise the Base64 X.509 key is turned into an RSA key, the signature is decoded, and a
 * signature check runs over the UTF-8 bytes of the data. A key that cannot be parsed comes out as
 * an IOException, while every other failure is reported as false.
 */
package app.billing;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signed data against the app's RSA public key (SHA1withRSA, as Play signs
 * purchase data). A key that does not decode throws IOException; a bad signature returns false.
 */
public final class SignatureVerifier {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private SignatureVerifier() {
    }

    /**
     * Any null or empty argument returns false before the key is parsed, so an empty key string
     * never reaches generatePublicKey and never throws.
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signedData.isEmpty()
                || signature == null || signature.isEmpty()) {
            return false;
        }
        // The key is parsed before the signature is decoded, so a bad key throws IOException even
        // when the signature is malformed as well.
        PublicKey key = generatePublicKey(base64PublicKey);
        byte[] signatureBytes;
        // A malformed Base64 signature makes decode throw IllegalArgumentException, which counts
        // as a failed check rather than an error.
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The check runs over the UTF-8 bytes, so the data must be exactly the string that was
            // signed; any changed character makes verify return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        // Decoding, key-spec and algorithm failures are all wrapped in one IOException, and the
        // original exception is kept as its cause.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }
    }
}
