/*
 * Presents a compiled Android resource table (.arsc) as a read-only folder tree of generated XML.
 * The root lists "values" and "values-<qualifier>" folders, and each folder lists "<type>s.xml"
 * files whose text is built from the table on demand. collectNames parses the whole table on its
 * first use, while valueMaps is still empty, and fills three shared maps. buildValuesXml and the
 * listing methods then read only those maps. Reads go through buildValuesXml to openStream or
 * toFileInfo, and most mutating operations throw notSupported().
 */
package com.fenbemex.provider;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ArchiveDialog.ArchiveSettings;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.ContentRequest;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;

import app.charset.Charsets;

import arsc.parser.ArscReader;
import arsc.model.ResValue;
import arsc.model.table.ResArray;
import arsc.model.table.ResConfig;
import arsc.model.table.ResEntry;
import arsc.model.table.ResItem;
import arsc.model.table.ResPackage;
import arsc.model.table.ResTable;
import arsc.model.table.ResType;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public final class ArscArchive extends AbstractFileSystem {

	/**
	 * Splits a path through an .arsc file (extension matched case-insensitively) into the part
	 * before it, its base name, its extension and the inner path;
	 * "/sd/app/resources.arsc/values/strings.xml" gives "/sd/app", "resources", "arsc" and
	 * "values/strings.xml".
	 */
	static final Pattern resourcePattern = Pattern.compile("(.*?)/([^/]+)\\.(?i)(arsc)/(.*?)$");
	/**
	 * valid holds whether rootPath is local or legacy-network storage; openThumbnail returns null
	 * when it is false.
	 */
	private boolean readOnly, valid;
	private final CloudService source;
	private final String rootPath;
	/**
	 * Maps a plural type name such as "strings" to a folder name such as "values-de", and that to
	 * its entries in table order. An empty map is what triggers parsing in collectNames.
	 */
	private Map<String, Map<String, LinkedHashSet<ResEntry>>> valueMaps = new HashMap<String, Map<String, LinkedHashSet<ResEntry>>>();
	/**
	 * Folder names that hold at least one entry; returned when the root is listed.
	 */
	private Set<String> resourceNames = new HashSet<String>();
	/**
	 * Folder name to the "<type>s.xml" file names it contains, kept in insertion order.
	 */
	private Map<String, Set<String>> valueFiles = new HashMap<String, Set<String>>();

	/**
	 * Does no parsing; the table is read lazily by collectNames.
	 */
	ArscArchive(boolean readOnly, String rootPath, CloudService source) {
		this.readOnly = readOnly;
		this.valid = Storages.isLocalOrLegacyNetwork(rootPath);
		final String arcExt = PathUtils.getFileExtension(rootPath);

		this.source = source;
		this.rootPath = rootPath;

	}

	@Override
	public InputStream openThumbnail(String fs) {
		try {
			if (!valid) {
				return null;
			}
			return openStream(FileInfo.create(this, fs, false), 0);
		} catch (final Exception e) {
		}
		return null;
	}

	@Override
	public FileInfo findItem(String fs, ItemFilter globFilter) {
		final String fileSystemPath = stripRoot(fs);

		final Map<String, String> variants = new HashMap<String, String>();

		final Thread curThread = Thread.currentThread();

		try {
			final Set<String> names = collectNames(fileSystemPath);
			for (String arscFileName : names) {
				if (curThread.isInterrupted()) {
					break;
				}

				final String innerPath = fileSystemPath + "/" + arscFileName;
				final ResolvedEntry ent = this.buildValuesXml(innerPath);
				final FileInfo fi = this.toFileInfo(fs + "/" + arscFileName, ent);
				if (globFilter.acceptItem(fi)) {
					return fi;
				}
			}
		} catch (final Exception e) {
			throw e;
		}

		return null;
	}

	@Override
	public FileInfo getAccountInfo() {
		return null;
	}

	@Override
	public int getMaxParallelUploads() {
		return 0x10000;
	}

	@Override
	public FileInfo getRootItem(ProgressListener pl) {
		throw notSupported();
	}

	@Override
	public String getParentPath(String fs) {
		return fs;
	}

	@Override
	public boolean exists(String fs) {
		return false;
	}

	@Override
	public InputStream openStream(FileInfo fi, long pos) {
		try {
			final ResolvedEntry entry = buildValuesXml(stripRoot(fi.path));
			if (entry != null) {
				final byte[] data = CommonUtils.toBytes(entry.xml.toString(), Charsets.UTF_8);
				final ContentRequest is = new ContentRequest(data);
				StreamUtils.skipFully(is, pos);
				return is;
			}
		} catch (final Exception e) {
			DebugLog.logErrorText(PathUtils.describeError(e));
		}
		return null;
	}

	@Override
	public void moveItems(List<FileInfo> files, String dest, ProgressListener pl) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public FileInfo renameItem(FileInfo fi, String newName, ProgressListener pl) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public FileInfo createFolder(FileInfo parent, String _childName) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public boolean downloadFile(String fs, ProgressListener pl, boolean keepTimes, boolean overwrite, int mask) {

		final List<String> extractedPaths = new ArrayList<String>();

		final String fileSystemPath = stripRoot(fs);
		final Set<String> names = collectNames(fileSystemPath);

		ArchiveResolver.resolveNoCreate(fs);

		final Properties states = new Properties();

		// Reports progress once per listed name, passing no item.
		for (String arscFileName : names) {
			final String outFile = fs + arscFileName;
			if (pl != null) {
				pl.onProgressFi(null);
			}
		}

		if (extractedPaths.size() > 0) {
			for (String outFile : extractedPaths) {
				try {
					DebugLog.logDebugFormat("Explorer", "EXTRACT", outFile);
					// Each path is copied to its name without extension; a failure is logged and
					// the loop goes on with the next path.
					FileOperations.copyFile(outFile, AppUtils.stripExtension(outFile), mask);
				} catch (final Throwable e) {
					DebugLog.logErrorFormat("Explorer", "RECURSIVE", PathUtils.describeError(e));
				}
			}
		}
		return true;
	}

	@Override
	public FileInfo uploadChunk(StreamChunker sc, long pos, String newName, ProgressListener pl, Properties states, boolean asyncIo) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public void removeItem(String fs) {
	}

	@Override
	public void syncFolder(String toPath, List<FileInfo> selectedFiles, ArchiveSettings sets, ProgressListener pl) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public String getAuthToken() {
		return null;
	}

	@Override
	public FileInfo fetchItemWithRetries(String fs, ProgressListener pl, int maxRetries) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public FileInfo getFileInfo(String fs) {

		final String fileSystemPath = stripRoot(fs);
		collectNames(fileSystemPath);

		final ResolvedEntry resolvedEntry = buildValuesXml(fileSystemPath);

		return toFileInfo(fs, resolvedEntry);
	}

	@Override
	public boolean refreshItem(FileInfo dir, int hint, ProgressListener pl, boolean keepTimes) {
		// unsupported op
		throw notSupported();
	}

	@Override
	public String getDisplayName() {
		return rootPath;
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	@Override
	public boolean deleteItems(List<FileInfo> files, ProgressListener pl) {
		// unsupported op
		throw notSupported();
	}

	/**
	 * On first use, reads the entire file from source into memory and parses it into valueMaps,
	 * resourceNames and valueFiles. Afterwards an empty path returns the folder names, and
	 * "/values-de" returns valueFiles.get("values-de"), which is null for an unknown folder.
	 */
	private Set<String> collectNames(String relForder) {

		if (this.valueMaps.size() == 0) {

			final List<FileInfo> files = new ArrayList<FileInfo>();

			final FileInfo fi = source.getInfo(rootPath);

			final byte[] arscBytes = StreamUtils.readAllBytes(fi.openStream(0), fi.getProviderType(), 0, true);
			final ByteBuffer arscData = ByteBuffer.wrap(arscBytes);

			final ArscReader reader = new ArscReader(arscData);
			reader.parse();

			final ResTable table = reader.table;

			// Entries from every package in the table are merged under the same type and folder
			// keys.
			for (ResPackage pack : table.packages.values()) {
				for (short type : pack.typeIds.keySet()) {
					final ResType resType = pack.getType(type);

					// skip
					switch (resType.name) {
					case "xml":
					case "raw":
					case "menu":
					case "layout":
					case "interpolator":
						continue;
					default:
						break;
					}

					// "string" becomes "strings"; that is both the valueMaps key and, with ".xml",
					// the listed file name.
					final String newType = resType.name + "s";

					if (!this.valueMaps.containsKey(newType)) {
						this.valueMaps.put(newType, new HashMap<String, LinkedHashSet<ResEntry>>());
					}

					final Map<String, LinkedHashSet<ResEntry>> langs = this.valueMaps.get(newType);

					for (ResConfig config : pack.getConfigs(type)) {
						// An empty qualifier keeps "values"; the qualifier "de" gives "values-de".
						String resName = "values";
						final String qualifier = config.qualifier;
						if (qualifier.length() > 0) {
							resName += "-" + qualifier;
						}

						if (!langs.containsKey(resName)) {
							langs.put(resName, new LinkedHashSet<ResEntry>());
						}
						final LinkedHashSet<ResEntry> specEntries = langs.get(resName);
						// Slots for which entryAt returns null are skipped. Each kept entry gets
						// the table so that later resolve and findEntries calls can look up
						// references.
						for (int i = 0; i < config.entries.length; i++) {
							final ResEntry entry = config.entryAt(i);
							if (entry != null) {
								entry.table = table;
								specEntries.add(entry);
							}
						}

						// A folder and a file are recorded only when this type has at least one
						// entry in that folder.
						if (specEntries.size() > 0) {
							resourceNames.add(resName);
							if (!this.valueFiles.containsKey(resName)) {
								this.valueFiles.put(resName, new LinkedHashSet<String>());
							}
							this.valueFiles.get(resName).add(newType + ".xml");
						}
					}
				}
			}
		}

		if (TextUtils.isEmpty(relForder)) {
			return resourceNames;
		} else if (relForder.lastIndexOf("/") != 0) {
			throw new IllegalArgumentException("#1");
		}
		final String valueType = relForder.substring(1);
		return this.valueFiles.get(valueType);
	}

	/**
	 * Returns a folder entry for a dotless path. Otherwise "/values-de/strings.xml" gives the
	 * folder "values-de" and the type "strings", and those entries are rendered as a resources
	 * document. Any Throwable, such as an unknown type or folder, makes it return null.
	 */
	private ResolvedEntry buildValuesXml(String fileSystemPath) {

		try {
			// Ensures the table is parsed; for a file path the parent is a one-level folder such
			// as "/values-de", which collectNames accepts.
			collectNames(AppUtils.getParentPath(fileSystemPath));

			final ResolvedEntry entry = new ResolvedEntry();

			final int pathExtI = fileSystemPath.lastIndexOf('.');
			if (pathExtI < 0) {
				entry.isRoot = true;
				entry.entryName = fileSystemPath.substring(1);
				return entry;
			}

			final String resPath = fileSystemPath.substring(1, pathExtI);
			final String valueName = resPath.substring(0, resPath.indexOf('/'));
			final String fileName = resPath.substring(resPath.indexOf('/') + 1);

			final Map<String, LinkedHashSet<ResEntry>> valueMap = this.valueMaps.get(fileName);
			final LinkedHashSet<ResEntry> entrySet = valueMap.get(valueName);

			final StringBuilder xml = new StringBuilder();

			xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");

			for (ResEntry e : entrySet) {
				if (e.key.startsWith("abc_input")) {
				}
				// Bag entries: "arrays" gives an "array" element of plain item children. Other
				// types use fileName minus its trailing "s" ("attrs" gives "attr"), with the first
				// non-null item read as format flags.
				if (e instanceof ResArray) {
					String tag = fileName.substring(0, fileName.length() - 1);
					if (fileName.equals("arrays")) {
						xml.append(String.format("\t<%s name=\"%s\">\n", tag, e.key));
					}
					final ResItem[] items = ((ResArray) e).items;
					boolean needStyle = true;
					String itemTag = "dddddd";

					for (int i = 0, len = items.length; i < len; i++) {
						final ResValue rv = items[i].value;
						if (rv == null) {
							continue;
						}

						String attrValue = rv.resolve(e.table, null);
						// "resourceId:" is 11 characters, so "resourceId:0x7f010001" passes
						// "0x7f010001" to parseLongAuto and is replaced by a resource name.
						if (attrValue.startsWith("resourceId:0x")) {
							attrValue = resolveResourceName(e, CommonUtils.parseLongAuto(attrValue.substring(11)));
						}

						if (fileName.equals("arrays")) {
							xml.append(String.format("\t\t<item>%s</item>\n", attrValue));
						} else if (needStyle) {
							// the first item opens the element and carries its format flags
							final int formatFlags = CommonUtils.parseIntAuto(attrValue);
							String attrFormat = "";
							// Worked example: flags 0x12 set bits 2 and 0x10, build
							// "|string|color", and the leading bar is dropped below, giving
							// format="string|color".
							if ((formatFlags & 1) != 0) {
								attrFormat += "|reference";
							}
							if ((formatFlags & 2) != 0) {
								attrFormat += "|string";
							}
							if ((formatFlags & 4) != 0) {
								attrFormat += "|integer";
							}
							if ((formatFlags & 8) != 0) {
								attrFormat += "|boolean";
							}
							if ((formatFlags & 0x10) != 0) {
								attrFormat += "|color";
							}
							if ((formatFlags & 0x20) != 0) {
								attrFormat += "|float";
							}
							if ((formatFlags & 0x40) != 0) {
								attrFormat += "|dimension";
							}
							if ((formatFlags & 0x80) != 0) {
								attrFormat += "|fraction";
							}
							if (attrFormat.length() > 0) {
								attrFormat = attrFormat.substring(1);
							}
							// Bit 0x10000 makes later children "enum" elements and 0x20000 makes
							// them "flag" elements.
							if ((formatFlags & 0x10000) != 0) {
								itemTag = "enum";
							} else if ((formatFlags & 0x20000) != 0) {
								itemTag = "flag";
							}
							xml.append(String.format(attrFormat.equals("") ? "\t<%s name=\"%s\">\n"
									: "\t<%s name=\"%s\" format=\"%s\">\n", tag, e.key, attrFormat));
							needStyle = false;
						} else {
							// Every item after the first is written as a child of the element
							// opened above, named by the key of the resource its name refers to.
							final String itemName = resolveResourceName(e, items[i].name);
							// Keeps only the part after the last '/', so "@attr/state_on" becomes
							// "state_on".
							xml.append(String.format("\t\t<%s name=\"%s\" value=\"%s\" />\n", itemTag, itemName.substring(itemName.lastIndexOf('/') + 1), attrValue));
						}
					}
					xml.append("\t</" + tag + ">\n");
					continue;
				}

				// Plain entries: a reference is rendered as "@type/key"; any other value uses its
				// resolved text.
				String value = null;
				try {
					final ResValue rv = e.value;
					if (rv instanceof ResValue.ResReference) {
						value = resolveResourceName(e, ((ResValue.ResReference) rv).getResourceId());
					} else {
						value = rv.resolve(e.table, null);
					}

					// skip files
					if (value.startsWith("res/")) {
						continue;
					}

					String fmt = "";
					switch (fileName) {
					case "bools":
						fmt = "\t<bool name=\"%s\">%s</bool>\n";
						break;
					case "strings":
						fmt = "\t<string name=\"%s\">%s</string>\n";
						break;
					case "integers":
						fmt = "\t<integer name=\"%s\">%s</integer>\n";
						break;
					case "dimens":
						fmt = "\t<dimen name=\"%s\">%s</dimen>\n";
						break;
					case "drawables":
						fmt = "\t<drawable name=\"%s\">%s</drawable>\n";
						// A literal drawable or color value gets a "#" prefix; references starting
						// with "@" are kept as they are.
						if (!value.startsWith("@")) {
							value = "#" + value;
						}

						break;
					case "colors":
						fmt = "\t<color name=\"%s\">%s</color>\n";
						if (!value.startsWith("@")) {
							value = "#" + value;
						}

						break;
					case "styles":
						fmt = "\t<style name=\"%s\">%s</style>\n";
						break;
					case "anims":
						fmt = "\t<anim name=\"%s\">%s</anim>\n";
						break;
					case "arrays":
						fmt = "\t<item>%s</item>\n";
						break;
					case "attrs":
						fmt = "\t<attr name=\"%s\" format=\"%s\"></attr>\n";
						break;
					case "ids":
					// The id format has one placeholder, so only the key is written; String.format
					// ignores the extra value argument.
					default:
						fmt = "\t<item type=\"id\" name=\"%s\" />\n";
						break;
					}

					xml.append(String.format(fmt, e.key, value));

				} catch (final Throwable ex) {
					DebugLog.logErrorTag("Explorer", PathUtils.getErrorMessage(ex));
				}
			}

			xml.append("</resources>");
			xml.trimToSize();

			entry.xml = xml;
			return entry;
		} catch (final Throwable e) {
			return null;
		}
	}

	/**
	 * Returns null for an unresolved path. For a folder entry xml is null, so computing extraSize
	 * throws, the error is swallowed and extraSize stays unset.
	 */
	private FileInfo toFileInfo(String path, ResolvedEntry entry) {
		if (entry == null) {
			return null;
		}
		final FileInfo fi = FileInfo.create(this, path, entry.isRoot);

		fi.setSize(System.currentTimeMillis());
		if (!fi.remote) {
			try {
				// extraSize is the UTF-8 byte length of the generated XML, matching what
				// openStream serves.
				fi.extraSize = CommonUtils.toBytes(entry.xml.toString(), Charsets.UTF_8).length;
			} catch (final Throwable e) {
			}
		}
		return fi;
	}

	private static String resolveResourceName(ResEntry e, long resId) {

		final List<ResTable.Match> res = e.table.findEntries(resId);

		if (res.size() > 0) {
			final ResTable.Match firstEntry = res.get(0);
			final ResEntry biggest = firstEntry.entry;
			return "@" + firstEntry.type.name + "/" + biggest.key;
		}
		try {
			// look the id up in the app's resources
			final String fullName = CommonUtils.appContext.getResources().getResourceName((int) resId);
			return "@" + fullName;
		} catch (final Throwable e1) {

		}
		return Long.toHexString(resId);
	}

	/**
	 * Cuts off rootPath's length without checking the prefix, so "/sd/a.arsc/values" with root
	 * "/sd/a.arsc" gives "/values".
	 */
	private String stripRoot(String path) {
		return path.substring(rootPath.length());
	}

	/**
	 * Result of buildValuesXml: isRoot marks a folder, which has no xml, and xml holds the
	 * generated document for a file.
	 */
	final class ResolvedEntry {
		boolean isRoot;
		String entryName;
		StringBuilder xml;
	}

}
