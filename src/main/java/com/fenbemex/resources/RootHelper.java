/*
 * Runs file operations that plain Java File calls cannot do by sending commands to one long-lived
 * shell process, started as /system/bin/sh and replaced by an su shell once root is granted. The
 * constructor picks a ShellConfig (custom busybox or toybox in the app's files, then the system
 * ones, then plain shell commands), and its templates shape every ls, cp, touch and chown line.
 * Each command goes through runWithShell, which wraps it so the shell prints "oops" on failure and
 * a "$ " marker at the end, and then through runCommand, which writes it and reads stdout up to
 * that marker. runChecked first asks for root and remounts the target's mount read-write, and ls
 * lines are parsed into FileInfo objects. The process streams, the su state, the ls color option,
 * the mount list and the user map are shared state, and most entry points are synchronized on the
 * instance.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;

import errors.DecodeException;
import app.charset.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RootHelper {
	/**
	 * Created lazily by getInstance and replaced by reload; volatile so a replacement is seen by
	 * other threads.
	 */
	private static volatile RootHelper instance;
	private static final Charset charset = Charsets.defaultCharset;
	/**
	 * Splits ls lines into runs of non-space characters; callers pass a column cap so the final
	 * file name keeps its inner spaces.
	 */
	private static final Pattern nonSpacePattern = Pattern.compile("\\S+");

	/**
	 * Each pattern is compiled on the first call of its hash getter and kept for later calls.
	 */
	private Pattern md5Pattern, sha1Pattern, sha256Pattern, sha384Pattern, sha512Pattern;
	/**
	 * The shared shell and its pipes. startProcess replaces all four together and closeProcess
	 * closes them; runCommand, readOutput and requestRoot read and write through them, so they
	 * must always belong to the same process.
	 */
	private Process process;
	private InputStream errorStream;
	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * Plain mode: its binaryPath is empty, so runWithShell sends commands as bare shell words. It
	 * is used for the which lookup, the root test and the first mount attempt in remountMount,
	 * whatever config was chosen.
	 */
	final ShellConfig defaultConfig = new ShellConfig(ShellConfig.TYPE_DEFAULT);
	/**
	 * Directories checked for an su file before falling back to running which.
	 */
	private final String[] searchPaths = new String[] { "/sbin", "/data/local", "/data/local/bin", "/data/local/xbin",
			"/data/bin/su", "/system/bin", "/system/xbin", "/system/sd/xbin", "/system/bin/failsafe" };
	/**
	 * Mounts this helper has remounted: remountMount adds an entry on a successful rw remount and
	 * removes it on a successful ro remount.
	 */
	public final List<Storages.MountEntry> mountedList = new ArrayList<Storages.MountEntry>();
	/**
	 * Id-to-ListItem table built on the first getUserMap call and kept afterwards.
	 */
	private LinkedHashMap<Integer, ListItem> userCache = null;
	/**
	 * null when no root shell is active, false while requestRoot is trying, true once the id test
	 * printed uid=0; only true lets requestRoot return at once.
	 */
	private AtomicBoolean suSession;
	/**
	 * Extra ls argument loaded from the "bashcoloroption" setting; findListedFile sets it to
	 * "--color=never" and stores it once it sees colored names.
	 */
	private String colorOption;
	public ShellConfig config;
	/**
	 * True when the shell started, the root setting is on and an su binary was found; requestRoot
	 * clears it if writing to the su shell fails.
	 */
	public boolean rooted;

	/**
	 * Builds the helper on first use, which starts a shell and probes tools, so the first call can
	 * block while that runs.
	 */
	public static RootHelper getInstance() {
		if (instance == null)
			instance = new RootHelper();

		return instance;
	}

	/**
	 * Builds a new helper unconditionally, restarting the shell, rereading the color setting and
	 * redoing tool and root detection; the returned instance becomes the one getInstance hands
	 * out.
	 */
	public static RootHelper reload() {
		instance = new RootHelper();
		return instance;
	}

	/**
	 * The shell must start before any probe, because checkBusybox, checkToybox and
	 * isBinaryAvailable all run through it.
	 */
	private RootHelper() {
		final long start = System.currentTimeMillis();
		suSession = null;
		colorOption = AppImpl.settings.getString("bashcoloroption");
		if (colorOption == null) {
			colorOption = "";
		}
		// False when the process could not be created or had stderr waiting right after start;
		// then the plain config is used and rooted stays false.
		final boolean isInit = startProcess("/system/bin/sh");

		// prefer a custom busybox, then a custom toybox, then the system ones
		if (isInit) {
			config = new ShellConfig(ShellConfig.TYPE_BUSYBOX);
			// In this first pass a custom tool counts only if one was found and its file name has
			// no dot; findBinary returns a dotted name only when no undotted one is accessible.
			// Custom choices are kept whatever the version check says, because the results of
			// checkBusybox and checkToybox decide only for the system tools.
			if (!config.hasBinary() || config.binaryFile.getName().contains(".")) {
				config = new ShellConfig(ShellConfig.TYPE_TOYBOX);
				if (!config.hasBinary() || config.binaryFile.getName().contains(".")) {
					// Second pass: a dotted custom busybox, then a dotted custom toybox, are
					// accepted before falling back to the tools on the system path.
					config = new ShellConfig(ShellConfig.TYPE_BUSYBOX);
					if (config.hasBinary()) {
						checkBusybox(config);
					} else {
						config = new ShellConfig(ShellConfig.TYPE_TOYBOX);
						if (config.hasBinary()) {
							checkToybox(config);
						} else {
							// System tools are used only if their probe succeeds: busybox must
							// report version 1.20 or higher, and toybox must run --version without
							// printing "oops".
							config = new ShellConfig(ShellConfig.TYPE_SYSTEM_BUSYBOX);
							if (!checkBusybox(config)) {
								config = new ShellConfig(ShellConfig.TYPE_SYSTEM_TOYBOX);
								if (!checkToybox(config)) {
									// No usable tool: commands run as plain shell words and the
									// user is offered a tool install.
									config = defaultConfig;
									DebugLog.logInfoTag("RootHelper", "Default mode!");
									offerShellTool();
								}
							}
						}
					}
				} else {
					checkToybox(config);
				}
			} else {
				checkBusybox(config);
			}
		} else {
			config = defaultConfig;
		}

		// Short-circuits: su is looked up only when the shell started and root is allowed. If su
		// is missing, the lookup also turns the root setting off.
		rooted = (isInit && AppImpl.settings.getAllowRoot() && isBinaryAvailable("su"));

		DebugLog.logInfoTag("RootHelper",
				"*********************** " + (rooted ? "Rooted. " : "Not rooted. ") + (System.currentTimeMillis() - start)
						+ " ms");
	}

	/**
	 * The browse screen, when shown, offers to install a busybox or a toybox.
	 */
	private static void offerShellTool() {
		if (AppImpl.getBrowseActivity() instanceof BrowseActivity) {
			BrowseActivity activity = (BrowseActivity) AppImpl.getBrowseActivity();
			// Dialogs must be shown on the UI thread, so the call is posted there; the instanceof
			// test also skips a null activity.
			activity.runOnUiThread(activity.navigationHub::showShellToolDialog);
		}
	}

	/**
	 * Resolves an owner or group text to a uid. App names like "u0_a57" become 57 + 10000 = 10057,
	 * plain digits are parsed as they are, and anything else is matched against the labels of
	 * getUserMap, either whole or by their first eight characters. Returns -1 for empty text or no
	 * match.
	 */
	private int findUserId(String name) {
		if (!TextUtils.isEmpty(name)) {
			final boolean appUser = name.startsWith("u0_a");
			if (appUser) {
				name = name.replace("u0_a", "");
			}
			if (TextUtils.isDigitsOnly(name)) {
				return Integer.valueOf(name) + (appUser ? 10000 : 0);
			}

			for (ListItem item : getUserMap().values()) {
				// Concatenation with "" turns the label into a String, so a null label becomes
				// "null".
				final String label = "" + item.getLabel();
				if (label.equals(name) || label.substring(0, Math.min(label.length(), 8)).equals(name)) {
					return item.id;
				}
			}

			DebugLog.logErrorTag("RootHelper", "Id not exist: " + name);
		}
		return -1;
	}

	/**
	 * Reverse lookup for numeric ids; -1 and ids missing from the user map give "unknown".
	 */
	private String findUserName(int id) {
		if (id != -1) {
			final ListItem item = getUserMap().get(id);
			if (item != null)
				return "" + item.getLabel();
		}
		return "unknown";
	}

	/**
	 * True for paths under the app's data directory, taken both from the parent of the context's
	 * files dir and from /data/data plus the package name; such paths are statted without root.
	 */
	public static boolean isInAppDir(String path) {
		return Storages.isPathInside(path, CommonUtils.appContext.getFilesDir().getParentFile().getPath())
				|| Storages.isPathInside(path, "/data/data/" + AppImpl.packageName());
	}

	/**
	 * The returned File is used as a directory that holds the tool: ShellConfig.findBinary lists
	 * its children and getBinaryPath joins the tool name under it. makeDirectories is asked to
	 * create it when it is absent.
	 */
	public static File getBinaryFile(String binaryName) {
		final File binFile = AppUtils.fileInFilesDir(binaryName);
		if (!binFile.exists())
			FileSystemProvider.makeDirectories(binFile);
		return binFile;
	}

	/**
	 * Type 0 is busybox and any other value is toybox; the result is the tool's own directory with
	 * the tool name appended.
	 */
	public static String getBinaryPath(int type) {
		final String name = type == 0 ? "busybox" : "toybox";
		return AppUtils.joinPath(RootHelper.getBinaryFile(name).getPath(), name);
	}

	/**
	 * Chooses the build by the first letter of os.arch: "a" gives arm unless the value is "amd64",
	 * "i" and "x" give the x86 build, "m" gives mips, and anything else gives null. A missing
	 * property becomes "null" through the concatenation and so also returns null. For toybox the
	 * arm and x86 builds carry the armv6l and i686 suffixes.
	 */
	public static String getDownloadUrl(int type) {
		final String base;
		final String arm;
		final String x86;
		if (type == 0) {
			base = AppImpl.settings.getDownloadServer() + "/files/busybox/builder-v1.27.2-";
			arm = "arm";
			x86 = "x86";
		} else {
			base = AppImpl.settings.getDownloadServer() + "/files/toybox/toybox-";
			arm = "armv6l";
			x86 = "i686";
		}
		final String arch = ("" + System.getProperty("os.arch")).toLowerCase();
		switch (arch.charAt(0)) {
		case 'a':
			return base + (arch.equals("amd64") ? x86 : arm);
		case 'i':
		case 'x':
			return base + x86;
		case 'm':
			return base + "mips";
		default:
			return null;
		}
	}

	/**
	 * File.canExecute exists from API 9, so older systems only need the file to be readable.
	 */
	@TargetApi(9)
	private static boolean canAccess(File file) {
		return file.canRead() && (!AndroidVersion.atLeastSdk9() || file.canExecute());
	}

	/**
	 * Root is forced for restricted paths only from API 21 on, and only when the setting allows
	 * root and su was found.
	 */
	private boolean isRootReady() {
		return AppImpl.settings.getAllowRoot() && AndroidVersion.atLeastSdk21() && rooted;
	}

	/**
	 * In direct mode the command is run as the program itself. Otherwise it is fed to
	 * /system/bin/sh on stdin and followed by "exit". stdout and stderr are read together, then the
	 * process is waited for. Errors are appended to error, not thrown.
	 */
	public static void execute(String command, boolean asRoot, StringBuilder output, StringBuilder error,
			Charset charset, boolean direct) {
		try {
			final Process process;
			if (asRoot) {
				// With su, a direct command is passed to su -c as one argument; otherwise su
				// starts a shell that reads the command from stdin.
				process = Runtime.getRuntime().exec(new String[] { "su", "-c", direct ? command : "/system/bin/sh" });
			} else {
				// A direct command line goes to the shell's -c, as it goes to su's -c above.
				process = Runtime.getRuntime().exec(direct ? new String[] { "sh", "-c", command } : new String[] { "/system/bin/sh" });
			}
			// Write failures are swallowed, and reading the process output still proceeds.
			if (!direct) {
				// feed the command to the shell and let it exit
				OutputStreamWriter writer = null;
				try {
					writer = new OutputStreamWriter(process.getOutputStream(), charset);
					writer.write(command + (command.endsWith("\n") ? "" : "\n"));
					writer.flush();
					// "exit" makes the shell end after the command, so the stdout loop below
					// reaches end of stream and waitFor returns.
					writer.write("exit\n");
					writer.flush();
				} catch (Throwable e) {
				} finally {
					CommonUtils.closeQuietly(writer);
				}
			}
			final StringBuilder errorText = new StringBuilder();
			// stderr is drained on its own thread while this thread reads stdout, so a full stderr
			// pipe cannot stall the process. The thread is joined after waitFor, so errorText is
			// complete before it is copied into error.
			final Thread errorThread = new Thread(() -> {
				try {
					final BufferedReader errorReader = new BufferedReader(
							new InputStreamReader(process.getErrorStream()));
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						errorText.append(errorLine);
						errorText.append("\n");
					}
				} catch (IOException e) {
				}
			});
			errorThread.start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line);
				output.append("\n");
			}
			try {
				process.waitFor();
				errorThread.join();
			} catch (InterruptedException e) {
				// On interruption the error text collected so far is still appended.
				DebugLog.logErrorFormat("RootHelper", "EXECUTOR_INTERRUPTED", e);
			}
			error.append(errorText);
		} catch (Throwable e) {
			DebugLog.logErrorFormat("RootHelper", "EXECUTOR", e);
			error.append(PathUtils.describeError(e));
		}
	}

	/**
	 * Sends one already-wrapped command and reads its reply. Bytes left by an earlier command that
	 * timed out are discarded first, so they are not taken as this reply. Every unescaped "$" is
	 * backslashed, which keeps the marker echo printing a literal "$ " and stops dollar expansion
	 * elsewhere in the line. Null buffers are replaced by throwaway ones.
	 */
	private synchronized boolean runCommand(String cmd, StringBuilder output, StringBuilder error, int TIMEOUT)
			throws IOException {
		if (output == null) {
			output = new StringBuilder();
		}
		if (error == null) {
			error = new StringBuilder();
		}
		boolean out = false;
		try {
			if (inputStream.available() > 0) {
				readOutput(inputStream, 0);
			}
			if (errorStream.available() > 0) {
				readOutput(errorStream, 0);
			}
			outputStream.write(CommonUtils.toBytes(escapeSeparator(cmd, "$"), charset));
			outputStream.flush();

			output.append(readOutput(inputStream, TIMEOUT));
			// The wrapper echoes "oops" just before the marker when the tool fails, and readOutput
			// cuts the marker off, so a failure leaves "oops" at the end. A timeout gives "" and
			// counts as success.
			out = !output.toString().endsWith("oops");
		} finally {
			// Runs even if writing or reading threw; its own errors are ignored, and an exception
			// from the try still propagates to the caller.
			try {
				out = readErrors(error, TIMEOUT, out);
			} catch (Throwable e) {
			}
		}

		return out;
	}

	/**
	 * Discards leftover stdout, then collects stderr: at once when some is waiting, or by waiting
	 * up to the timeout when the command failed. The success flag is returned unchanged.
	 */
	private boolean readErrors(StringBuilder error, int TIMEOUT, boolean out) throws IOException {
		// drop pending output, then read errors if any.
		if (inputStream.available() > 0) {
			readOutput(inputStream, 0);
		}
		if (errorStream.available() > 0 || !out) {
			error.append(readOutput(errorStream, TIMEOUT));
			if (error.length() > 0) {
				DebugLog.logErrorTag("RootHelper", "STD-E >> " + error.toString());
			}
		}
		return out;
	}

	/**
	 * Busy-waits without sleeping until data arrives or timeOut ms pass; a timeOut of 0 checks
	 * once. For the shell's stdout it then keeps reading until a chunk ends with "$ ", with no
	 * further time limit, and returns the trimmed text before the last marker: "uid=0(root)\n$ "
	 * gives "uid=0(root)". A reply that is only the marker gives "". stderr is read in one pass of
	 * 50-byte chunks.
	 */
	private synchronized String readOutput(final InputStream inputStream, int timeOut) throws IOException {
		// wait for buffer
		long time = System.currentTimeMillis();
		while (inputStream.available() <= 0 && (System.currentTimeMillis() - time) < timeOut)
			;

		if (inputStream.available() <= 0) {
			DebugLog.logDebugTag("RootHelper", "TIMEOUT");
			return "";
		} else if (inputStream == this.inputStream) {
			// command results
			final StringBuilder total = new StringBuilder();
			for (;;) {
				final String read = readAvailable(1024, inputStream);
				total.append(read);
				if (read.endsWith("$ ")) {
					break;
				}
			}
			int index = total.lastIndexOf("$ ");
			if (index > 0) {
				return total.substring(0, index).trim();
			} else {
				return "";
			}
		} else {
			// error results
			return readAvailable(50, inputStream).trim();
		}
	}

	/**
	 * Reads only what available() reports, in chunks of at most bufferSize bytes, and returns ""
	 * when nothing is waiting, so callers loop until they see their marker. Each chunk is decoded
	 * on its own with the shared charset.
	 */
	private synchronized String readAvailable(int bufferSize, InputStream inputStream) throws IOException {
		final StringBuilder builder = new StringBuilder();

		final byte[] buffer = new byte[bufferSize];

		int bytesRead;
		while ((bytesRead = inputStream.available()) > 0) {
			// Caps the read length at the buffer size; a value equal to the length passes through
			// unchanged.
			if (bytesRead > buffer.length - 1) {
				bytesRead = buffer.length;
			}
			final String read = CommonUtils.decodeStringRange(buffer, 0, inputStream.read(buffer, 0, bytesRead),
					charset);
			builder.append(read);
		}
		builder.trimToSize();

		return builder.toString();
	}

	/**
	 * Backslashes each occurrence of separator that is not already preceded by a backslash. With
	 * "$", echo $HOME becomes echo \$HOME, while a\$b stays as it is. The input itself is returned
	 * when nothing needed escaping.
	 */
	private static String escapeSeparator(String text, String separator) {
		final String escapedSeparator = "\\" + separator;
		int len = text.length();
		int copyStart = 0;
		int from = 0;
		StringBuilder buf = null;

		int sepPos;
		while ((sepPos = text.indexOf(separator, from)) != -1) {
			if (sepPos > 0 && text.charAt(sepPos - 1) == '\\') {
				// already escaped
				from = sepPos + separator.length();
				continue;
			}

			if (buf == null) {
				buf = new StringBuilder(len);
			}
			buf.append(text, copyStart, sepPos);
			buf.append(escapedSeparator);
			copyStart = sepPos + separator.length();
			from = copyStart;
		}

		return buf != null ? buf.append(text, copyStart, len).toString() : text;
	}

	/**
	 * Escapes the four characters that keep a special meaning inside double quotes in sh, so a
	 * path can be placed between quotes: a"b$c becomes a\"b\$c. Callers add the surrounding
	 * quotes; null gives null.
	 */
	private static String escapeQuoted(String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '`' || c == '$') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Replaces the shared shell with a new process, waiting 50 ms first for the multi-argument su
	 * launch. The start counts as good only if nothing is waiting on stderr right after it;
	 * otherwise the process stays open but false is returned. An exception closes the process and
	 * also returns false.
	 */
	private boolean startProcess(String... commands) {
		closeProcess();

		try {
			process = Runtime.getRuntime().exec(commands);
			if (commands.length > 1)
				// if run as root insert some delay
				AppUtils.sleep(50);
			inputStream = process.getInputStream();
			errorStream = process.getErrorStream();
			outputStream = process.getOutputStream();

			StringBuilder error = new StringBuilder();
			readErrors(error, 4000, true);
			if (error.length() <= 0) {
				return true;
			}
			DebugLog.logDebug("PROCESS >> " + error.toString());
		} catch (Exception e) {
			DebugLog.logErrorTag("RootHelper", "PROCESS >> " + e.toString());
			closeProcess();
		}

		return false;
	}

	/**
	 * Closes the pipes quietly and destroys the process; clearing the field means a later call
	 * does nothing more to the process.
	 */
	private void closeProcess() {
		CommonUtils.closeQuietly(outputStream);
		CommonUtils.closeQuietly(inputStream);
		CommonUtils.closeQuietly(errorStream);
		if (process != null) {
			try {
				process.destroy();
			} catch (Throwable th) {
			}
			process = null;
		}
	}

	/**
	 * Checks fixed directories for the file first, then asks the shell with which through the
	 * plain config, waiting up to 2.5 s for a first reply. When both fail, root is also switched
	 * off in the settings.
	 */
	private boolean isBinaryAvailable(String binaryName) {
		for (String path : searchPaths) {
			File file = new File(path, binaryName);
			if (file.exists()) {
				return true;
			}
		}
		final boolean found = runWithShell("which " + binaryName, null, null, 2500, defaultConfig);
		if (!found) {
			DebugLog.logDebugTag("RootHelper", "Couldn't find " + binaryName + " binary!");
			AppImpl.settings.setAllowRoot(false);
		}
		return found;
	}

	/**
	 * Owner, group and mode flags as ls printed them. Owner and group may be numeric ids or names,
	 * and the getters convert between the two through the shared helper's user map.
	 */
	public static final class FileOwnership {
		/**
		 * Cached hash of toString, computed at the first hashCode call from the field values at
		 * that time; 0 means not yet computed.
		 */
		private int hash;
		public String flags, owner, group;

		public FileOwnership(String flags, String owner, String group) {
			this.flags = flags;
			this.owner = owner;
			this.group = group;
		}

		/**
		 * Digits are parsed directly, with -1 as the fallback; names go through findUserId. getUid
		 * and getGid are aliases for the owner and group lookups.
		 */
		public final int getOwnerId() {
			if (TextUtils.isDigitsOnly(owner)) {
				return CommonUtils.parseIntOrDefault(owner, -1);
			}
			return RootHelper.getInstance().findUserId(owner);
		}

		public final int getUid() { return getOwnerId(); }

		public final int getGid() { return getGroupId(); }

		public final int getGroupId() {
			if (TextUtils.isDigitsOnly(group)) {
				return CommonUtils.parseIntOrDefault(group, -1);
			}
			return RootHelper.getInstance().findUserId(group);
		}

		/**
		 * Numeric owners are turned into names through the user map, giving "unknown" for unmapped
		 * ids; names are returned as they are.
		 */
		public final String getOwnerName() {
			if (TextUtils.isDigitsOnly(owner)) {
				return RootHelper.getInstance().findUserName(CommonUtils.parseIntOrDefault(owner, -1));
			}
			return owner;
		}

		public final String getGroupName() {
			if (TextUtils.isDigitsOnly(group)) {
				return RootHelper.getInstance().findUserName(CommonUtils.parseIntOrDefault(group, -1));
			}
			return group;
		}

		/**
		 * Two ownerships are equal when the hashes of their flags, owner and group strings match.
		 */
		@Override
		public final boolean equals(Object o) {
			return o != null && o instanceof FileOwnership && ((FileOwnership) o).hashCode() == hashCode();
		}

		@Override
		public final int hashCode() {
			if (hash == 0)
				hash = HashUtils.javaHash(toString());

			return hash;
		}

		@Override
		public final String toString() {
			return "flags:" + flags + ",owner:" + owner + ",group:" + group;
		}
	}

	/**
	 * Nothing runs when the path is empty or either id is -1. With busybox configs the template
	 * joins the ids with a colon, as in chown -R 1000:1000 "/data/x"; the other configs use a dot.
	 * The path is passed to runChecked so its mount is remounted read-write first.
	 */
	public final boolean chown(String path, int ownerId, int groupId, boolean recursive) {
		if (!TextUtils.isEmpty(path) && ownerId != -1 && groupId != -1) {
			final String cmd = String.format(Locale.US, config.chownFormat, recursive ? "-R " : "", ownerId, groupId,
					escapeQuoted(path));
			return runChecked(cmd, null, null, path, 4000);
		}
		return false;
	}

	/**
	 * The decimal digits of permission are written as the octal mode, so 755 runs chmod 755 on the
	 * quoted path. Negative values and any exception give false.
	 */
	public final boolean chmod(String path, int permission, boolean recursive) {
		try {
			if (permission >= 0) {
				final String cmd = "chmod" + (recursive ? " -R " : " ") + permission + " " + "\"" + escapeQuoted(path)
						+ "\"";
				if (runChecked(cmd, null, null, path, 4000)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Flags are parsed before they are checked. Empty flags pass and become 777 through
	 * parsePermissions. Otherwise only 9 or 10 characters, or three to four octal digits, are
	 * accepted; anything else returns false without running chmod.
	 */
	public final boolean chmodFromString(String path, String flags) {
		int permission = parsePermissions(flags);
		if (!flags.isEmpty() && flags.length() != 9 && flags.length() != 10 && !flags.matches("[0-7]{3,4}")) {
			return false;
		}
		return chmod(path, permission, false);
	}

	/**
	 * Recursive copy of f to newFile, followed by a recursive chmod 755.
	 */
	public final FileInfo setPermissions(FileInfo f, File newFile) {
		int permission = 755;
		return copyAndSetMode(f, newFile, permission);
	}

	/**
	 * Creates the directory and its parents with mode 755, then applies the requested mode and
	 * returns the new path's stat, retried for about three seconds; null when mkdir fails.
	 */
	public final FileInfo createDirectory(File f, int permission) {
		final String cmd = "mkdir -p -m 755 " + "\"" + escapeQuoted(f.getAbsolutePath()) + "\"";
		if (runChecked(cmd, null, null, f.getAbsolutePath(), 4000)) {
			chmod(f.getAbsolutePath(), permission, false);
			return loadFile(f);
		}
		return null;
	}

	/**
	 * The mount is remounted only for restricted deletes; unrestricted ones run rm as it is.
	 */
	public final boolean deleteFile(String path, boolean recursive, boolean isRestricted) {
		final String cmd = "rm" + (recursive ? " -r" : "") + " " + "\"" + escapeQuoted(path) + "\"";
		return runChecked(cmd, null, null, !isRestricted ? null : path, 4000);
	}

	/**
	 * Runs only when forced or the keep-last-modified setting is on, when root was found or the
	 * system is API 26 or newer, and when time is positive; otherwise returns false. The time is
	 * formatted with config.dateFormat and substituted into the tool's touch template.
	 */
	public final boolean setModifiedTime(String path, long time, final boolean force) {

		if ((!force && !AppImpl.settings.getKeepLastModified()) || (!rooted && !AndroidVersion.atLeastSdk26())
				|| time <= 0)
			return false;

		final String cmd = String.format(config.touchCommand, config.dateFormat.format(Long.valueOf(time)),
				escapeQuoted(path));

		return runChecked(cmd, null, null, path, 2000);
	}

	/**
	 * Copies by redirecting cat into the destination, after remounting the destination's mount,
	 * and returns its stat or null.
	 */
	public final FileInfo writeFile(String srcPath, String newFilePath) {
		final File newFile = new File(newFilePath);
		final String cmd = String.format("cat \"%s\" %s \"%s\"", escapeQuoted(srcPath), ">",
				escapeQuoted(newFilePath));

		if (runChecked(cmd, null, null, newFilePath, 4000)) {
			return loadFile(newFile);
		}
		return null;
	}

	/**
	 * For busybox and toybox configs cp gets -f, plus p when the destination lies outside the
	 * known storages, as in cp -fp "src" "/system/x"; plain configs use the cat template with no
	 * options. After a successful copy the file gets mode 644 and, under app data directories, the
	 * owner of its parent.
	 */
	public final FileInfo copyFile(FileInfo srcFile, File newFile) {
		final String newFilePath = newFile.getAbsolutePath();
		final String options = config.type != ShellConfig.TYPE_DEFAULT && config.type != ShellConfig.TYPE_TOOLBOX
				? " -f" + (AppImpl.storages.isOutsideStorages(newFilePath, false) ? "p" : "")
				: "";
		final String cmd = String.format(config.cpCommand, options, escapeQuoted(srcFile.getResolvedPath()),
				escapeQuoted(newFilePath));

		if (runChecked(cmd, null, null, newFilePath, 4000)) {
			final int permission = 644;
			chmod(newFilePath, permission, false);
			remountForAppData(newFile, false);
			if (srcFile.size > 0)
				setModifiedTime(newFile.getPath(), srcFile.size, false);
			return loadFile(newFile);
		}

		return null;
	}

	/**
	 * Recursive variant using -fdR. The copy's own result is not checked: chmod, chown and the
	 * final stat always run, so a null stat is the only failure signal.
	 */
	public final FileInfo copyAndSetMode(FileInfo srcFile, File newFile, int mode) {
		final String newFilePath = newFile.getAbsolutePath();
		final String options = config.type != ShellConfig.TYPE_DEFAULT && config.type != ShellConfig.TYPE_TOOLBOX
				? " -fdR" + (AppImpl.storages.isOutsideStorages(newFilePath, false) ? "p" : "")
				: "";
		final String command = String.format(config.cpCommand, options, escapeQuoted(srcFile.getResolvedPath()),
				escapeQuoted(newFilePath));
		StringBuilder builder = new StringBuilder();
		runChecked(command, builder, null, newFilePath, 4000);

		final int permission = mode;
		chmod(newFilePath, permission, true);
		remountForAppData(newFile, true);
		return loadFile(newFile);
	}

	/**
	 * Under /data/data or /data/user, the new file gets the owner and group of its parent
	 * directory, read with a rooted stat. Returns true when chown was issued, whatever its
	 * outcome, and false outside those trees or when the parent's owner is unknown.
	 */
	public static boolean remountForAppData(File newFile, boolean recursive) {
		if (Storages.isPathInside(newFile.getParent(), "/data/data")
				|| Storages.isPathInside(newFile.getParent(), "/data/user")) {
			final FileInfo parentInfo = getInstance().statFile(newFile.getParentFile(), true, true);
			if (parentInfo != null && parentInfo.shareInfo != null && parentInfo.shareInfo.getOwnerId() != -1) {
				getInstance().chown(newFile.getPath(), parentInfo.shareInfo.getOwnerId(),
						parentInfo.shareInfo.getGroupId(), recursive);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves without -f and without remounting any mount.
	 */
	public final FileInfo moveFileSimple(String srcPath, String newFilePath) {
		return moveFileRaw(srcPath, newFilePath, false, false);
	}

	public final FileInfo moveFile(File srcFile, File newFile, boolean isRestricted) {
		final String oldPath = srcFile.getAbsolutePath();
		final String newPath = newFile.getAbsolutePath();

		return moveFileRaw(oldPath, newPath, true, isRestricted);
	}

	/**
	 * -f is added only for forced moves with a busybox or toybox config. Only restricted moves
	 * remount the destination's mount. On success the result is the destination's stat, retried
	 * for about three seconds.
	 */
	private FileInfo moveFileRaw(String oldPath, String newPath, boolean force, boolean isRestricted) {
		final String options = (force && config.type != ShellConfig.TYPE_DEFAULT
				&& config.type != ShellConfig.TYPE_TOOLBOX) ? " -f" : "";
		final String cmd = "mv" + options + " \"" + escapeQuoted(oldPath) + "\"" + " " + "\"" + escapeQuoted(newPath)
				+ "\"";
		if (runChecked(cmd, null, null, isRestricted ? newPath : null, 4000)) {
			final File newFile = new File(newPath);
			return getFileWithRetry(newFile, isRestricted);
		}
		return null;
	}

	/**
	 * Returns null when something already exists at aliasPath. The link points at symlink and is
	 * named aliasPath; it then gets mode 755 and its stat is returned.
	 */
	public final FileInfo createSymlink(String aliasPath, String symlink) {

		if (new File(aliasPath).exists())
			return null;

		final String cmd = String.format("ln -s \"%s\" \"%s\"", escapeQuoted(symlink), escapeQuoted(aliasPath));
		if (runChecked(cmd, null, null, aliasPath, 4000)) {
			final int permission = 755;
			chmod(aliasPath, permission, false);
			File file = new File(aliasPath);
			return loadFile(file);
		}
		return null;
	}

	public final boolean exists2(File file) {
		return statFile(file, true, true) != null;
	}

	/**
	 * Stats with the restricted flag set, retrying for about three seconds.
	 */
	private FileInfo loadFile(File file) {
		return getFileWithRetry(file, true);
	}

	/**
	 * Lists f and returns the first entry the filter accepts, or null. Restricted paths outside
	 * the app directory use root when the file is not readable and executable, or always once root
	 * is ready. A "no such file" error raises DecodeException. When colored names appear, color is
	 * turned off and stored and the listing is redone; when the only line is f itself with a link
	 * target, the listing is redone on that target. A thread interrupt stops the scan with null.
	 */
	private FileInfo findListedFile(File f, CloudService.ItemFilter itemFilter, boolean includeSymlinkInfo,
			boolean isRestricted) throws DecodeException {
		final StringBuilder out = new StringBuilder();
		final StringBuilder err = new StringBuilder();
		boolean needsRoot;

		if (isRestricted && !isInAppDir(f.getPath())) {
			needsRoot = !canAccess(f);
			if (!needsRoot) {
				f.getPath();
				if (isRootReady())
					needsRoot = true;
			}
		} else {
			needsRoot = false;
		}

		// The color option follows the quoted path; only the escaped path is substituted into the
		// template.
		final String cmd = String.format(config.lsCommand + " " + colorOption, escapeQuoted(f.getAbsolutePath()));
		runChecked(cmd, out, err, needsRoot ? f.getAbsolutePath() : null, 4000);
		if (!TextUtils.isEmpty(err) && err.toString().toLowerCase().contains("no such file")) {
			throw new DecodeException();
		}

		final String output = out.toString();
		if (output.length() > 0) {
			final Thread thread = Thread.currentThread();
			final String[] list = PathUtils.splitByPattern(output, "\n");
			for (String line : list) {
				if (thread.isInterrupted()) {
					return null;
				}
				final FileInfo info = parseLine(line, f.getAbsolutePath(), includeSymlinkInfo);
				if (info != null) {
					// Color escape codes around a name mark colored output; after color is
					// switched off, the same f is listed again.
					if (info.getName().endsWith("[0m") && info.getName().startsWith("[1;")) {
						// colored output, switch colors off and list again
						colorOption = "--color=never";
						AppImpl.settings.putString("bashcoloroption", colorOption);
					} else if (info.aliasPath != null && info.aliasPath.length() > 0 && list.length == 1
							&& info.getName().equals(f.getName())) {
						f = new File(info.aliasPath);
					} else if (itemFilter.acceptItem(info)) {
						return info;
					} else {
						continue;
					}

					// Reached only after one of the two redo cases; lookupFile always lists as
					// restricted.
					return lookupFile(f, itemFilter, includeSymlinkInfo);
				}
			}
		}

		return null;
	}

	public final FileInfo lookupFile(File f, CloudService.ItemFilter itemFilter, boolean includeSymlinkInfo)
			throws DecodeException {
		return findListedFile(f, itemFilter, includeSymlinkInfo, true);
	}

	/**
	 * Returns false when root is off or su was not found, and true at once while a granted su
	 * session is open. Otherwise the plain shell is replaced by su -c /system/bin/sh and the
	 * wrapped id command is sent; the session counts as granted only when the reply contains
	 * uid=0. Any failure or exception restarts the plain shell in the finally block, so later
	 * commands still have a process.
	 */
	public final synchronized boolean requestRoot() {
		if (!AppImpl.settings.getAllowRoot() || !rooted) {
			return false;
		} else if (suSession != null && suSession.get()) {
			return true;
		}

		suSession = new AtomicBoolean(false);

		try {
			String mode = "-c";
			if (startProcess("su", mode, "/system/bin/sh")) {
				final String testCmd = "id";
				// Same wrapper as runWithShell, built by hand because the reply is read directly
				// instead of through runCommand; the plain config's empty binaryPath leaves just
				// id.
				final String command = String.format("if ( ! %s %s ) then echo oops; fi; echo -n \"$ \"\n",
						defaultConfig.binaryPath, testCmd);
				outputStream.write(CommonUtils.toBytes(command, charset));
				AppUtils.sleep(300);

				try {
					outputStream.flush();
				} catch (Throwable e) {
					rooted = false;
					throw e;
				}
				StringBuilder output = new StringBuilder();

				AppUtils.sleep(300);
				// Polls every 300 ms until stdout has data. If stderr has output first, its text
				// is logged and polling stops after one more second, even without stdout.
				while (inputStream.available() <= 0) {
					if (errorStream.available() > 0) {
						final String readed = readOutput(errorStream, 0);
						if (!"".equals(readed)) {
							DebugLog.logErrorTag("RootHelper", "SU error " + readed);
						}
					} else {
						AppUtils.sleep(300);
						continue;
					}
					AppUtils.sleep(1000);
					break;
				}
				// Reads until a chunk ends with the marker; only whether the collected text
				// contains uid=0 matters.
				if (inputStream.available() > 0) {
					do {
						final String readed = readAvailable(1024, inputStream);
						output.append(readed);
						if (readed.endsWith("$ ")) {
							break;
						}
					} while (true);

					if (output.toString().contains("uid=0")) {
						DebugLog.logErrorTag("RootHelper", "SU permission granted.");
						suSession.set(true);
						return true;
					}
				}
			} else {
				DebugLog.logErrorTag("RootHelper", "Create process failed!");
			}
			suSession = null;
		} catch (Throwable th) {
			DebugLog.logErrorFormat("RootHelper", "SU", PathUtils.describeError(th));
			suSession = null;
			return false;
		} finally {
			// After a failed or aborted attempt the plain shell is restarted, because startProcess
			// above already replaced it.
			if (suSession == null || !suSession.get()) {
				DebugLog.logErrorTag("RootHelper", "Destroy process!");
				startProcess("/system/bin/sh");
			}
		}
		return false;
	}

	/**
	 * Prefixes the command with config.binaryPath and wraps it, so a custom busybox listing
	 * becomes: if ( ! <path>/busybox ls -lAnH "/sdcard" ) then echo oops; fi; echo -n "$ ". With
	 * the plain config the prefix is empty. Exceptions turn into false, and the message, minus any
	 * IOException class prefix, is appended to output.
	 */
	public final synchronized boolean runWithShell(String command, final StringBuilder output,
			final StringBuilder error, int timeOut, ShellConfig config) {
		try {
			DebugLog.logInfoTag("RootHelper", command);
			command = String.format("if ( ! %s %s ) then echo oops; fi; echo -n \"$ \"\n", config.binaryPath, command);
			return runCommand(command, output, error, timeOut);
		} catch (Exception e) {
			String msg = e.toString().replace("java.io.IOException: ", "");
			if (output != null) {
				output.append(msg);
			}
			DebugLog.logErrorTag("RootHelper", "Failed >> " + msg);
		}
		return false;
	}

	/**
	 * When a path is given and root can be obtained, the path's mount is remounted read-write
	 * first. The last argument is the read timeout in milliseconds, and negative values are
	 * replaced by 4000. The command always runs with the active config.
	 */
	public final synchronized boolean runChecked(String command, StringBuilder output, StringBuilder error,
			String path, int operationStartTime) {
		if (!TextUtils.isEmpty(path)) {
			remountPathIfRooted(path);
		}

		if (operationStartTime < 0)
			operationStartTime = 4000;

		return runWithShell(command, output, error, operationStartTime, config);
	}

	/**
	 * requestRoot may start the su shell on the first call; without root no remount is tried.
	 */
	final synchronized void remountPathIfRooted(String path) {
		if (requestRoot()) {
			remountPath(path);
		}
	}

	/**
	 * Takes a first stat after 50 ms, then up to ten more 300 ms apart, about 3 s in all, for
	 * files a just-finished command has not yet made visible. Returns null when every try fails.
	 */
	private FileInfo getFileWithRetry(File file, boolean symbolicLink) {
		final long start = System.currentTimeMillis();
		AppUtils.sleep(50);
		final FileInfo info = statFile(file, true, symbolicLink);
		if (info != null)
			return info;
		final int RETRY = 10;
		for (int i = 0; i < RETRY; i++) {
			AppUtils.sleep(300);
			final FileInfo tryInfo = statFile(file, true, symbolicLink);
			if (tryInfo != null) {
				return tryInfo;
			}
			DebugLog.logWtfTag("RootHelper",
					"File not exists! Time: " + (System.currentTimeMillis() - start) + "ms. Try again!");
		}
		DebugLog.logWtfTag("RootHelper", "Get file with delay >> NULL");
		return null;
	}

	/**
	 * "0" remounts every known mount read-write, and "/" takes the last entry of the mount list.
	 * Any other path takes the entry with the longest canonical path containing it: if both "/"
	 * and "/system" contain /system/app/x, "/system" wins with 7 characters against 1. With no
	 * match, null is passed on and remountMount rejects it.
	 */
	private synchronized boolean remountPath(String req) {
		if ("0".equals(req)) {
			for (Storages.MountEntry entry : AppImpl.storages.mountEntries) {
				remountMount(entry, true);
			}
			return true;
		}

		// get longest matching path
		Storages storages = AppImpl.storages;
		Storages.MountEntry e;
		if (req.equals("/")) {
			e = storages.mountEntries.get(storages.mountEntries.size() - 1);
		} else {
			int pathIndex = -1;
			int len = 0;
			for (int i = 0; i < storages.mountEntries.size(); i++) {
				String p = storages.mountEntries.get(i).canonicalPath;
				if (Storages.isPathInside(req, p)) {
					if (p.length() > len) {
						len = p.length();
						pathIndex = i;
					}
				}
			}
			e = pathIndex >= 0 ? storages.mountEntries.get(pathIndex) : null;
		}

		return remountMount(e, true);
	}

	/**
	 * Skips null and fuse mounts, mounts already in the requested state, and writable mounts that
	 * are not restricted. Each of up to two rounds, 150 ms apart, tries mount -o ...,remount with
	 * the device and path through the plain config, then through the active tool, then a form
	 * without the device. Success updates mountedList and, when the canonical path is in the
	 * storages list, sets e's read-write flag to mode.
	 */
	public final synchronized boolean remountMount(Storages.MountEntry e, boolean mode) {
		if (e == null || "fuse".equals(e.fsType))
			return false;
		if (e.readWrite == mode || (e.readWrite && !e.restricted))
			return false;

		final int RETRY = 1;
		for (int r = 0; r <= RETRY; r++) {
			String mount = String.format("mount -o %s,remount %s %s\n", mode ? "rw" : "ro", e.device, e.mountPath);
			boolean success = runWithShell(mount, null, null, 4000, defaultConfig);
			if (!success) {
				DebugLog.logWarnFormat("RootHelper", defaultConfig.getName(), "CMD failed > " + mount);
				success = runWithShell(mount, null, null, 4000, config);
			}
			if (!success) {
				DebugLog.logWarnFormat("RootHelper", config.getName(), "CMD failed > " + mount);
				// retry without the device
				mount = String.format("mount -o %s,remount,%s %s\n", mode ? "rw" : "ro", mode ? "rw" : "ro",
						e.mountPath);
				success = runWithShell(mount, null, null, 4000, config);
			}
			if (success) {
				if (mode) {
					mountedList.add(e);
				} else {
					mountedList.remove(e);
				}
				for (Storages.MountEntry m : AppImpl.storages.mountEntries) {
					if (m.canonicalPath.equals(e.canonicalPath)) {
						e.setReadWrite(mode);
						break;
					}
				}
				DebugLog.logWarnFormat("RootHelper", config.getName(), "Remounted > " + mount);
				return true;
			} else {
				DebugLog.logWarnFormat("RootHelper", config.getName(), "CMD failed > " + mount);
				AppUtils.sleep(150);
				DebugLog.logWarnTag("RootHelper", "Trying again...");
			}
		}
		return false;
	}

	/**
	 * With a busybox or toybox config, ls -ld on the path itself gives one line, which is parsed
	 * against the parent directory. Other configs list the parent and pick the entry whose path
	 * equals this one; "/" is built from the File directly. getParent decides whether owner, flags
	 * and link target go into the result, and any exception, including a missing file, gives null.
	 */
	public final FileInfo statFile(File file, boolean getParent, boolean isRestricted) {
		try {
			if (config.type != ShellConfig.TYPE_DEFAULT && config.type != ShellConfig.TYPE_TOOLBOX) {
				final StringBuilder out = new StringBuilder();
				final StringBuilder err = new StringBuilder();
				boolean needsRoot;
				if (isRestricted && !isInAppDir(file.getPath())) {
					needsRoot = !canAccess(file);
					if (!needsRoot) {
						file.getPath();
						if (isRootReady())
							needsRoot = true;
					}
				} else {
					needsRoot = false;
				}
				final String cmd = "ls -ld \"" + escapeQuoted(file.getAbsolutePath()) + "\"";
				runChecked(cmd, out, err, needsRoot ? file.getAbsolutePath() : null, 4000);
				return parseLine(out.toString(), file.getParent(), getParent);
			}

			if ("/".equals(file.getPath()))
				return FileSystemProvider.toFileInfo(file);

			final String path = file.getPath();
			return findListedFile(file.getParentFile(), new CloudService.ItemFilter() {
				@Override
				public final boolean acceptItem(FileInfo item) {
					return item.path.length() == path.length() && item.path.equals(path);
				}

			}, getParent, isRestricted);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Turns one ls line into a FileInfo under folderPath, or null. Empty lines, "oops", lines
	 * ending in "." (which covers the "." and ".." entries) and the "total" header are skipped.
	 */
	private FileInfo parseLine(String output, final String folderPath, boolean getParent) {
		if (TextUtils.isEmpty(output) || "oops".equals(output)) {
			return null;
		}

		if (output.charAt(output.length() - 1) == '.' || output.endsWith("..")) {
			return null;
		}

		final char startsWith = output.charAt(0);
		if (startsWith == 't' && output.charAt(1) == 'o') {
			// total
			return null;
		}

		// Device entries print "major, minor" in the size column; joining them, so that "8,   1"
		// becomes "8,1", keeps the column count the splitters expect.
		if (startsWith == 'c' || startsWith == 'b') {
			// unescape space in dev. maj, min.
			output = output.replaceFirst(",\\s+", ",");
		}

		ParsedLine p = null;
		try {
			p = new ParsedLine();
			final Thread thread = Thread.currentThread();
			boolean success = true;
			if (config.type == ShellConfig.TYPE_BUSYBOX || config.type == ShellConfig.TYPE_SYSTEM_BUSYBOX) {
				// At most nine fields, so the name keeps its spaces: flags, links, owner, group,
				// size, month, day, time or year, and name.
				final String arr[] = AppUtils.splitByPattern(output, nonSpacePattern, 9);
				if (arr.length == 9) {
					// permissions,linksCount,owner,group,sizeInBytes,month,date,timeOrYear,name
					int month = 0, year = -1, date = 0;
					String time = null;
					for (int index = 0; index < arr.length; index++) {
						final String line = arr[index];

						if (thread.isInterrupted()) {
							success = false;
							break;
						}

						switch (index) {
						case 0:
							p.flags = line;
							break;

						case 2:
							p.owner = line;
							break;

						case 3:
							p.group = line;
							break;

						case 4: // size
							if (startsWith != 'c' && startsWith != 'b') {
								if (TextUtils.isDigitsOnly(line))
									p.size = Long.parseLong(line);
							}
							break;

						case 5: // month
							// Each month name sits at a multiple of four, so "Mar" at index 8
							// gives 2. An unknown name gives -1, and -1 / 4 truncates to 0,
							// January.
							month = "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec".indexOf(line) / 4;
							break;

						case 6: // date
							if (TextUtils.isDigitsOnly(line))
								date = Integer.parseInt(line);
							break;

						case 7: // time or year
							// Five characters are read as HH:mm, and four digits as a year, which
							// ls shows in place of the time for older files.
							if (line.length() == 5)
								time = line;
							else if (line.length() == 4 && TextUtils.isDigitsOnly(line))
								year = Integer.parseInt(line);
							break;

						case 8:
							p.name = line;
							break;

						default:
							break;
						}
					}

					if (success) {
						p.modified = toMillis(year, month, date, time);
					}
				} else {
					success = false;
				}
			} else if (config.type == ShellConfig.TYPE_TOYBOX || config.type == ShellConfig.TYPE_SYSTEM_TOYBOX) {
				// Toybox prints the date and the time in separate columns, so there are eight
				// fields; columns 5 and 6 are joined with a space and parsed with dateFormatLong
				// as yyyy-MM-dd HH:mm.
				final String arr[] = AppUtils.splitByPattern(output, nonSpacePattern, 8);
				if (arr.length == 8) {
					// permissions,linksCount,owner,group,sizeInBytes,date,time,name
					String time = "";
					for (int i = 0; i < arr.length; i++) {
						String line = arr[i];
						if (thread.isInterrupted()) {
							success = false;
							break;
						}
						switch (i) {
						case 0:
							p.flags = line;
							break;

						case 2:
							p.owner = line;
							break;

						case 3:
							p.group = line;
							break;

						case 4: // size
							if (startsWith != 'c' && startsWith != 'b') {
								if (TextUtils.isDigitsOnly(line))
									p.size = Long.parseLong(line);
							}
							break;

						case 7:
							p.name = line;
							break;

						case 5:
							time = line;
							break;

						case 6:
							time += " " + line;
							// A date that fails to parse ends the whole line in the catch below.
							p.modified = ShellConfig.dateFormatLong.parse(time).getTime();
							break;

						default:
							break;
						}
					}
				} else {
					success = false;
				}
			} else {
				// Toolbox and plain shells split on single spaces with no cap, and
				// parseEntryFields works out the layout.
				final List<String> arr = AppUtils.splitString(output, ' ', 0, 0);
				if (arr.size() >= 6) {
					// ls -a -l
					p = parseEntryFields(arr, p, thread, startsWith);
				} else {
					success = false;
				}
			}

			// An interrupt or a wrong column count drops the line.
			if (!success) {
				p = null;
			}

			if (p != null) {
				int symPos = -1;

				if (startsWith == 'l') {
					// For links the name column reads "name -> target": the target is taken after
					// the last arrow and the name before the first.
					symPos = p.name.lastIndexOf("->");
				}

				if (symPos >= 0) {
					final String fName = p.name;

					p.linkTarget = fName.substring(symPos + 2).trim();
					p.name = fName.substring(0, fName.indexOf("->"));
				}

				p.name = p.name.trim();
				// Keeps only the last path segment, since ls -ld prints the full path it was
				// given.
				int pos = p.name.lastIndexOf('/');
				if (pos >= 0) {
					p.name = p.name.substring(pos + 1);
				}

				if (startsWith == 'd') {
					// dir
					p.isDirectory = true;
				} else if (startsWith == 'l') {
					// Relative targets are resolved against the listed folder. A readable target
					// decides isDirectory directly; otherwise it is statted with root, and a
					// failed stat or a remote result leaves the entry marked as a directory.
					if (!TextUtils.isEmpty(p.linkTarget)) {
						// symlink absolute or relative path to resolved file
						p.linkTarget = resolvePath(folderPath, p.linkTarget);
						File symlinkFile = new File(p.linkTarget);
						if (symlinkFile.exists() && symlinkFile.canRead()) {
							p.isDirectory = symlinkFile.isDirectory();
						} else {
							// try again with root
							FileInfo symlinkedFile = statFile(symlinkFile, getParent, true);
							p.isDirectory = symlinkedFile == null || symlinkedFile.remote;
						}
					}
				}
			}
		} catch (Throwable th) {
			// Any parse error, such as a bad number or date, drops the line.
			DebugLog.logErrorFormat("RootHelper", "EXTRACT_DATA", PathUtils.describeError(th));
			p = null;
		}
		if (p != null) {
			// A null folderPath joins under "/". Owner, flags and link target are copied only when
			// getParent is set. setSize first gets the parsed time and is then given
			// File.lastModified when that is positive; extraSize takes the byte size unless the
			// entry is remote.
			final FileInfo file = FileInfo.createInfo(ArchiveResolver.localFs,
					AppUtils.joinPath(folderPath == null ? "/" : folderPath, p.name), p.isDirectory);
			if (getParent) {
				file.setShareInfo(p.flags, p.owner, p.group);
				file.aliasPath = p.linkTarget;
			}
			file.setSize(p.modified);
			file.extraSize = file.remote ? 0 : p.size;
			File f = new File(file.path);
			file.setPermissions(file.readable, f.canWrite());
			long lastModified = f.lastModified();
			if (lastModified > 0) {
				file.setSize(lastModified);
			}
			return file;
		} else {
			DebugLog.logErrorTag("RootHelper", "Line not matched: " + output);
			return null;
		}
	}

	/**
	 * Runs the tool with no arguments and reads the version from its banner: the digits after the
	 * first "v" up to the first ".", then up to the next ".". "BusyBox v1.27.2" gives 1 and 27,
	 * which is accepted because 1.20 is the minimum; a major of 2 or more passes at once. Any
	 * parse failure returns false.
	 */
	private boolean checkBusybox(ShellConfig bb) {
		final StringBuilder out = new StringBuilder();
		final StringBuilder err = new StringBuilder();
		runWithShell("", out, err, 1500, bb);
		final String busybox = out.toString();
		final String type = bb.type == ShellConfig.TYPE_SYSTEM_BUSYBOX ? "system" : "custom";
		int index2 = busybox.indexOf('\n');
		// Logs only the first line, cut with an ellipsis when it is longer than ten characters.
		DebugLog.logDebugTag(
				"RootHelper",
				"System Busybox result: " + (index2 > 10 ? busybox.substring(0, index2) + "\u2026" : busybox)
						+ (err.length() > 0 ? (", error:" + err) : ""));

		try {
			int index = busybox.indexOf('v');
			int major = Integer.parseInt(busybox.substring(index + 1, index = busybox.indexOf('.')));
			if (major >= 2) {
				DebugLog.logInfo("Using " + type + " busybox v" + major + ".x");
				return true;
			}
			int minor = Integer.parseInt(busybox.substring(index + 1, index = busybox.indexOf('.', index + 1)));
			if (minor >= 20) {
				DebugLog.logInfo("Using " + type + " busybox v" + major + "." + minor + ".x");
				return true;
			} else {
				DebugLog.logInfo("############################\n" + "Please update busybox to v1.20+. " + "Current: v"
						+ major + "." + minor + ".x\n" + "############################");
			}
		} catch (Exception exp) {
		}

		return false;
	}

	/**
	 * Accepts the tool when --version runs without the wrapper printing "oops"; a timeout also
	 * counts as success, because runCommand treats an empty reply that way.
	 */
	private boolean checkToybox(ShellConfig tb) {
		StringBuilder out = new StringBuilder();
		final boolean success = runWithShell("--version", out, new StringBuilder(), 1500, tb);
		final String result = out.toString();
		if (success) {
			DebugLog.logInfo("Using " + (tb.type == ShellConfig.TYPE_SYSTEM_TOYBOX ? "system" : "custom")
					+ " toybox >> " + result);
			return true;
		}
		return false;
	}

	/**
	 * Builds a time in the system locale's calendar. A missing year means ls printed a time
	 * instead, so the current year is used unless the month lies after the current one, in which
	 * case it is the previous year: month index 10 seen during month index 2 gives last year. time
	 * must be HH:mm, and seconds are set to 0.
	 */
	private static long toMillis(int year, int month, int date, String time) {
		Calendar systemTime = Calendar.getInstance(ResourceHelper.systemLocale);
		final int systemYear = systemTime.get(Calendar.YEAR);
		if (year < 0) {
			year = month > systemTime.get(Calendar.MONTH) ? systemYear - 1 : systemYear;
		}
		int hour = 0;
		int minute = 0;

		if (time != null) {
			hour = Integer.valueOf(time.substring(0, 2));
			minute = Integer.valueOf(time.substring(3, 5));
		}
		// the system is 24 hours
		systemTime.set(year, month, date, hour, minute, 0);
		return systemTime.getTimeInMillis();
	}

	/**
	 * Handles toolbox-style lines split on single spaces. If neither column 4 nor column 5 holds a
	 * colon, the layout uses month names as in busybox; otherwise an ISO date and a time follow
	 * the owner, the group and, for entries other than directories, links, pipes and sockets, the
	 * size. Leftover tokens are appended to the name with a trailing space, which parseLine trims
	 * later; an interrupt returns null.
	 */
	private static ParsedLine parseEntryFields(List<String> arr, ParsedLine p, final Thread thread, char startsWith) {
		int month = 0;
		int year = -1;
		int date = 0;
		String timeCode = null;
		// dates either use month names or an ISO date next to a time
		final boolean monthNames = !arr.get(4).contains(":") && !arr.get(5).contains(":");
		for (int i = 0; i < arr.size(); i++) {
			String line = arr.get(i);
			if (thread.isInterrupted()) {
				return null;
			}

			if (!monthNames) {
				if (startsWith != 'd' && startsWith != 'l' && startsWith != 'p' && startsWith != 's') {
					switch (i) {
					case 0:
						p.flags = line;
						break;

					case 1:
						p.owner = line;
						break;

					case 2:
						p.group = line;
						break;

					case 3: // size
						if (startsWith != 'c' && startsWith != 'b') {
							if (TextUtils.isDigitsOnly(line))
								p.size = Long.parseLong(line);
						}
						break;

					case 4: // date
						// The date text must be yyyy-MM-dd: the year comes from characters 0 to 3,
						// the month from 5 and 6 made zero-based, and the day from 8 on.
						year = Integer.valueOf(line.substring(0, 4));
						month = Integer.valueOf(line.substring(5, 7)) - 1;
						date = Integer.valueOf(line.substring(8));
						break;

					case 5: // time
						timeCode = line;
						break;

					default:
						p.name += line + " ";
						break;
					}
				} else {
					// no size column
					switch (i) {
					case 0:
						p.flags = line;
						break;

					case 1:
						p.owner = line;
						break;

					case 2:
						p.group = line;
						break;

					case 3: // date
						year = Integer.valueOf(line.substring(0, 4));
						month = Integer.valueOf(line.substring(5, 7)) - 1;
						date = Integer.valueOf(line.substring(8));
						break;

					case 4: // time
						timeCode = line;
						break;

					default:
						p.name += line + " ";
						break;
					}
				}
			} else {
				switch (i) {
				case 0:
					p.flags = line;
					break;

				// Column 1 is the link count and is ignored.
				case 1:
					break;

				case 2:
					p.owner = line;
					break;

				case 3:
					p.group = line;
					break;

				case 4: // size
					if (startsWith != 'c' && startsWith != 'b') {
						if (TextUtils.isDigitsOnly(line))
							p.size = Long.parseLong(line);
					}
					break;

				case 5: // month
					month = "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec".indexOf(line) / 4;
					break;

				case 6: // date
					if (TextUtils.isDigitsOnly(line))
						date = Integer.parseInt(line);
					break;

				case 7: // time or year
					if (line.length() == 5)
						timeCode = line;
					else if (line.length() == 4 && TextUtils.isDigitsOnly(line))
						year = Integer.parseInt(line);
					break;

				default:
					p.name += line + " ";
					break;
				}
			}

		}
		p.modified = toMillis(year, month, date, timeCode);
		return p;
	}

	/**
	 * Runs sha1sum through runChecked with a 20 s timeout, remounting the path's mount first. A
	 * reply made of 40 hex digits, a space or "*", and the name yields just the digits; otherwise
	 * the raw reply, which may be error text, is returned. An interrupt gives "".
	 */
	public final String getSha1(String aliasPath) {
		final StringBuilder out = new StringBuilder(), err = new StringBuilder();
		try {
			runChecked("sha1sum \"" + escapeQuoted(aliasPath) + "\"", out, err, aliasPath, 20000);

			if (Thread.currentThread().isInterrupted())
				return "";

			if (sha1Pattern == null)
				sha1Pattern = Pattern.compile("([0-9a-f]{40}) [ \\*](.+)");

			final Matcher matcher = sha1Pattern.matcher(out.toString());
			if (matcher.matches()) {
				return matcher.group(1);
			}
		} catch (Throwable th) {
			DebugLog.logErrorFormat("RootHelper", "SHA1", PathUtils.describeError(th));
		}

		return out.toString();
	}

	/**
	 * Same flow as getSha1, matching 64 hex digits.
	 */
	public final String getSha256(String aliasPath) {
		final StringBuilder out = new StringBuilder(), err = new StringBuilder();
		try {
			runChecked("sha256sum \"" + escapeQuoted(aliasPath) + "\"", out, err, aliasPath, 20000);

			if (Thread.currentThread().isInterrupted())
				return "";

			if (sha256Pattern == null)
				sha256Pattern = Pattern.compile("([0-9a-f]{64}) [ \\*](.+)");

			final Matcher matcher = sha256Pattern.matcher(out.toString());
			if (matcher.matches()) {
				return matcher.group(1);
			}
		} catch (Throwable th) {
			DebugLog.logErrorFormat("RootHelper", "SHA256", PathUtils.describeError(th));
		}

		return out.toString();
	}

	/**
	 * Same flow, matching 32 hex digits; errors are swallowed without logging.
	 */
	public final String getMd5(String aliasPath) {
		final StringBuilder out = new StringBuilder(), err = new StringBuilder();
		try {
			runChecked("md5sum \"" + escapeQuoted(aliasPath) + "\"", out, err, aliasPath, 20000);

			if (Thread.currentThread().isInterrupted())
				return "";

			if (md5Pattern == null)
				md5Pattern = Pattern.compile("([0-9a-f]{32}) [ \\*](.+)");

			final Matcher matcher = md5Pattern.matcher(out.toString());
			if (matcher.matches()) {
				return matcher.group(1);
			}
		} catch (Throwable th) {
		}

		return out.toString();
	}

	/**
	 * Same flow, matching 96 hex digits.
	 */
	public final String getSha384(String aliasPath) {
		final StringBuilder out = new StringBuilder(), err = new StringBuilder();
		try {
			runChecked("sha384sum \"" + escapeQuoted(aliasPath) + "\"", out, err, aliasPath, 20000);
			if (Thread.currentThread().isInterrupted())
				return "";

			if (sha384Pattern == null)
				sha384Pattern = Pattern.compile("([0-9a-f]{96}) [ \\*](.+)");

			final Matcher matcher = sha384Pattern.matcher(out.toString());
			if (matcher.matches()) {
				return matcher.group(1);
			}
		} catch (Throwable th) {
			DebugLog.logErrorFormat("RootHelper", "SHA384", PathUtils.describeError(th));
		}

		return out.toString();
	}

	/**
	 * Same flow, matching 128 hex digits.
	 */
	public final String getSha512(String aliasPath) {
		final StringBuilder out = new StringBuilder(), err = new StringBuilder();
		try {
			runChecked("sha512sum \"" + escapeQuoted(aliasPath) + "\"", out, err, aliasPath, 20000);

			if (Thread.currentThread().isInterrupted())
				return "";

			if (sha512Pattern == null)
				sha512Pattern = Pattern.compile("([0-9a-f]{128}) [ \\*](.+)");

			final Matcher matcher = sha512Pattern.matcher(out.toString());
			if (matcher.matches()) {
				return matcher.group(1);
			}
		} catch (Throwable th) {
			DebugLog.logErrorFormat("RootHelper", "SHA512", PathUtils.describeError(th));
		}

		return out.toString();
	}

	/**
	 * Scratch record for one ls line; name and linkTarget start empty, so appending tokens and the
	 * empty test on the target work without null checks.
	 */
	final class ParsedLine {
		boolean isDirectory;
		long size;
		long modified;
		String flags;
		String owner;
		String group;
		String linkTarget = "";
		String name = "";
	}

	/**
	 * Orders applications by ascending uid.
	 */
	final class UidComparator implements Comparator<ApplicationInfo> {
		@Override
		public final int compare(ApplicationInfo info1, ApplicationInfo info2) {
			return Integer.compare(info1.uid, info2.uid);
		}
	}

	/**
	 * Built once and cached: first a fixed table of system ids and names, paired by index so both
	 * arrays must keep the same length and order, then every installed application with a uid of
	 * 10000 or more, in uid order. The map keeps insertion order; apps that share a uid replace
	 * the earlier entry's value but keep its position.
	 */
	public final LinkedHashMap<Integer, ListItem> getUserMap() {
		if (userCache == null) {
			final LinkedHashMap<Integer, ListItem> users = new LinkedHashMap<Integer, ListItem>();
			final Integer[] ids = new Integer[] { 0, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
					1011, 1012, 1013, 1014, 1028, 1015, 1016, 1017, 1023, 2000, 2001, 2002, 3001, 3002, 3003, 3004,
					3005, 3006, 3009, 9997, 9998, 9999 };

			final String[] names = new String[] { "root", "system", "radio", "bluetooth", "graphics", "input", "audio",
					"camera", "log", "compass", "mount", "wifi", "adb", "install", "media", "dhcp", "sdcard_r",
					"sdcard_rw", "vpn", "sun2/keystore", "media_rw", "shell", "cache", "diag", "net_bt_admin", "net_bt",
					"inet", "net_raw", "net_admin", "net_bw_stats", "qcom_diag", "everybody", "misc", "nobody" };

			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				users.put(id, new ListItem(id, null, names[i], id + ""));
			}

			final List<ApplicationInfo> list = AppImpl.packageManager().getInstalledApplications(8321);

			Collections.sort(list, new UidComparator());

			for (ApplicationInfo info : list) {
				// application uids start at 10000
				if (info.uid >= 10000) {
					users.put(info.uid, new ListItem(info.uid, null, null, "" + info.uid, new Object[] { info }));
				}
			}

			userCache = users;
		}
		return userCache;
	}

	/**
	 * Accepts "drwxr-xr-x" (the type letter is dropped), "rwxr-xr-x", or three to four octal
	 * digits, and returns a mode whose decimal digits read as octal: both flag forms give 755, and
	 * "0644" gives 644. Empty text counts as rwxrwxrwx, which is 777; anything else is logged and
	 * gives 0.
	 */
	public static int parsePermissions(String perms) {
		if (perms.length() == 10) {
			perms = perms.substring(1);
		}
		perms = !TextUtils.isEmpty(perms) ? perms : "rwxrwxrwx";

		final int permission;
		if (perms.length() == 9) {
			permission = rwxToMode(perms);
		} else if (perms.matches("[0-7]{3,4}")) {
			permission = Integer.parseInt(perms);
		} else {
			DebugLog.logErrorTag("RootHelper", "Wrong flags: " + perms);
			permission = 0;
		}
		return permission;
	}

	/**
	 * Converts "rwxr-xr-x" style flags to a mode whose decimal digits read like
	 * the octal mode (e.g. 755 or 4755).
	 */
	private static int rwxToMode(String perms) {
		// Each slot other than "-" adds its digit value. "S" and "T" mean the special bit without
		// execute, so they add no execute digit. "rwsr-xr-t" gives 755 plus 4000 plus 1000, which
		// is 5755.
		final char[] chars = perms.toCharArray();
		int mode = 0;
		if (chars[0] != '-')
			mode = 400;
		if (chars[1] != '-')
			mode += 200;
		if (chars[2] != '-' && chars[2] != 'S')
			mode += 100;
		if (chars[3] != '-')
			mode += 40;
		if (chars[4] != '-')
			mode += 20;
		if (chars[5] != '-' && chars[5] != 'S')
			mode += 10;
		if (chars[6] != '-')
			mode += 4;
		if (chars[7] != '-')
			mode += 2;
		if (chars[8] != '-' && chars[8] != 'T')
			mode++;
		if (chars[2] == 's' || chars[2] == 'S')
			mode += 4000;
		if (chars[5] == 's' || chars[5] == 'S')
			mode += 2000;
		return chars[8] == 't' || chars[8] == 'T' ? mode + 1000 : mode;
	}

	public static String toPermString(int mode) {
		/*
		 * The decimal digits of mode read like an octal mode: the leftmost of
		 * four digits holds the setuid, setgid and sticky bits, the others the
		 * permissions of the owner, the group and everyone else.
		 */
		char[] perm = "---------".toCharArray();

		// Peels off each digit weight from the top, so 4755 sets s and leaves 755, giving
		// "rwsr-xr-x".
		boolean s = mode >= 4000;// set uid
		mode -= s ? 4000 : 0;
		boolean g = mode >= 2000;// set gid
		mode -= g ? 2000 : 0;
		boolean t = mode >= 1000;// sticky bit
		mode -= t ? 1000 : 0;

		// owner
		boolean r1 = mode >= 400;
		mode -= r1 ? 400 : 0;
		boolean w1 = mode >= 200;
		mode -= w1 ? 200 : 0;
		boolean x1 = mode >= 100;
		mode -= x1 ? 100 : 0;

		// group
		boolean r2 = mode >= 40;
		mode -= r2 ? 40 : 0;
		boolean w2 = mode >= 20;
		mode -= w2 ? 20 : 0;
		boolean x2 = mode >= 10;
		mode -= x2 ? 10 : 0;

		// other
		boolean r3 = mode >= 4;
		mode -= r3 ? 4 : 0;
		boolean w3 = mode >= 2;
		mode -= w3 ? 2 : 0;
		boolean x3 = mode > 0;

		// owner
		if (r1)
			perm[0] = 'r';
		if (w1)
			perm[1] = 'w';
		// Upper-case S and T show a special bit without execute.
		if (s)
			perm[2] = x1 ? 's' : 'S';
		else
			perm[2] = x1 ? 'x' : perm[2];

		// group
		if (r2)
			perm[3] = 'r';
		if (w2)
			perm[4] = 'w';
		if (g)
			perm[5] = x2 ? 's' : 'S';
		else
			perm[5] = x2 ? 'x' : perm[5];

		// other
		if (r3)
			perm[6] = 'r';
		if (w3)
			perm[7] = 'w';
		if (t)
			perm[8] = x3 ? 't' : 'T';
		else
			perm[8] = x3 ? 'x' : perm[8];

		String ss = String.valueOf(perm);

		return ss;
	}

	/**
	 * Tool profile: the binary that prefixes commands and the templates used for ls, cp, touch and
	 * chown. Types 1 and 2 look in the app's own tool directories, types 3 and 4 rely on the shell
	 * finding the tool on its path, and types 0 and 5 use cat for copies and touch -m for times.
	 */
	public static final class ShellConfig {
		static final int TYPE_DEFAULT = 0;
		static final int TYPE_BUSYBOX = 1;
		static final int TYPE_TOYBOX = 2;
		static final int TYPE_SYSTEM_BUSYBOX = 3;
		static final int TYPE_SYSTEM_TOYBOX = 4;
		static final int TYPE_TOOLBOX = 5;
		/**
		 * Parses the toybox date and time columns in parseLine; shared by all instances.
		 */
		public static final SimpleDateFormat dateFormatLong = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				ResourceHelper.systemLocale);

		public final String chownUserFormat = "chown %s%d \"%s\"";
		public final String chgrpFormat = "chgrp %s%d \"%s\"";
		public final String touchCdFormat = "touch -cd \"%s\" \"%s\"";
		public final String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
		public final String touchCdPlain = "touch -cd %s \"%s\"";
		public final String isoDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		public final String touchMFormat = "touch -m %s \"%s\"";
		/**
		 * Long listing of almost all entries with numeric ids, following links named on the
		 * command line.
		 */
		public final String lsFormat = "ls -lAnH \"%s\"";
		public final String lsFormatAlt = "ls -lAnH \"%s\"";
		public final String chownColonFormat = "chown %s%d:%d \"%s\"";
		public final String chownDotFormat = "chown %s%d.%d \"%s\"";
		public final String catFormat = "cat%s \"%s\" > \"%s\"";
		public final String cpFormat = "cp%s \"%s\" \"%s\"";
		public final int type;
		public final String binaryPath;
		/**
		 * Null when no tool file was found; hasBinary tests this.
		 */
		public File binaryFile;
		public final String lsCommand;
		public final String cpCommand;
		public final String touchCommand;
		public SimpleDateFormat dateFormat;
		public final String chownFormat;

		/**
		 * The busybox cases return early, so they keep the colon chown template and a date format
		 * in the default time zone; every other case falls through to a UTC date format and the
		 * dot chown template. binaryPath is null for a custom tool that was not found.
		 */
		public ShellConfig(int mode) {
			switch (mode) {
			case TYPE_BUSYBOX:
				type = TYPE_BUSYBOX;
				binaryFile = findBinary(getBinaryFile("busybox"));
				binaryPath = hasBinary() ? binaryFile.getPath() : null;
				lsCommand = lsFormat;
				cpCommand = cpFormat;
				touchCommand = touchCdFormat;
				dateFormat = new SimpleDateFormat(dateTimePattern, ResourceHelper.systemLocale);
				chownFormat = chownColonFormat;
				return;
			case TYPE_TOYBOX:
				type = TYPE_TOYBOX;
				binaryFile = findBinary(getBinaryFile("toybox"));
				binaryPath = hasBinary() ? binaryFile.getPath() : null;
				lsCommand = lsFormat;
				cpCommand = cpFormat;
				touchCommand = touchCdPlain;
				dateFormat = new SimpleDateFormat(isoDatePattern, ResourceHelper.systemLocale);
				break;
			case TYPE_SYSTEM_BUSYBOX:
				type = TYPE_SYSTEM_BUSYBOX;
				binaryPath = "busybox";
				binaryFile = null;
				lsCommand = lsFormatAlt;
				cpCommand = cpFormat;
				touchCommand = touchCdFormat;
				dateFormat = new SimpleDateFormat(dateTimePattern, ResourceHelper.systemLocale);
				chownFormat = chownColonFormat;
				return;
			case TYPE_SYSTEM_TOYBOX:
				type = TYPE_SYSTEM_TOYBOX;
				binaryPath = "toybox";
				binaryFile = null;
				lsCommand = lsFormat;
				cpCommand = cpFormat;
				touchCommand = touchCdPlain;
				dateFormat = new SimpleDateFormat(isoDatePattern, ResourceHelper.systemLocale);
				break;
			case TYPE_TOOLBOX:
				type = TYPE_TOOLBOX;
				binaryPath = "toolbox";
				binaryFile = null;
				lsCommand = "ls -a -l \"%s\"";
				cpCommand = catFormat;
				touchCommand = touchMFormat;
				dateFormat = new SimpleDateFormat(isoDatePattern, ResourceHelper.systemLocale);
				break;
			case TYPE_DEFAULT:
			default:
				type = TYPE_DEFAULT;
				binaryPath = "";
				binaryFile = null;
				lsCommand = "ls -a -l \"%s\"";
				cpCommand = catFormat;
				touchCommand = touchMFormat;
				dateFormat = new SimpleDateFormat(isoDatePattern, ResourceHelper.systemLocale);
				break;
			}

			dateFormat.setTimeZone(ResourceHelper.UTC);
			chownFormat = chownDotFormat;
		}

		/**
		 * Log label for the type; unknown types read as DEFAULT.
		 */
		public String getName() {
			switch (type) {
			default:
			case 0:
				return "DEFAULT";
			case 1:
				return "CUSTOM_BUSYBOX";
			case 2:
				return "CUSTOM_TOYBOX";
			case 3:
				return "SYSTEM_BUSYBOX";
			case 4:
				return "SYSTEM_TOYBOX";
			case 5:
				return "SYSTEM_TOOLBOX";
			}
		}

		@TargetApi(9)
		private static File findBinary(File busybox) {
			File[] files = busybox.listFiles();
			File binary = null;
			final boolean hasFiles = files != null && files.length > 0;
			if (hasFiles) {
				// prefer a name without extension
				for (File file : files) {
					if (canAccess(file)) {
						if (file.getName().contains(".")) {
							binary = file;
						} else {
							binary = file;
							break;
						}
					}
				}
			}

			return binary;
		}

		@TargetApi(9)
		public boolean hasBinary() {
			return binaryFile != null;
		}

	}

	/**
	 * Absolute targets are returned as they are. A leading "./" is dropped and the rest is joined
	 * to the parent; each leading "../" is removed and the parent replaced by
	 * AppUtils.getParentPath of it before joining. The target must not be empty, which parseLine
	 * checks before calling.
	 */
	private static String resolvePath(String parentPath, String symlink) {
		if (symlink.charAt(0) == '/') {
			return symlink;
		} else {
			if (symlink.startsWith("./")) {
				symlink = symlink.substring(2);
				return AppUtils.joinPath(parentPath, symlink);
			}

			while (symlink.startsWith("../")) {
				symlink = symlink.substring(3);
				parentPath = AppUtils.getParentPath(parentPath);
			}

			return AppUtils.joinPath(parentPath, symlink);
		}
	}

}
