/*
 * Lists the entries under a CHM root into the caller's map, keyed by lowercased relative path,
 * with a .hhc file stored under the key ".hhc". If that table of contents exists, it is
 * pull-parsed in relaxed mode, and the first param named "local" that has a value gives the start
 * page, with %20 turned into spaces. Otherwise the first htm or html key met in map iteration is
 * returned. Any error is logged and yields null.
 */
package app.chm;

import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService.ItemFilter;
import com.fenbemex.provider.FileOperations;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ChmStartPageFinder {

	public static String findStartPage(final FileInfo root, final String encoding, final Map<String, FileInfo> items) {
		try {
			FileOperations.listEntries(root.path, new ItemFilter() {
				private String key;
				@Override
				public final boolean acceptItem(FileInfo file) {
					if (!file.remote) {
						// Drops the root path and the separator after it, so an entry at
						// "root/a/B.htm" is keyed "a/b.htm".
						key = file.path.substring(root.path.length() + 1).toLowerCase();
						if ("hhc".equalsIgnoreCase(file.extension)) {
							key = ".hhc";
						}
						items.put(key, file);
					}
					// The filter records each entry as a side effect and returns false for every
					// item.
					return false;
				}
			});

			FileInfo hhcFile = items.get(".hhc");
			if (hhcFile != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
				final XmlPullParser xpp = factory.newPullParser();

				InputStream in = hhcFile.openStream(0L);
				xpp.setInput(in, encoding);

				Map<String, String> properties = new HashMap<String, String>();
				int evt = xpp.getEventType();
				
				while (evt != XmlPullParser.END_DOCUMENT) {
					if (evt == XmlPullParser.START_TAG && "param".equalsIgnoreCase(xpp.getName())) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String key = xpp.getAttributeName(i);
							String val = xpp.getAttributeValue(i);
							// Values are lowercased, so a returned start page is lowercase like
							// the map keys.
							properties.put(key.toLowerCase(), val.toLowerCase());
						}
						// The map is not cleared between params, so a value from an earlier param
						// can still be present here.
						if ((!properties.get("name").equalsIgnoreCase("name") || properties.get("value") == null)
								&& properties.get("name").equalsIgnoreCase("local") && properties.get("value") != null) {
							return properties.get("value").replaceAll("%20", " ");
						}
					}
					try {
						// A parser error ends the scan so a malformed table of contents falls
						// back to the first html file.
						evt = xpp.nextToken();
					} catch (Throwable ignore) {
						break;
					}
				}
			}

			// Find first html file
			for (String key : items.keySet()) {
				FileInfo file = items.get(key);
				if (file.extension.equalsIgnoreCase("htm") || file.extension.equalsIgnoreCase("html")) {
					return key;
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorTag("CHM", PathUtils.describeError(e));
		}

		return null;
	}

}
