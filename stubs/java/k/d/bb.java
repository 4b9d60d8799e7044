/*
 * Stand-in for the SMB 1 library's remote file (jcifs.smb.SmbFile), with the members the callers
 * use; hands on to jcifs 1.3.
 */
package k.d;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class bb {
	final SmbFile file;
	/** The share name, null above share level. */
	public final String g;
	/** The attributes, as last read by h(). */
	public int h;

	public bb(String url, NtlmPasswordAuthentication auth) throws MalformedURLException {
		this(open(url, auth));
	}

	private bb(SmbFile file) {
		this.file = file;
		this.g = file.getShare();
	}

	private static SmbFile open(String url, NtlmPasswordAuthentication auth) throws MalformedURLException {
		Config.setProperty("jcifs.smb.client.dfs.disabled", String.valueOf(!d_2.d));
		return new SmbFile(url, auth);
	}

	/** Whether it exists; also reads its attributes into h. */
	public boolean h() {
		try {
			boolean exists = file.exists();
			h = exists ? file.getAttributes() : 0;
			return exists;
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	/** The full smb:// URL. */
	public String e() {
		return file.getPath();
	}

	/** The path inside the share in UNC form; "\" at share level and above. */
	public String f() {
		return file.getUncPath();
	}

	public int g() {
		try {
			return file.getType();
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public long getLastModified() {
		return file.getLastModified();
	}

	public long j() {
		try {
			return file.length();
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void a(bb to) {
		try {
			file.renameTo(to.file);
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void l() {
		try {
			file.mkdir();
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void m() {
		try {
			file.mkdirs();
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void i() {
		try {
			file.delete();
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void a(long createTime, long lastModified) {
		try {
			if (createTime > 0) {
				file.setCreateTime(createTime);
			}
			file.setLastModified(lastModified);
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	/**
	 * The entries matching the wildcard; hidden (2) and system (4) entries only when the search
	 * attributes include those bits.
	 */
	public bb[] a(String wildcard, int searchAttributes) {
		try {
			List<bb> out = new ArrayList<>();
			for (SmbFile child : file.listFiles(wildcard)) {
				int extra = child.getAttributes() & ~searchAttributes & (SmbFile.ATTR_HIDDEN | SmbFile.ATTR_SYSTEM);
				if (extra == 0) {
					out.add(new bb(child));
				}
			}
			return out.toArray(new bb[0]);
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	/** Capacity and free space of the share. */
	public a_2 k() {
		try {
			return new a_2(file.length(), file.getDiskFreeSpace());
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	/**
	 * Opens the file with the given SMB open flags; only the exclusive create (O_CREAT|O_EXCL,
	 * 0x30) is asked for, and the handle is closed at once.
	 */
	public int a(int flags, int access, int attributes, int options) {
		try {
			if ((flags & 0x30) != 0x30) {
				throw new ba("Unsupported open flags " + flags);
			}
			file.createNewFile();
			return 0;
		} catch (SmbException e) {
			throw new ba(e);
		}
	}

	public void a(int handle) {
		// createNewFile already closed the handle
	}
}
