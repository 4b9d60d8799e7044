/*
 * Stand-in for the FTP client library's exception for a transfer or listing that was aborted on
 * request; written from the callers in com.fenbemex.provider.FtpFileSystem.
 */
package ftp;

import java.io.IOException;

public class AbortedException extends IOException {
}
