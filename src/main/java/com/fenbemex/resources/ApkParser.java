package com.fenbemex.resources;

import net.dongliu.apk.parser.bean.ApkMeta;
import net.dongliu.apk.parser.parser.ApkMetaTranslator;
import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.CompositeXmlStreamer;
import net.dongliu.apk.parser.parser.ResourceTableParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an APK's manifest through apk-parser: the package's facts, and the manifest as XML text
 * with its resource references resolved in the given locale.
 */
public final class ApkParser {

	private ApkParser() {
	}

	/**
	 * Reads the manifest from the entries that readEntry gives: "AndroidManifest.xml" and, where it
	 * gives one, "resources.arsc" to resolve references.
	 */
	public abstract static class Reader {
		public Locale locale = Locale.US;
		/** The manifest as XML text, and the facts read from it, once loaded. */
		public String xmlTree;
		public ApkMeta xmlRoot;
		public boolean loaded;
		public Manifest.Info result;

		/** The content of the APK's entry of that name, or null. */
		public abstract byte[] readEntry(String file) throws IOException;

		public void parse() throws IOException {
			load();
			final ApkMeta meta = xmlRoot;
			final Manifest.Info info = new Manifest.Info();
			info.packageName = meta.getPackageName();
			info.versionName = meta.getVersionName();
			info.versionCode = meta.getVersionCode() != null ? meta.getVersionCode() : 0;
			info.minSdk = meta.getMinSdkVersion();
			info.targetSdk = meta.getTargetSdkVersion();
			info.permissions = new ArrayList<String>(meta.getUsesPermissions());
			result = info;
		}

		public void load() throws IOException {
			if (loaded) {
				return;
			}
			final byte[] manifest = readEntry("AndroidManifest.xml");
			if (manifest == null) {
				throw new IOException("No AndroidManifest.xml");
			}
			byte[] arsc = null;
			try {
				arsc = readEntry("resources.arsc");
			} catch (IOException e) {
				// Without the table, references stay "resourceId:0x..." values.
			}
			ResourceTable table = new ResourceTable();
			if (arsc != null) {
				final ResourceTableParser tableParser = new ResourceTableParser(ByteBuffer.wrap(arsc));
				tableParser.parse();
				table = tableParser.getResourceTable();
			}
			final BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(manifest), table);
			parser.setLocale(locale);
			final XmlTranslator translator = new XmlTranslator();
			final ApkMetaTranslator metaTranslator = new ApkMetaTranslator(table, locale);
			parser.setXmlStreamer(new CompositeXmlStreamer(translator, metaTranslator));
			parser.parse();
			xmlTree = translator.getXml();
			xmlRoot = metaTranslator.getApkMeta();
			loaded = true;
		}
	}

	public static final class Manifest {
		private Manifest() {
		}

		public static final class Info {
			public String packageName, versionName, minSdk, targetSdk;
			public long versionCode;
			public List<String> permissions;
		}
	}
}
