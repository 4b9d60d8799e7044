/*
 * Stand-in for the FTP client library's listener of the control connection's traffic; written
 * from the callers in com.fenbemex.provider.FtpFileSystem.
 */
package ftp;

public interface FtpCommunicationListener {
	void onCommand(String line);

	void onAnswer(String line);
}
