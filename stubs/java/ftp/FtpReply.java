/*
 * Stand-in for the FTP client library's server reply (code and text lines); written from the
 * callers in com.fenbemex.provider.FtpFileSystem. The work is done by Apache Commons Net.
 */
package ftp;

public class FtpReply {
	public final int code;
	public final String[] messages;

	/** The lines as the server sent them, each without its leading reply code. */
	public FtpReply(int code, String[] lines) {
		this.code = code;
		this.messages = lines != null ? lines : new String[0];
		for (int i = 0; i < messages.length; i++) {
			if (messages[i].matches("\\d{3}[ -].*")) {
				messages[i] = messages[i].substring(4);
			}
		}
	}

	/** A positive completion (2xx) reply. */
	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}

	@Override
	public String toString() {
		return code + " " + String.join(" ", messages);
	}
}
