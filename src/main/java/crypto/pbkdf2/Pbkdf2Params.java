package crypto.pbkdf2;

/**
 * This class holds parameters needed for PBKDF2 algorithm.
 *
 */
public final class Pbkdf2Params {
	/**
	 * iteration count.
	 */
	protected int iterationCount;

	/**
	 * Salt octets.
	 */
	protected byte[] salt;

	/**
	 * MAC algorithm to be used.
	 */
	protected String macAlgorithm;

	/**
	 * Never read or written outside the constructors, which set it to null.
	 */
	protected byte[] cachedKey;

	protected String encoding;

	/**
	 * Empty constructor.
	 */
	public Pbkdf2Params() {
		this.macAlgorithm = null;
		// Defaults: UTF-8, 1000 iterations; the MAC algorithm stays null and must be set before a
		// key is derived.
		this.encoding = "UTF-8";
		this.salt = null;
		this.iterationCount = 1000;
		this.cachedKey = null;
	}

	/**
	 * Constructor.
	 */
	public Pbkdf2Params(String macAlgorithm, String encoding, byte[] salt, int iterationCount) {
		this.macAlgorithm = macAlgorithm;
		this.encoding = encoding;
		this.salt = salt;
		// Stored as given, without range checks; zero or a negative count yields all-zero blocks.
		this.iterationCount = iterationCount;
		this.cachedKey = null;
	}

	/**
	 * Returns iteration count.
	 *
	 * @return iteration count.
	 */
	public final int getIterationCount() {
		return this.iterationCount;
	}

	/**
	 * Salt value used in PBKDF2 methods.
	 *
	 * @return Salt value used in PBKDF2 methods.
	 */
	public final byte[] getSalt() {
		// The array is returned directly, so changes by the caller change these parameters.
		return this.salt;
	}

	/**
	 * Returns MAC algorithm.
	 *
	 * @return MAC algorithm.
	 */
	public final String getMacAlgorithm() {
		return this.macAlgorithm;
	}
}
