package crypto.pbkdf2;

/**
 * This interface defines the functionality of a Pseudo-Random Function (PRF)
 * required as input to the PBKDF2 function.
 *
 */
interface Prf {
    /**
     * Initializes this PRF engine, i.e., the keying material for this PRF.
     *
     * @param k the keying bytes for this PRF.
     */
    void init(byte[] k);

    /**
     * Computes a new PRF value on the input
     *
     * @param in the input buffer storing the byte data to HMAC
     * @return the output buffer holding the result of the HMAC operation
     */
    byte[] compute(byte[] in);

    /**
     * Returns the length (in bytes) of the PRF output
     *
     * @return the PRF output length (in bytes)
     */
    int getMacLength();
}
