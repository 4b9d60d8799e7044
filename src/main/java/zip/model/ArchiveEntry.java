package zip.model;

/**
 * One record of a ZIP central directory. name and path are both the entry name with a leading
 * "/" and without the trailing "/" of a folder ("/docs/a.txt"); nameBytes are the name as stored.
 * method is the encryption method (-1 none, 0 ZipCrypto, 99 AES) and attributes the compression
 * method (0 stored, 8 deflated) of the data.
 */
public final class ArchiveEntry {
	public String name, path;
	public byte[] nameBytes, extra, comment;
	public boolean directory, generated, executable, encrypted;
	/** MS-DOS date and time of the last change. */
	public int modifiedTime;
	public long size, compressedSize, crc, offset;
	public int method = -1, attributes, flags, versionMadeBy, versionNeeded, diskStart, internalAttributes;
	public long externalAttributes;
	/** AES key strength (1 to 3) and vendor version (1 for AE-1, 2 for AE-2). */
	public int aesStrength, aesVersion;
	/** The ZIP64 record of the entry, when it has one; size is its local header offset. */
	public Zip64Info dataDescriptor;

	public static final class Zip64Info {
		public long size;
	}

	public void setName(byte[] nameBytes, String name) {
		this.nameBytes = nameBytes;
		this.name = name;
		this.path = name;
	}

	public int getVersion() {
		return versionNeeded;
	}

	/** The system that made the entry, as the high byte of "version made by" (0 DOS, 3 Unix). */
	public int getHostOs() {
		return (versionMadeBy >> 8) & 0xff;
	}
}
