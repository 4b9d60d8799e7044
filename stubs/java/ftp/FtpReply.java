/*
 * Stand-in for the FTP client library's server reply (code and text lines); written from the
 * callers in com.fenbemex.provider.FtpFileSystem. The work is done by Apache Commons Net.
 */
package ftp;

public class FtpReply {
	public final int code;
	public final String[] messages;

	public FtpReply(int code, String[] messages) {
		this.code = code;
		this.messages = messages != null ? messages : new String[0];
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
