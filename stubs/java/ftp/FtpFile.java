/*
 * Stand-in for the FTP client library's listing entry; written from the callers in
 * com.fenbemex.provider.FtpFileSystem. Filled from Apache Commons Net's parsed FTPFile.
 */
package ftp;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFile {
	public String name;
	public long size;
	public Calendar modified;
	/** The permission string when the server gave one in this form; else built from rights. */
	public String permissions;
	/** [user, group, other][read, write, execute], null when the listing had no rights. */
	public boolean[][] rights;
	public String owner;
	public String group;
	public String linkTarget;
	private final int type;

	FtpFile(FTPFile f) {
		name = f.getName();
		size = f.getSize();
		modified = f.getTimestamp();
		owner = f.getUser();
		group = f.getGroup();
		linkTarget = f.getLink();
		type = f.getType();
		if (f.isValid()) {
			rights = new boolean[3][3];
			for (int who = 0; who < 3; who++) {
				for (int what = 0; what < 3; what++) {
					rights[who][what] = f.hasPermission(who, what);
				}
			}
		}
	}

	FtpFile(String name) {
		this.name = name;
		this.type = FTPFile.FILE_TYPE;
	}

	public boolean isDirectory() {
		return type == FTPFile.DIRECTORY_TYPE;
	}

	public boolean isLink() {
		return type == FTPFile.SYMBOLIC_LINK_TYPE;
	}

	public boolean hasPermission(int who, int what) {
		return rights != null && rights[who][what];
	}
}
