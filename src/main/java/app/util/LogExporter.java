/*
 * Gathers every file in the log directory, in the order FileSystemProvider.listSorted returns
 * them, into one temp file named after the version code. Each file's contents are preceded by a
 * banner line with its name. The result is returned as a FileInfo.
 */
package app.util;

import app.charset.Charsets;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.PackageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class LogExporter {

	public static WorkerThread sink;

	public static FileInfo exportLogs() {

		// With no log files there is nothing to export, so the caller gets null.
		File[] files = FileSystemProvider.listSorted(getLogDir());
		if (files.length == 0) {
			return null;
		}

		String fileName = String.format("MiX-Log%s.txt",
				"-B" + PackageHelper.getVersionCode());

		File dest = new File(AppUtils.getTempPath(), fileName);

		OutputStream oos = null;
		try {
			oos = new FileOutputStream(dest);

			for (File file : files) {

				oos.write(CommonUtils.toBytes("\n##### " + file.getName()
						+ " ************************\n\n", Charsets.utf8));

				FileInputStream ois = null;
				try {
					ois = new FileInputStream(file);

					StreamUtils.copyStream(ois, oos, 0l, file.length(), 16384,
							null, false);

				} finally {
					CommonUtils.closeQuietly(ois);
				}
			}

		} catch (Exception e) {

		} finally {
			CommonUtils.closeQuietly(oos);
		}

		// Returned even when a copy step threw, because such errors are swallowed above. The file
		// may then hold only part of the logs.
		return FileSystemProvider.toFileInfo(dest);

	}

	public static File getLogDir() {
		File dest = new File(AppUtils.joinPath(AppUtils.getCachePath(), "log"));
		if (!dest.exists()) {
			FileSystemProvider.makeDirectories(dest);
		}
		return dest;
	}

}
