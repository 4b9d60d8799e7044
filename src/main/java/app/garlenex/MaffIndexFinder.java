/*
 * Finds the index page named in a web archive's RDF file. It first lists the archive entries under
 * fileInfo.path into the caller's map, keyed by lower-case path below the top folder, with the RDF
 * file under the key ".rdf". It then takes that entry out of the map and pull-parses it with the
 * given encoding for an "indexfilename" tag. On return the map still holds every other entry for
 * the caller to use. Any failure, including a missing RDF entry, is logged and gives null.
 */
package app.garlenex;

import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MaffIndexFinder {
    public static String findIndexFile(final FileInfo fileInfo, final String encoding, final Map<String, FileInfo> map) {
        try {
            // The filter is used only for its side effects. It returns false for every item and
            // records what it needs while the listing walks the archive.
            FileOperations.listEntries(fileInfo.path, new CloudService.ItemFilter() {
                private int prefixLength;
                private String relativePath;
                private String rootFolderName;

                // entries are keyed by their lower-case path below the archive's top folder
                public final boolean acceptItem(FileInfo item) {
                    if (!item.remote) {
                        this.relativePath = item.path.substring(fileInfo.path.length() + 1).toLowerCase();
                        // Strips the top folder's name and separator. For archive "/x/a.maff" with
                        // top folder "123", "/x/a.maff/123/Index.html" becomes "index.html".
                        // Entries listed before any remote item are keyed with no prefix removed.
                        this.relativePath = this.relativePath.substring(this.prefixLength);
                        // Any file with the rdf extension gets the fixed key, so with several RDF
                        // files the last one listed wins.
                        if ("rdf".equals(item.extension)) {
                            this.relativePath = ".rdf";
                        }
                        map.put(this.relativePath, item);
                    } else if (this.rootFolderName == null) {
                        this.rootFolderName = item.getName();
                        this.prefixLength = this.rootFolderName.length() + 1;
                    }
                    return false;
                }
            });
            // If no RDF entry was found, this is null and the next use throws, which ends in the
            // outer catch and returns null.
            FileInfo rdfFile = (FileInfo) map.remove(".rdf");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Relaxed mode lets the parser accept markup that strict XML would reject.
            factory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(rdfFile.openStream(0L), encoding);
            int eventType = parser.getEventType();
            String indexFilePath = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("indexfilename".equalsIgnoreCase(tagName)) {
                        // Takes the tag's first attribute, whatever its name. A later
                        // "indexfilename" tag overwrites an earlier one.
                        indexFilePath = parser.getAttributeValue(0);
                    } else if (!"title".equalsIgnoreCase(tagName)) {
                        "originalurl".equalsIgnoreCase(tagName);
                    }
                }
                // A parse error part way through stops the scan but keeps any index path already
                // found.
                try {
                    eventType = parser.nextToken();
                } catch (Throwable ignored) {
                    break;
                }
            }
            return indexFilePath;
        } catch (Throwable e) {
            DebugLog.logErrorTag("MAFF", PathUtils.describeError(e));
            return null;
        }
    }
}
