package crypto.pbkdf2;

/**
 * This class is a PBKDF2 implementation for generating PBKDF2 derived keys.
 *
 */
public final class Pbkdf2 {

	    /**
	     * Pseudo-Random Function (PRF) to be used in PBKDF2.
	     */
	    private Prf prf;

		protected Pbkdf2Params	params;

	    /**
	     * Creates a Pbkdf2 instance without password-based encryption parameters.
	     */
	    public Pbkdf2() {
	    	params = null;
	    	prf = null;
	    }

	    /**
	     * Initializes Pbkdf2 for generating keys based on the specified password-base encryption
	     * parameters.
	     *
	     * @param params the password-based encryption parameters that are used to generate the keys.
	     */
	    public Pbkdf2(Pbkdf2Params params) {
	    	this.params = params;
	    	prf = null;
	    }


		/**
	     * Computes the PBKDF2 derived key.
	     *
	     * @param prf the Pseudo-Random Function (PRF) to be used in PBKDF2.
	     * @param S the salt bytes.
	     * @param c the iteration count.
	     * @param dklen the derived key length for performing these computations.
	     *
	     * @return the derived key of dklen bytes.
	     */
	    private static byte[] computeBlock(Prf prf, byte[] S, int c, int dklen) {
	        byte[] currentInput, previousInput;
	        byte[] dk;
	        byte[] T_i, U_i;
	        int l, r;

	        // A null salt is treated as empty.
	        if (S == null) {
	            S = new byte[0];
	        }

	        // Block count l is dklen divided by the MAC length, rounded up; e.g. dklen 40 with a
	        // 32-byte MAC gives l = 2.
	        l = dklen / prf.getMacLength();
	        if (dklen % prf.getMacLength() > 0) {
	            l++;
	        }
	        // r is the number of bytes used from the last block; for 40 and 32 it is 8.
	        r = dklen - ((l-1)*prf.getMacLength());

	        // Whole blocks are written first; any excess is trimmed below.
	        dk = new byte[l*prf.getMacLength()];
	        int dkOfs = 0;

	        /* for each block T_i = U_1 \xor U_2 \xor ... \xor U_r */
	        for(int i=1;i<=l;i++) {
	            /* compute U_i values */
	            /* U_1 = PRF(P, S || INT (i)) */
	            /* U_2 = PRF(P, U_1) */
	            /* U_c = PRF(P, U_{c-1}) */
				U_i = new byte[prf.getMacLength()];
	            // Salt followed by the 4-byte big-endian block index i, as PBKDF2 requires for
	            // U_1.
	            previousInput = new byte[S.length+4];

	            System.arraycopy(S, 0, previousInput, 0, S.length);
	            // The byte casts keep only the low 8 bits of each quotient, so this yields the
	            // big-endian bytes of i.
	            previousInput[S.length+0] = (byte) (i / (256*256*256));
	            previousInput[S.length+1] = (byte) (i / (256*256));
	            previousInput[S.length+2] = (byte) (i / 256);
	            previousInput[S.length+3] = (byte) (i);

	            // With c of zero or less no PRF call runs and the block stays all zeros.
	            for(int j=0;j<c;j++) {
	                currentInput = prf.compute(previousInput);

	                for(int k=0;k<U_i.length;k++)
	                	U_i[k] ^= currentInput[k];

	                // Each U_j feeds the next PRF call, chaining U_1 through U_c.
	                previousInput = currentInput;
	            }

	            /* T_i = U_1 \xor U_2 \xor U_3 ... \xor U_c */
				T_i = U_i;

	            /* block i=1,...,l */
	            System.arraycopy(T_i, 0, dk, dkOfs, T_i.length);
	            dkOfs += prf.getMacLength();
	        }
	        // Trim only when the last block is partial; when dklen is an exact multiple, dk
	        // already has dklen bytes.
	        if(r < prf.getMacLength()) {
	        	byte[] trimmedDk;

	        	trimmedDk = new byte[dklen];
	        	System.arraycopy(dk, 0, trimmedDk, 0, dklen);

	        	dk = trimmedDk;
	        }

	        return dk;
	    }

	    /**
	     * A keyLen of zero means one MAC-length block. Params must be set, or the getters below
	     * throw NullPointerException.
	     */
	    public final byte[] deriveKey(char[] password, int keyLen) {
	        if(password == null) {
	            throw new NullPointerException();
	        }

			byte[] dh = null;

	        byte[] p = new byte[password.length];

	        for(int i=0;i<password.length;i++) {
	            // Each char is narrowed to its low 8 bits, so characters above 0xFF lose their
	            // high byte.
	            p[i] = (byte) password[i];
	        }

	        if(prf == null) {
	            // The PRF is created once and reused on later calls with the same algorithm.
	            prf = new HmacPrf(params.getMacAlgorithm());
	        }

	        prf.init(p);

	        if(keyLen == 0) {
	        	keyLen = prf.getMacLength();
	        }

			dh = computeBlock(prf, params.getSalt(), params.getIterationCount(), keyLen);

	        return dh;
	    }
}
