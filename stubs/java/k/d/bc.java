/*
 * Stand-in for the SMB 1 library's file input stream; hands on to jcifs.smb.SmbFileInputStream.
 */
package k.d;

import java.io.IOException;

import jcifs.smb.SmbFileInputStream;

public class bc extends SmbFileInputStream {
	public bc(bb file) throws IOException {
		super(file.file);
	}
}
