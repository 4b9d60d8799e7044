/*
 * Stand-in for the SMB 1 library's random access file; hands on to jcifs.smb.SmbRandomAccessFile.
 */
package k.d;

import java.io.Closeable;
import java.io.IOException;

import jcifs.smb.SmbRandomAccessFile;

public class bf extends SmbRandomAccessFile implements Closeable {
	public bf(bb file, String mode) throws IOException {
		super(file.file, mode);
	}
}
