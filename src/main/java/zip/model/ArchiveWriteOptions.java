package zip.model;

/**
 * How the next entries are written: compression level (0 stores), encryption, and how entry names
 * are made from the source paths.
 */
public final class ArchiveWriteOptions implements Cloneable {
	public int level;
	public boolean encrypt;
	/** Encryption method: 0 ZipCrypto, 99 AES, -1 none. */
	public int method = -1;
	/** AES key strength: 1 (128 bits), 2 (192) or 3 (256). */
	public int aesStrength = 3;
	public char[] password;
	/** CRC of the source, where known before it is written. */
	public int crc;
	/** Entries written from a stream: basePath is then the whole entry name. */
	public boolean recordPath;
	/** Folder inside the archive the entries go to ("docs/"), or the name of a stream entry. */
	public String basePath;
	/** Time of a stream entry in milliseconds; 0 takes the time it is written. */
	public long totalSize;
	/** Leading characters of a source's path that its entry name leaves out. */
	public int prefixLength;
	/** Folder of the next entries below basePath, for sources named by their name alone. */
	private String folder;
	/** The first replaceLength characters of each name (the source's own name) become replacement. */
	private int replaceLength;
	private String replacement;

	public ArchiveWriteOptions(int level) {
		this.level = level;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public void setPrefix(String folder) {
		this.folder = folder;
	}

	public void setPrefix(int replaceLength, String replacement) {
		this.replaceLength = replaceLength;
		this.replacement = replacement;
	}

	/**
	 * The entry name of a source at path with the given name ("" for a stream entry): the path
	 * after prefixLength, or the name below the folder when prefixLength is not set; a folder gets
	 * a trailing "/".
	 */
	public String entryName(String path, String name, boolean directory) {
		String entry;
		if (recordPath || path == null) {
			entry = basePath != null ? basePath : name;
		} else {
			final String rel = prefixLength > 0 && path.length() >= prefixLength ? path.substring(prefixLength)
					: (folder != null ? folder : "") + name;
			entry = (basePath != null ? basePath : "") + rel;
		}
		if (entry.startsWith("/")) {
			entry = entry.substring(1);
		}
		if (directory && !entry.endsWith("/")) {
			entry += "/";
		}
		if (replacement != null && entry.length() >= replaceLength) {
			entry = replacement + entry.substring(replaceLength);
		}
		return entry;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
