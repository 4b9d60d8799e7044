package encfs;

/**
 * Derives the key that unlocks a volume's key from the user's password (PBKDF2 in EncFS):
 * keySize + ivLength bytes, the key followed by its IV.
 */
public interface KeyDeriver {
	byte[] derive(String password, int ivLength, byte[] salt, int iterationCount, int keySize);
}
