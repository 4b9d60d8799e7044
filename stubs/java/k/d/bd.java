/*
 * Stand-in for the SMB 1 library's file output stream; hands on to jcifs.smb.SmbFileOutputStream.
 */
package k.d;

import java.io.IOException;

import jcifs.smb.SmbFileOutputStream;

public class bd extends SmbFileOutputStream {
	public bd(bb file, boolean append) throws IOException {
		super(file.file, append);
	}
}
