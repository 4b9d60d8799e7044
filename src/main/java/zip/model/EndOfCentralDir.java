package zip.model;

/**
 * The end of central directory record of a ZIP archive.
 */
public final class EndOfCentralDir {
	public long signature;
	public int diskNumber, centralDisk, entriesOnDisk, totalEntries;
	public long centralOffset, centralSize;
	public byte[] comment;
}
