package za.co.weldedor.nerosecurity.installation;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import za.co.weldedor.nerosecurity.keycard.KeycardData;
import za.co.weldedor.nerosecurity.keycard.KeycardPayload;

/**
 * The installation-bound keycard signature: {@code HMAC-SHA256(secret, payload)} truncated to 16 bytes.
 * Each installation has its own secret, so a card signed by one installation does not verify at another.
 */
public final class KeycardSigner {
    /**
     * The JCA name used for both the Mac and its key spec.
     */
    static final String ALGORITHM = "HmacSHA256";

    private KeycardSigner() {
    }

    /** Signs the payload with the installation's secret. */
    public static byte[] sign(Installation installation, KeycardPayload payload) {
        try {
            // The full HMAC-SHA256 is 32 bytes and only the first 16 are kept. verifySignature
            // truncates the same way.
            return Arrays.copyOf(hmac(installation.secret(), payload.canonicalBytes()), KeycardData.SIGNATURE_BYTES);
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA256 provider is treated as a fatal setup error, not as a bad card.
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    /**
     * True iff {@code signature} equals the freshly-computed signature for {@code payload} under
     * {@code installation}'s secret. Never throws — a null or malformed input is a verification failure.
     */
    public static boolean verifySignature(Installation installation, KeycardPayload payload, byte[] signature) {
        // The length check runs before hashing, so any signature that is not 16 bytes fails
        // without computing an HMAC.
        if (installation == null || payload == null || signature == null
                || signature.length != KeycardData.SIGNATURE_BYTES) {
            return false;
        }
        final byte[] expected;
        try {
            expected = Arrays.copyOf(hmac(installation.secret(), payload.canonicalBytes()), KeycardData.SIGNATURE_BYTES);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
        // Constant-time comparison.
        return MessageDigest.isEqual(expected, signature);
    }

    /**
     * Creates a new Mac on every call, because Mac instances are not safe to share between
     * threads.
     */
    static byte[] hmac(byte[] secret, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secret, ALGORITHM));
        return mac.doFinal(data);
    }
}
