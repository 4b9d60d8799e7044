package errors;

/**
 * A public link was asked for an item that lives inside an archive.
 */
public class ArchiveLinkException extends Exception {
	public ArchiveLinkException(String message) {
		super(message);
	}
}
