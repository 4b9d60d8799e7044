/*
 * Static logging facade that sends messages to the Android log and, when a LogConfig is set and
 * enabled, to one text file per process run. With no config, the Android log still gets messages
 * but nothing is written to file. With a disabled config, neither happens, except that
 * logFatalCrash still reaches the Android log. All file output passes through writeEntry and then
 * the synchronized writeToFile. The formatting variants first expand '{}' placeholders through
 * format2. setConfig must run before the first message meant for the file.
 */
package app.util;

import android.annotation.TargetApi;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DebugLog {

	public interface LogConfig {
		boolean isEnabled();

		File[] listLogFiles(File reportsDir);

		String getAppName();

		String getVersionName();

		String[] split(String string, String regex);

		File getLogDir();

		Locale getLocale();

		int getVersionCode();
	}

	/**
	 * Assigned by writeToFile when the log file is first chosen, from HashUtils.javaHash of that
	 * file's path.
	 */
	public static int logSize;

	private static LogConfig config;
	private static File logFile;
	private static BufferedWriter writer;
	/**
	 * Captured once at class load and used to name the log file, so every message in one process
	 * run goes to the same file.
	 */
	private static final long startTime = System.currentTimeMillis();

	/**
	 * Joins the pieces that config.split returns for the pattern cut at '{}', adding a space after
	 * each piece and after each matching argument. Extra arguments are dropped. For pieces "a" and
	 * "b" with argument 1, the result is "a 1 b ". With no arguments, the pattern comes back
	 * unchanged and config is not read.
	 */
	public static String format2(String pattern, Object... argumentList) {
		String message = pattern;
		if (argumentList != null && argumentList.length > 0) {
			int i = 0;
			String[] parts = config.split(pattern, "\\{\\}");
			message = "";
			for (String t : parts) {
				message += t + " ";
				if (i < argumentList.length)
					message += argumentList[i] + " ";
				++i;
			}
		}
		return message;
	}

	public static void setConfig(LogConfig logConfig) {
		config = logConfig;
	}

	public static void logDebug(String message) {
		if (config == null || config.isEnabled()) {
			Log.d("MiX", message);
		}
		writeEntry("D", "MiX", message, null);
	}

	public static void logDebugTag(String tag, String message) {
		if (config == null || config.isEnabled()) {
			Log.d(tag, message);
		}
		writeEntry("D", tag, message, null);
	}

	/**
	 * Writes nothing unless a config is set and enabled. The suffix is the level letter placed
	 * before the tag.
	 */
	private static void writeEntry(String suffix, String tag, String message, Object throwable) {
		if (config == null)
			return;
		if (!config.isEnabled())
			return;

		// A null message or throwable adds nothing; an empty message still adds a single space.
		String msg = suffix + "/" + tag + "> " + (message != null ? (" " + message) : "") + (throwable != null ? (" " + throwable.toString()) : "");

		writeToFile(msg);
	}

	/**
	 * Formatted messages go to the Android log at info level whatever suffix is given. Any failure
	 * while formatting or writing is caught and printed, so this method does not throw to its
	 * caller.
	 */
	private static void logFormatted(String suffix, String tag, String message, Object... argumentList) {
		if (config != null && !config.isEnabled())
			return;

		try {
			String msg = format2(message, argumentList);
			Log.i(tag, msg);
			writeEntry(suffix, tag, msg, null);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static void logDebugThrowable(String tag, String message, Throwable tr) {
		if (config == null || config.isEnabled()) {
			Log.d(tag, message, tr);
		}
		writeEntry("D", tag, message, tr);
	}

	public static void logDebugFormat(String tag, String message, Object... argumentList) {
		logFormatted("D", tag, message, argumentList);
	}

	public static void logDebugException(String tag, Throwable throwable) {
		if (config == null || config.isEnabled()) {
			Log.d(tag, throwable.toString());
		}
		writeEntry("D", tag, null, throwable);
	}

	public static void logError(Throwable throwable) {
		if (config == null || config.isEnabled()) {
			Log.e("MiX", throwable.toString());
		}
		writeEntry("E", "MiX", null, throwable);
	}

	public static void logError(String tag, String message) {
		logErrorTag(tag, message);
	}

	public static void logError(String tag, String message, Throwable tr) {
		logErrorThrowable(tag, message, tr);
	}

	public static void logError(String tag, String message, Object... argumentList) {
		logErrorFormat(tag, message, argumentList);
	}

	public static void logInfo(String message) {
		if (config == null || config.isEnabled()) {
			Log.i("MiX", message);
		}
		writeEntry("I", "MiX", message, null);
	}

	public static void logInfo(String tag, String message) {
		logInfoTag(tag, message);
	}

	public static void logInfoTag(String tag, String message) {
		if (config == null || config.isEnabled()) {
			Log.i(tag, message);
		}
		writeEntry("I", tag, message, null);
	}

	public static void logInfoThrowable(String tag, String message, Throwable tr) {
		if (config == null || config.isEnabled()) {
			Log.i(tag, message, tr);
		}
		writeEntry("I", tag, message, tr);
	}

	public static void logInfoFormat(String tag, String message, Object... argumentList) {
		logFormatted("I", tag, message, argumentList);
	}

	public static void logErrorException(String tag, Throwable throwable) {
		if (config == null || config.isEnabled()) {
			Log.e(tag, throwable.toString());
		}

		writeEntry("E", tag, "", throwable);
	}

	public static void logVerbose(Throwable throwable) {
		if (config == null || config.isEnabled()) {
			Log.v("MiX", throwable.toString());
		}
		writeEntry("V", "MiX", null, throwable);
	}

	public static void logErrorText(String message) {
		if (config == null || config.isEnabled()) {
			Log.e("MiX", message);
		}
		writeEntry("E", "MiX", message, null);
	}

	public static void logErrorTag(String tag, String message) {
		if (config == null || config.isEnabled()) {
			Log.e(tag, message);
		}
		writeEntry("E", tag, message, null);
	}

	public static void logErrorThrowable(String tag, String message, Throwable tr) {
		if (config == null || config.isEnabled()) {
			Log.e(tag, message, tr);
		}
		writeEntry("E", tag, message, tr);
	}

	public static void logErrorFormat(String tag, String message, Object... argumentList) {
		logFormatted("E", tag, message, argumentList);
	}

	public static void logWarnException(String tag, Throwable throwable) {
		if (config == null || config.isEnabled()) {
			Log.w(tag, throwable.toString());
		}
		writeEntry("W", tag, "", throwable);
	}

	/**
	 * Reaches the Android log even when the config is disabled. The long banner takes the tag's
	 * place, so the crash stands out in the file.
	 */
	public static void logFatalCrash(Throwable t) {
		Log.e("FC", t.toString());
		writeEntry("E", "########### FC #################################################################################\n", null, t);
	}

	public static void logWarnText(String message) {
		if (config == null || config.isEnabled()) {
			Log.w("MiX", message);
		}

		writeEntry("W", "MiX", message, null);
	}

	public static void logWarnTag(String tag, String message) {

		if (config == null || config.isEnabled()) {
			Log.w(tag, message);
		}
		writeEntry("W", tag, message, null);
	}

	public static void logWarnThrowable(String tag, String message, Throwable tr) {
		if (config == null || config.isEnabled()) {
			Log.w(tag, message, tr);
		}
		writeEntry("W", tag, message, tr);
	}

	public static void logWarnFormat(String tag, String message, Object... argumentList) {
		logFormatted("W", tag, message, argumentList);
	}

	@TargetApi(8)
	public static void logWtf(String message) {
		// With a config, Log.wtf also needs API level 8 or above. Without a config, Log.wtf is
		// called regardless of API level.
		if (config == null || (config.isEnabled() && AndroidVersion.getSdkInt() >= 8)) {
			Log.wtf("MiX", message);
		}
		writeEntry("WTF", "MiX", message, null);
	}

	public static void logVerboseTag(String tag, String message) {
		if (config == null || config.isEnabled()) {
			Log.v(tag, message);
		}
		writeEntry("V", tag, message, null);
	}

	@TargetApi(8)
	public static void logWtfThrowable(String tag, String message, Throwable tr) {
		if (config == null || (config.isEnabled() && AndroidVersion.atLeastSdk8())) {
			Log.wtf(tag, message, tr);
		}
		writeEntry("WTF", tag, message, tr);
	}

	/**
	 * Synchronized so that lines from different threads do not interleave. The writer is opened in
	 * append mode and closed again in the finally block after every line, so each call pushes its
	 * line to the file.
	 */
	private synchronized static void writeToFile(String msg) {
		// Cleared so the finally block closes only a writer opened by this call.
		writer = null;
		try {
			// Runs until logFile is set. After that, each call only appends.
			if (logFile == null) {

				File logDir = config.getLogDir();
				String ver = "-B" + config.getVersionCode();
				// The name combines the version code and the process start minute, formatted in
				// the config locale. Two runs started in the same minute therefore share a file,
				// and the second run writes no header.
				String name = String.format("MiX%s_%s.txt", ver, new SimpleDateFormat("yyyy-MM-dd_HH-mm", config.getLocale()).format(startTime));
				logFile = new File(logDir, name);

				logSize = HashUtils.javaHash(logFile.getPath());

				if (!logFile.exists()) {

					// delete all but the first two existing log files
					File[] files = config.listLogFiles(logDir);
					int i = 0;
					for (File t : files) {
						if (i >= 2)
							t.delete();
						i++;
					}

					// createNewFile can fail without throwing, so existence is checked again and a
					// failure goes to the catch below.
					logFile.createNewFile();

					if (!logFile.exists())
						throw new Exception("Couldn't create file!");

					// This writer stays open for the header and for the message below, so the null
					// check after this block does not reopen the file.
					writer = new BufferedWriter(new FileWriter(logFile, true));

					writer.append(config.getAppName()).append(" v").append(config.getVersionName()).append(ver);
					writer.newLine();
					writer.append("Device: ").append(Architecture.getDeviceName()).append(", Brand:").append(Architecture.BRAND);
					writer.newLine();
					writer.append("API level: ").append(String.valueOf(AndroidVersion.getSdkInt()));
					writer.newLine();
					writer.append("CPU ABI: ").append(String.valueOf(TextUtils.join(", ", Architecture.getCpuAbis())));
					writer.newLine();
					writer.append("------------------------------------");
					writer.newLine();
				}
			}

			if (writer == null)
				writer = new BufferedWriter(new FileWriter(logFile, true));

			writer.append(msg);
			writer.newLine();

		} catch (Exception e) {
			// Failures reach only the Android log, with the external storage path added for
			// context. The message itself is lost.
			Log.e("MiXLog", "Path: " + Environment.getExternalStorageDirectory().getPath() + "\n" + e.toString());
		} finally {
			CommonUtils.closeQuietly(writer);
		}

	}

	@TargetApi(8)
	public static void logWtfTag(String tag, String message) {
		if (config == null || (config.isEnabled() && AndroidVersion.getSdkInt() >= 8)) {
			Log.wtf(tag, message);
		}
		writeEntry("WTF", tag, message, null);
	}

}
