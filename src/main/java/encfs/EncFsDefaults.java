package encfs;

/**
 * The settings EncFS gives a new volume in its standard mode.
 */
public final class EncFsDefaults {

	private EncFsDefaults() {
	}

	public static EncFsSettings defaults() {
		final EncFsSettings s = new EncFsSettings();
		s.keySize = 192;
		s.blockSize = 1024;
		s.nameEncoding = EncFsSettings.NAMES_BLOCK;
		s.nameVersion = 3;
		s.filenameIvChaining = true;
		s.perFileIv = true;
		s.externalIvChaining = false;
		s.blockMacBytes = 0;
		s.blockMacRandBytes = 0;
		s.allowHoles = true;
		s.kdfIterations = 100000;
		return s;
	}
}
