/*
 * Stand-in for the FTP client library's exception for a command the server refused; written from
 * the callers in com.fenbemex.provider.FtpFileSystem.
 */
package ftp;

import java.io.IOException;

public class FtpCommandException extends IOException {
	public final int code;

	public FtpCommandException(FtpReply reply) {
		this(reply.toString(), reply.code);
	}

	public FtpCommandException(String message, int code) {
		super(message);
		this.code = code;
	}
}
