package zip.model;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * What is known of one ZIP archive: its central directory, its end record and how it is split.
 * Readers take it from the archive's file; writers add the entries they write and write it at
 * the end.
 */
public final class ArchiveOutputSettings {
	public String path;
	public Charset charset;
	public char[] password;
	public final Central central = new Central();
	public EndOfCentralDir eocd;
	/** The ZIP64 end record's central directory offset, where the archive has one. */
	public boolean hasFooter;
	public Footer footer;
	/** Size of each volume of a split archive being written; 0 or less writes one file. */
	public long writeStart = -1;
	/** Whether the archive is in several volumes (name.z01, name.z02, ..., name.zip). */
	public boolean split;
	/** Number of the last volume: the one holding the central directory. */
	public int lastDisk;
	/** Size of the archive's file. */
	public long size;

	public ArchiveOutputSettings(String path, Charset charset) {
		this.path = path;
		this.charset = charset;
	}

	public static final class Central {
		public List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		/** Whether any entry is encrypted. */
		public boolean encrypted;
	}

	public static final class Footer {
		public long endOffset;
	}
}
