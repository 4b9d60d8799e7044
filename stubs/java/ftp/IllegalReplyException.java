/*
 * Stand-in for the FTP client library's exception for a server reply that does not follow the
 * FTP protocol; written from the callers in com.fenbemex.provider.FtpFileSystem.
 */
package ftp;

import java.io.IOException;

public class IllegalReplyException extends IOException {
}
