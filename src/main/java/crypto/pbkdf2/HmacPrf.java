package crypto.pbkdf2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is a PBKDF2 pseudo-random function implementation that may be
 * used together with the Pbkdf2 implementation to generate PBKDF2
 * derived keys.
 * HMac is used as underlying algorithm.
 *
 */
public final class HmacPrf implements Prf {
    private String algorithm; /* HMAC algorithm name */
    protected Mac mac; /* the HMAC object that implements the underlying
                        * HMAC algorithm
                        */
    private int macLength;

    /**
     * Mac.getInstance fails here for an unknown name; the checked exception is wrapped so callers
     * need no throws clause. The Mac is created uninitialised, so init must run before update,
     * finish or compute.
     */
    public HmacPrf(String algorithm) {
        this.algorithm = algorithm;

        try {
            mac = Mac.getInstance(algorithm);
            // The tag length is read once and cached; PBKDF2 sizes every block and the output
            // buffer from it.
            macLength = mac.getMacLength();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Processes a number of input bytes.
     *
     * @param input the input array storing the input bytes
     * @param ofs the offset of the bytes to process
     * @param len the number of bytes to process
     */
    public final void update(byte[] input, int ofs, int len) {
        try {
            // Mac.update throws IllegalStateException when init has not been called; it is
            // rethrown unchecked.
            mac.update(input, ofs, len);
         } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finishes the HMAC operation.
     *
     * @return the output buffer holding the result of the HMAC operation
     */
    public final byte[] finish() {
        // doFinal resets the Mac, keeping the key, so the same key can process the next message.
        return mac.doFinal();
    }

    /**
     * Computes a new HMAC value on the input
     *
     * @param in the input buffer storing the byte data to HMAC
     * @return the output buffer holding the result of the HMAC operation
     */
    @Override
    public final byte[] compute(byte[] in) {
        // Input is fed and finished in one step; the Mac is reset afterwards, so repeated calls
        // each compute an independent HMAC under the same key.
        return mac.doFinal(in);
    }

    /**
     * Returns the length (in bytes) of the HMAC tag
     *
     * @return the HMAC tag length (in bytes)
     */
    @Override
	public final int getMacLength() {
        return this.macLength;
    }

    /**
     * Initializes the PRF engine, the keying material to this PRF.
     *
     * @param key the keying bytes for this PRF.
     */
    @Override
	public final void init(byte[] key) {
        try {
            // The key is bound to the same algorithm name the Mac was created with. Calling init
            // again replaces the key.
            mac.init(new SecretKeySpec(key, algorithm));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
