/*
 * Reads an EPUB archive entry by entry and builds an EpubBook holding the resources keyed by path,
 * the package metadata, a cover image, the reading order and a table of contents. parse lists the
 * archive through a CloudService and feeds each entry to processEntry, which finds the package
 * document (named by META-INF/container.xml or at the fixed OEBPS/content.opf path), reads its
 * metadata and manifest, and hunts for a cover as entries arrive, parking candidate paths in
 * pendingPaths until their entry is seen. The mode argument sets how much work is done: mode 1
 * ends the listing once metadata is read, mode 2 ends it once a cover is found or no candidates
 * remain, and mode 0 goes on to readSpine, which builds the spine and parses an NCX or nav
 * document into TocEntry trees. All state lives in the one EpubBook passed along, so these steps
 * depend on running in this order on the same book.
 */
package app.epub;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;
import app.xml.DomUtils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.Theme;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EpubParser {

    /**
     * One archive entry: the FileInfo it came from, its path inside the archive (made relative to
     * the package document's folder once the manifest is read), and its content loaded on first
     * request.
     */
    public static final class EpubResource {
        public FileInfo file;
        public String path;
        public boolean useCache = true;
        /**
         * Null until getBytes first runs; after that it holds the content, or an empty array after
         * a failed read.
         */
        private byte[] data;

        /**
         * Reads the whole entry once and caches it, so later calls return the same array without
         * opening the stream again. A failure is logged and cached as an empty array, so callers
         * get zero bytes instead of an exception and the read is not retried.
         */
        public final byte[] getBytes() {
            if (this.data == null) {
                try {
                    this.data = StreamUtils.readBytes(this.file.openStream(0L), 4096, 0L, false);
                } catch (Throwable th) {
                    DebugLog.logErrorTag("EPUB", PathUtils.describeError(th));
                    this.data = new byte[0];
                }
            }
            return this.data;
        }
    }

    /**
     * One table-of-contents node: the path of a spine document, its label, an optional
     * description, nested entries and that document's position in the spine.
     */
    public static final class TocEntry {
        public CharSequence description;
        public CharSequence title;
        public String id;
        public List<TocEntry> children;
        public String anchor;
        /**
         * Spine position of the target document, taken from spineIndexes; entries whose path is
         * not a key there are never built.
         */
        public int index;

        TocEntry(String id, CharSequence title, CharSequence description, List<TocEntry> children, String anchor, int index) {
            // The id joins path and anchor with '#', e.g. path "Text/ch1.xhtml" and anchor "s2"
            // give "Text/ch1.xhtml#s2"; a blank anchor leaves the path as it is.
            this.id = id + (!AppUtils.isBlank(anchor) ? "#" + anchor : "");
            this.title = title;
            this.description = description;
            this.children = children;
            this.anchor = anchor;
            this.index = index;
        }
    }

    /**
     * State shared by every step of one parse; processEntry fills it entry by entry and readSpine
     * completes it in mode 0.
     */
    public static final class EpubBook {
        public EpubResource encryptionItem;
        public FileInfo book;
        /**
         * Size recorded by findCoverImage when a page's cover image is not listed yet; readItem
         * uses it to draw that SVG once its entry arrives. Both stay 0 otherwise.
         */
        int coverWidth;
        int coverHeight;
        public Bitmap coverBitmap;
        public byte[] coverBytes;
        public DublinCoreReader.BookMetadata metadata;
        /**
         * First set from container.xml's rootfile full-path, then overwritten with the path of the
         * entry actually parsed as the package document.
         */
        String opfPath;
        /**
         * Folder of the package document, e.g. "OEBPS" for "OEBPS/content.opf", or an empty string
         * when it sits at the archive root.
         */
        public String opfDir;
        /**
         * Every stored entry by path; once the manifest is read the keys are relative to opfDir,
         * the same form that manifest hrefs and spine lookups use.
         */
        public Map<String, EpubResource> itemsByPath;
        /**
         * True for local files, in which case resolveHref returns its input unchanged.
         */
        public boolean rawHrefs;
        /**
         * Root element of the parsed package document; outside mode 2, parse returns null when it
         * is never found.
         */
        Element opfRoot;
        EpubResource tocItem;
        public List<TocEntry> toc;
        /**
         * Spine path to reading position, in spine order; TOC parsing keeps only entries whose
         * path is a key here.
         */
        final LinkedHashMap<String, Integer> spineIndexes = new LinkedHashMap<>();
        public List<EpubResource> spine = new ArrayList<>();
        /**
         * Stays null until the manifest is read; once set, processEntry stops reading the manifest
         * and instead checks each new entry against pendingPaths.
         */
        Set<String> manifestPaths = null;
        /**
         * Cover candidates not read yet, in insertion order; findCoverImage adds image paths that
         * a page references before their entry is listed.
         */
        Set<String> pendingPaths = null;
        /**
         * Manifest item id to URL-decoded href, used to turn spine idrefs and the "cover-image" id
         * into paths.
         */
        final Map<String, String> manifestIds = new HashMap<>();

        /**
         * For remote books, turns an href into a path inside the archive: http and https links
         * pass through, others get a leading slash and lose one trailing slash, then the first
         * book.path.length()+1 characters are cut. For example, with book.path "/lib/a.epub" (11
         * characters), "lib/a.epub/OEBPS/ch1.xhtml" becomes "/lib/a.epub/OEBPS/ch1.xhtml" and then
         * "OEBPS/ch1.xhtml". An href no longer than the book path plus one keeps only the slash
         * changes.
         */
        public final String resolveHref(String href) {
            if (this.rawHrefs) {
                return href;
            }
            if (!href.startsWith("http://")) {
                if (href.startsWith("https://")) {
                    return href;
                }
                if (!href.startsWith("/")) {
                    href = "/" + href;
                }
                if (href.endsWith("/")) {
                    href = href.substring(0, href.length() - 1);
                }
                if (href.length() <= this.book.path.length() + 1) {
                    return href;
                }
                href = href.substring(this.book.path.length() + 1);
            }
            return href;
        }

        /**
         * A cover counts as found once either raw image bytes or a decoded bitmap is set;
         * processEntry checks this to stop reading candidates.
         */
        final boolean hasCover() {
            return this.coverBytes != null || this.coverBitmap != null;
        }
    }

    /**
     * Returns the book, or null when no package document was found (outside mode 2) or the listing
     * threw. The filter offers only local entries to processEntry. Mode 2 returns the book with or
     * without a cover unless an exception occurs.
     */
    public static EpubBook parse(FileInfo fileInfo, final int mode) {
        final EpubBook book = new EpubBook();
        book.rawHrefs = !fileInfo.remote;
        book.book = fileInfo;
        book.itemsByPath = new HashMap<>();
        // Length of the archive path, used by processEntry to cut each entry path down to its part
        // inside the archive.
        final int rootLength = fileInfo.path.length();
        CloudService resolve = ArchiveResolver.resolve(fileInfo.path, true);
        try {
            resolve.findItemByPath(fileInfo.path, new CloudService.ItemFilter() {
                @Override
                public final boolean acceptItem(FileInfo fileInfo) {
                    return !fileInfo.remote && processEntry(book, rootLength, fileInfo, mode);
                }
            });
            // Cover-only mode ends here without reading the spine. If no candidate produced a
            // cover, the first entry whose type is 16384 is used; itemsByPath is a HashMap, so
            // which such entry counts as first is not defined.
            if (mode == 2) {
                if (!book.hasCover()) {
                    Iterator<EpubResource> iterator = book.itemsByPath.values().iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        EpubResource next = iterator.next();
                        if (next.file.type == 16384) {
                            book.coverBytes = next.getBytes();
                            break;
                        }
                    }
                }
                return book;
            }
            // Mode 1 already has its metadata; mode 0 builds the spine and TOC only now, after the
            // whole listing, so every entry is in itemsByPath.
            if (book.opfRoot != null) {
                if (mode == 0) {
                    readSpine(book, book.manifestIds);
                }
                return book;
            }
        } catch (Throwable th) {
            DebugLog.logErrorTag("EPUB", PathUtils.describeError(th));
        }
        return null;
    }

    // Handles one archive entry; returning true stops the listing early.
    static boolean processEntry(EpubBook book, int rootLength, FileInfo fileInfo, int mode) {
        EpubResource resource = new EpubResource();
        resource.file = fileInfo;
        // For example, with root "/lib/a.epub" the entry "/lib/a.epub/OEBPS/ch1.xhtml" gets path
        // "OEBPS/ch1.xhtml"; the +1 drops the separator.
        resource.path = fileInfo.path.substring(rootLength + 1);
        // In cover mode the archive's own thumbnail is taken ahead of anything in the package and
        // ends the listing at once.
        if (mode == 2 && resource.path.equals("Thumbnails/thumbnail.png")) {
            book.coverBytes = resource.getBytes();
            return true;
        }
        EpubResource current;
        // The encryption document is only remembered here; it is still stored by path at the end
        // like any other entry.
        if ("META-INF/encryption.xml".equals(resource.path)) {
            book.encryptionItem = resource;
            current = resource;
        } else if ("META-INF/container.xml".equals(resource.path)) {
            // Takes the full-path attribute of the first rootfile inside the first rootfiles
            // element.
            book.opfPath = ((Element) ((Element) DomUtils.parseDocument(EpubParser.class, resource.getBytes(), "UTF-8").getDocumentElement().getElementsByTagName("rootfiles").item(0)).getElementsByTagName("rootfile").item(0)).getAttribute("full-path");
            // The package document may have been listed before the container; take it back so it is read now.
            current = book.itemsByPath.remove(book.opfPath);
            if (current == null) {
                current = resource;
            }
        } else {
            current = resource;
        }
        // The package document is the entry at "OEBPS/content.opf" or at the path named by
        // container.xml, whichever is seen first; later matches are ignored because opfRoot is
        // already set.
        if (book.opfRoot == null && ("OEBPS/content.opf".equals(current.path) || current.path.equals(book.opfPath))) {
            book.opfPath = current.path;
            book.opfRoot = DomUtils.parseDocument(EpubParser.class, current.getBytes(), "UTF-8").getDocumentElement();
            int lastSlash = book.opfPath.lastIndexOf('/');
            book.opfDir = lastSlash >= 0 ? book.opfPath.substring(0, lastSlash) : "";
        }
        // Metadata is read once, right after the package document is parsed, and only in modes 0
        // and 1. Language and coverage take the text of their first element only.
        if (book.opfRoot != null && book.metadata == null && (mode == 0 || mode == 1)) {
            Element metadataElement = DomUtils.getFirstElement(book.opfRoot, "http://www.idpf.org/2007/opf", "metadata");
            DublinCoreReader.BookMetadata metadata = new DublinCoreReader.BookMetadata();
            metadata.titles = DublinCoreReader.getDcTexts("title", metadataElement);
            metadata.subjects = DublinCoreReader.getDcTexts("subject", metadataElement);
            metadata.descriptions = DublinCoreReader.getDcTexts("description", metadataElement);
            metadata.authors = DublinCoreReader.getDcTexts("creator", metadataElement);
            metadata.publishers = DublinCoreReader.getDcTexts("publisher", metadataElement);
            metadata.contributors = DublinCoreReader.getDcTexts("contributor", metadataElement);
            metadata.rights = DublinCoreReader.getDcTexts("rights", metadataElement);
            metadata.dates = DublinCoreReader.getDcDates(metadataElement);
            Element languageElement = DomUtils.getFirstElement(metadataElement, "http://purl.org/dc/elements/1.1/", "language");
            if (languageElement != null) {
                metadata.language = DomUtils.getElementText(languageElement);
            }
            Element coverageElement = DomUtils.getFirstElement(metadataElement, "http://purl.org/dc/elements/1.1/", "coverage");
            if (coverageElement != null) {
                metadata.coverage = DomUtils.getElementText(coverageElement);
            }
            book.metadata = metadata;
            // Mode 1 ends the listing here, so this entry is not stored in itemsByPath.
            if (mode == 1) {
                return true;
            }
        }
        // The manifest was read earlier: each later entry is re-keyed relative to opfDir and,
        // while no cover is set, read if it is a pending cover candidate.
        if (book.manifestPaths != null) {
            // The prefix check leaves paths outside opfDir as they are. For
            // example, with opfDir "OEBPS", "OEBPS/ch1.xhtml" becomes "ch1.xhtml".
            if (book.opfDir.length() > 0 && current.path.startsWith(book.opfDir + "/")) {
                current.path = current.path.substring(book.opfDir.length() + 1);
            }
            // remove both tests and consumes the path, so a candidate is read at most once;
            // readItem may add new pending paths for images a cover page points to.
            if (!book.hasCover() && book.pendingPaths.remove(current.path)) {
                readItem(book, book.pendingPaths, current, "UTF-8");
                // Mode 2 stops once a cover exists or the candidates run out; other modes keep
                // listing so that every entry gets stored.
                if (book.hasCover()) {
                    if (mode == 2) {
                        return true;
                    }
                } else if (book.pendingPaths.size() == 0 && mode == 2) {
                    return true;
                }
            }
        } else if (book.opfRoot != null) {
            Element opfRoot = book.opfRoot;
            Map<String, String> manifestIds = book.manifestIds;
            Set<String> paths = new HashSet<>();
            NodeList manifests = opfRoot.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "manifest");
            Element manifest;
            // Only the first manifest element is used; without one, the path set and id map stay
            // empty.
            if (manifests.getLength() == 0) {
                manifest = null;
            } else {
                manifest = (Element) manifests.item(0);
            }
            if (manifest != null) {
                NodeList items = manifest.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    String id = DomUtils.getAttrNs(item, "http://www.idpf.org/2007/opf", "id");
                    // manifestIds maps each id to its decoded href; a repeated id keeps its last
                    // href.
                    String href = UriUtils.decodeUrl(DomUtils.getAttrNs(item, "http://www.idpf.org/2007/opf", "href"), "UTF-8");
                    paths.add(href);
                    manifestIds.put(id, href);
                }
            }
            book.manifestPaths = paths;
            if (book.opfDir.length() > 0) {
                // Re-key entries seen so far relative to the package document's folder.
                Map<String, EpubResource> relocated = new HashMap<>();
                // Paths outside opfDir stay as they are. Two entries that become equal
                // after trimming keep only the later one.
                for (EpubResource item : book.itemsByPath.values()) {
                    if (item.path.startsWith(book.opfDir + "/")) {
                        item.path = item.path.substring(book.opfDir.length() + 1);
                    }
                    relocated.put(item.path, item);
                }
                book.itemsByPath = relocated;
            }
            // Cover candidates come from the package document; with none, cover mode has nothing
            // left to look for.
            book.pendingPaths = findCoverPaths(book.opfRoot, book.manifestIds);
            if (book.pendingPaths.size() == 0 && mode == 2) {
                return true;
            }
            // Entries listed before the package document are checked now, because they will not
            // pass through processEntry again. The loop stops at the first cover or when no
            // candidates remain.
            for (EpubResource item : book.itemsByPath.values()) {
                if (book.pendingPaths.remove(item.path)) {
                    readItem(book, book.pendingPaths, item, "UTF-8");
                    if (book.hasCover()) {
                        if (mode == 2) {
                            return true;
                        }
                        break;
                    }
                    if (book.pendingPaths.size() == 0) {
                        if (mode == 2) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        // Each entry that does not end the listing is stored under its current path; a later entry
        // with the same path replaces it.
        book.itemsByPath.put(current.path, current);
        return false;
    }

    /**
     * The spine's toc value is first tried as a key of the path map. Otherwise an entry whose
     * extension, display path or relative path, lowercased, equals exactly "ncx", "ncxtoc", "toc"
     * or "nav" is taken, e.g. one whose extension field is "ncx"; which of several matches wins
     * depends on HashMap order. Null when nothing matches.
     */
    private static EpubResource findTocItem(String tocId, Map<String, EpubResource> map) {
        if (!AppUtils.isBlank(tocId)) {
            EpubResource resource = findItemByPath(map, tocId);
            if (resource != null) {
                return resource;
            }
        }
        for (EpubResource resource : map.values()) {
            for (String name : new String[]{resource.file.extension.toLowerCase(), resource.file.getDisplayPath().toLowerCase(), resource.path.toLowerCase()}) {
                switch (name) {
                    case "ncx":
                    case "ncxtoc":
                    case "toc":
                    case "nav":
                        return resource;
                }
            }
        }
        return null;
    }

    /**
     * Exact key first, then the same path passed through AppUtils.stripFragment; null when neither
     * key is present.
     */
    private static EpubResource findItemByPath(Map<String, EpubResource> map, String path) {
        EpubResource resource = map.get(path);
        if (resource != null) {
            return resource;
        }
        return map.get(AppUtils.stripFragment(path));
    }

    /**
     * Strips at most one leading "/", then one "./", then one "../", in that order, and cuts at
     * the first "#". For example "/../Images/c.jpg#p" becomes "Images/c.jpg", while "../../c.jpg"
     * loses only one level and becomes "../c.jpg".
     */
    public static String normalizePath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        if (path.startsWith("../")) {
            path = path.substring(3);
        }
        int indexOf = path.indexOf("#");
        return indexOf >= 0 ? path.substring(0, indexOf) : path;
    }

    /**
     * Scans the package-namespace elements named tagName under element and returns valueAttr of
     * the first one whose keyAttr equals keyValue ignoring case and whose valueAttr is not blank;
     * null when none qualifies. Attributes are read by plain name, not by namespace.
     */
    private static String findAttrValue(Element element, String tagName, String keyAttr, String keyValue, String valueAttr) {
        NodeList elementsByTagNameNS = element.getElementsByTagNameNS("http://www.idpf.org/2007/opf", tagName);
        for (int i = 0; i < elementsByTagNameNS.getLength(); i++) {
            Element candidate = (Element) elementsByTagNameNS.item(i);
            if (keyValue.equalsIgnoreCase(candidate.getAttribute(keyAttr)) && !AppUtils.isBlank(candidate.getAttribute(valueAttr))) {
                return candidate.getAttribute(valueAttr);
            }
        }
        return null;
    }

    /**
     * Turns the li children of one ol node into entries. A link outside the spine map drops its li
     * together with the nested list. Returns null for a node without children or when anything
     * throws.
     */
    private static List<TocEntry> parseNavList(Node node, Map<String, Integer> map, String baseDir) {
        try {
            NodeList childNodes = node.getChildNodes();
            if (childNodes != null) {
                if (childNodes.getLength() <= 0) {
                    return null;
                }
                List<TocEntry> entries = new ArrayList<>();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node child = childNodes.item(i);
                    if (child instanceof Element) {
                        Element element = (Element) child;
                        if (element.getLocalName().equalsIgnoreCase("li")) {
                            // getElementsByTagName searches all descendants, so the first a in
                            // document order is taken, which is the li's own link when it comes
                            // before any nested list.
                            NodeList anchors = element.getElementsByTagName("a");
                            if (anchors != null && anchors.getLength() > 0) {
                                Node anchorNode = anchors.item(0);
                                if (anchorNode instanceof Element) {
                                    Element anchor = (Element) anchorNode;
                                    if (anchor.hasAttribute("href")) {
                                        NodeList anchorChildren = anchorNode.getChildNodes();
                                        String title = null;
                                        String description = "";
                                        for (int j = 0; j < anchorChildren.getLength(); j++) {
                                            Node textNode = anchorChildren.item(j);
                                            // Element children give their full text and text nodes
                                            // (DOM type 3) their data; other node types are
                                            // skipped. The first non-blank piece, trimmed, is the
                                            // title; later pieces join the description untrimmed,
                                            // separated by newlines.
                                            String text = textNode instanceof Element ? DomUtils.getElementText(textNode) : textNode.getNodeType() == 3 ? ((Text) textNode).getData() : null;
                                            if (!AppUtils.isBlank(text)) {
                                                if (title == null) {
                                                    title = AppUtils.trimText(text);
                                                } else {
                                                    if (description.length() > 0) {
                                                        description = description + "\n";
                                                    }
                                                    description = description + text;
                                                }
                                            }
                                        }
                                        if (title != null) {
                                            String href = anchor.getAttribute("href");
                                            String decodedHref = UriUtils.decodeUrl(href, "UTF-8");
                                            if (decodedHref != null) {
                                                href = decodedHref;
                                            }
                                            // The decoded href (the raw one when decoding gives
                                            // null) is put behind baseDir so it resolves to the
                                            // same form as the spine keys.
                                            String path = AppUtils.stripFragment(AppUtils.normalizeDots(baseDir + href));
                                            Integer index = map.get(path);
                                            if (index != null) {
                                                NodeList subLists = element.getElementsByTagName("ol");
                                                // The first ol below the li becomes the children,
                                                // parsed with the same baseDir; without one,
                                                // children is null. Nav entries are given a null
                                                // anchor.
                                                entries.add(new TocEntry(path, title, description, (subLists == null || subLists.getLength() <= 0) ? null : parseNavList(subLists.item(0), map, baseDir), null, index.intValue()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return entries;
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * Returns the entries of the first element in the list whose epub:type attribute is "toc" in
     * any case and that contains an ol; only that element's first ol is parsed. Null when none
     * qualifies.
     */
    private static List<TocEntry> parseNavToc(NodeList nodeList, Map<String, Integer> map, String baseDir) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            if (item instanceof Element) {
                Element element = (Element) item;
                if (element.hasAttribute("epub:type") && element.getAttribute("epub:type").equalsIgnoreCase("toc")) {
                    NodeList lists = element.getElementsByTagName("ol");
                    if (lists != null && lists.getLength() > 0) {
                        return parseNavList(lists.item(0), map, baseDir);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects cover candidate paths in priority order. A meta named "cover" gives an item id
     * whose href is used, or the id itself when no item has it; without that meta, a guide
     * reference of type "cover" is used. The manifest item "cover-image" is then added and ends
     * the search; otherwise every manifest id containing "cover" in any case adds its href. The
     * LinkedHashSet drops duplicates while keeping this order.
     */
    private static Set<String> findCoverPaths(Element element, Map<String, String> map) {
        Set<String> paths = new LinkedHashSet<>();
        String coverId = findAttrValue(element, "meta", "name", "cover", "content");
        String coverHref;
        if (!AppUtils.isBlank(coverId)) {
            coverHref = findAttrValue(element, "item", "id", coverId, "href");
            if (AppUtils.isBlank(coverHref)) {
                coverHref = coverId;
            }
        } else {
            coverHref = findAttrValue(element, "reference", "type", "cover", "href");
            if (AppUtils.isBlank(coverHref)) {
                coverHref = null;
            }
        }
        // Example: meta content "img1" with item id "img1" and href "../Images/c.jpg" yields the
        // candidate "Images/c.jpg".
        if (!TextUtils.isEmpty(coverHref)) {
            paths.add(normalizePath(coverHref));
        }
        String coverImage = map.get("cover-image");
        if (!TextUtils.isEmpty(coverImage)) {
            paths.add(normalizePath(coverImage));
            return paths;
        }
        for (String id : map.keySet()) {
            if (id.toLowerCase().contains("cover")) {
                paths.add(normalizePath(map.get(id)));
            }
        }
        return paths;
    }

    /**
     * Fills spine, spineIndexes, tocItem and toc. Without a spine element, each HTML entry in
     * case-insensitive path order joins the reading order, and an ncx entry serves as TOC, the
     * last one in that order if there are several. The TOC is read only after spineIndexes is
     * complete, because TOC parsing keeps just the entries found there.
     */
    private static void readSpine(EpubBook book, Map<String, String> map) {
        String baseDir;
        Element spineElement = DomUtils.getFirstElement(book.opfRoot, "http://www.idpf.org/2007/opf", "spine");
        int index = 0;
        if (spineElement == null) {
            ArrayList<String> paths = new ArrayList<>(book.itemsByPath.keySet());
            Collections.sort(paths, String.CASE_INSENSITIVE_ORDER);
            for (String path : paths) {
                EpubResource resource = book.itemsByPath.get(path);
                if ("ncx".equalsIgnoreCase(resource.file.extension)) {
                    book.tocItem = resource;
                } else if ("htm".equalsIgnoreCase(resource.file.extension) || "html".equalsIgnoreCase(resource.file.extension) || "xhtml".equalsIgnoreCase(resource.file.extension)) {
                    book.spine.add(resource);
                    book.spineIndexes.put(resource.path, Integer.valueOf(index));
                    index++;
                }
            }
        } else {
            book.tocItem = findTocItem(DomUtils.getAttrNs(spineElement, "http://www.idpf.org/2007/opf", "toc"), book.itemsByPath);
            if (book.tocItem == null) {
                DebugLog.logDebugTag("EPUB", "Couldn't find TOC resource!");
            }
            // itemrefs are collected from the whole package document, not just the spine element.
            // An idref absent from the manifest is tried as a path itself; one that resolves to no
            // entry is skipped without taking a position, so indexes stay contiguous.
            NodeList itemRefs = book.opfRoot.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "itemref");
            int spineIndex = 0;
            for (; index < itemRefs.getLength(); index++) {
                String idRef = DomUtils.getAttrNs((Element) itemRefs.item(index), "http://www.idpf.org/2007/opf", "idref");
                if (!AppUtils.isBlank(idRef)) {
                    String href = map.get(idRef);
                    if (href != null) {
                        idRef = href;
                    }
                    EpubResource resource = findItemByPath(book.itemsByPath, idRef);
                    if (resource != null) {
                        book.spine.add(resource);
                        // A document referenced twice appears twice in spine, but spineIndexes
                        // keeps its later position.
                        book.spineIndexes.put(resource.path, Integer.valueOf(spineIndex));
                        spineIndex++;
                    }
                }
            }
        }
        if (book.tocItem != null) {
            Document tocDocument = DomUtils.parseDocument(EpubParser.class, book.tocItem.getBytes(), "UTF-8");
            if (tocDocument != null) {
                // baseDir is the TOC document's folder plus a slash, so relative links resolve to
                // the same keys as itemsByPath. When stripLastSegment returns a string of the same
                // length, the TOC sits at the top level and baseDir is empty.
                String tocDir = AppUtils.stripLastSegment(book.tocItem.path);
                if (tocDir.length() != book.tocItem.path.length()) {
                    baseDir = tocDir + "/";
                } else {
                    baseDir = "";
                }
                // An NCX navMap takes precedence and the return skips the nav lookup; otherwise an
                // HTML nav of type toc is tried, and toc stays null if neither exists.
                Element navMap = DomUtils.getFirstElement(tocDocument.getDocumentElement(), "http://www.daisy.org/z3986/2005/ncx/", "navMap");
                if (navMap != null) {
                    book.toc = parseNcxPoints(navMap.getChildNodes(), book.spineIndexes, baseDir);
                    return;
                }
                NodeList navElements = tocDocument.getDocumentElement().getElementsByTagName("nav");
                if (navElements != null) {
                    book.toc = parseNavToc(navElements, book.spineIndexes, baseDir);
                }
            }
        }
    }

    /**
     * Tries to make a cover from one candidate entry. SVG files are drawn at coverWidth by
     * coverHeight, entries with type 16384 give their bytes, and HTML pages are searched for an
     * SVG image, then an img, and as a last step rendered themselves. Any other entry is ignored,
     * leaving the cover unset so the caller moves on to the next candidate.
     */
    private static void readItem(EpubBook book, Set<String> pending, EpubResource resource, String charset) {
        int maxSize = Theme.thumbSize;
        if ("svg".equalsIgnoreCase(resource.file.extension)) {
            book.coverBitmap = ImageUtils.loadSvgDefault(new ByteArrayInputStream(resource.getBytes()), book.coverWidth, book.coverHeight);
            return;
        }
        if (resource.file.type == 16384) {
            book.coverBytes = resource.getBytes();
            return;
        }
        if (!"htm".equalsIgnoreCase(resource.file.extension) && !"html".equalsIgnoreCase(resource.file.extension) && !"xhtml".equalsIgnoreCase(resource.file.extension)) {
            return;
        }
        NodeList bodies = DomUtils.parseDocument(EpubParser.class, resource.getBytes(), charset).getDocumentElement().getElementsByTagName("body");
        if (bodies != null) {
            if (bodies.getLength() == 0) {
                return;
            }
            Node bodyNode = bodies.item(0);
            if (bodyNode == null) {
                return;
            }
            Element body = (Element) bodyNode;
            // A true result means a cover was set or its image path was added to pending; either
            // way the page itself is not rendered.
            if (findCoverImage(book, pending, body, maxSize, true)) {
                return;
            }
            if (findCoverImage(book, pending, body, maxSize, false)) {
                return;
            }
            // No image found: render the page markup itself.
            LoadResult<Bitmap> rendered = ImageUtils.loadImage(IntentUtils.toStream(DomUtils.toXmlString(bodyNode)), null, maxSize);
            book.coverBitmap = rendered != null ? rendered.getResult() : null;
        }
    }

    /**
     * Finds the first usable image in the page body: with svg true it looks at SVG image elements,
     * otherwise at HTML img elements. Returns false when none is usable or when anything throws.
     */
    private static boolean findCoverImage(EpubBook book, Set<String> pending, Element body, int maxSize, boolean svg) {
        try {
            NodeList images = body.getElementsByTagName(svg ? "image" : "img");
            if (images != null) {
                if (images.getLength() <= 0) {
                    return false;
                }
                int index = 0;
                int width;
                int height;
                String href;
                while (true) {
                    Rect rect = null;
                    href = null;
                    if (index < images.getLength()) {
                        Element image = (Element) images.item(index);
                        if (svg) {
                            Node parentNode = image.getParentNode();
                            if (parentNode != null) {
                                Element parent = (Element) parentNode;
                                if (parent.hasAttribute("viewBox")) {
                                    // The viewBox must be exactly four integers separated by
                                    // single spaces and becomes a Rect, so "0 0 600 800" gives
                                    // width 600 and height 800. A decimal value throws, which ends
                                    // the whole search through the outer catch.
                                    String[] viewBox = parent.getAttribute("viewBox").split(" ");
                                    if (viewBox.length == 4) {
                                        rect = new Rect(Integer.parseInt(viewBox[0]), Integer.parseInt(viewBox[1]), Integer.parseInt(viewBox[2]), Integer.parseInt(viewBox[3]));
                                    }
                                }
                            }
                            if (rect != null && image.hasAttribute("xlink:href")) {
                                href = image.getAttribute("xlink:href");
                                if (href != null) {
                                    width = rect.width();
                                    height = rect.height();
                                    break;
                                }
                            }
                            // Without a usable viewBox, integer width and height attributes with a
                            // positive height size the image instead; a parse failure just moves
                            // on to the next element.
                            if (image.hasAttribute("width") && image.hasAttribute("height")) {
                                try {
                                    width = Integer.parseInt(image.getAttribute("width"));
                                    height = Integer.parseInt(image.getAttribute("height"));
                                    if (image.hasAttribute("xlink:href")) {
                                        href = image.getAttribute("xlink:href");
                                        if (href != null && height > 0) {
                                            break;
                                        }
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        }
                        // SVG elements that gave no size and href are skipped here; an img needs
                        // only a src, and its size stays 0 so no scaling is done.
                        if (svg || !image.hasAttribute("src")) {
                            index++;
                            continue;
                        }
                        href = image.getAttribute("src");
                        if (href == null) {
                            index++;
                            continue;
                        }
                    }
                    // Reached with href set from an img, or with href null once every element has
                    // been tried.
                    width = 0;
                    height = 0;
                    break;
                }
                if (href != null) {
                    String path = normalizePath(href);
                    // The normalized path is looked up directly in itemsByPath, so it must already
                    // be in the opfDir-relative form.
                    EpubResource resource = book.itemsByPath.get(path);
                    if (width > 0 && height > 0) {
                        // The size is scaled with ImageUtils.computeScaledSize against maxSize and
                        // replaced only when both results are positive.
                        Point scaledSize = ImageUtils.computeScaledSize(width, height, maxSize);
                        if (scaledSize.x > 0 && scaledSize.y > 0) {
                            width = scaledSize.x;
                            height = scaledSize.y;
                        }
                    }
                    if (resource != null) {
                        // The target of an SVG image element is drawn as SVG at the computed size;
                        // the target of an img is kept as raw bytes.
                        if (svg) {
                            book.coverBitmap = ImageUtils.loadSvgDefault(new ByteArrayInputStream(resource.getBytes()), width, height);
                            return true;
                        }
                        book.coverBytes = resource.getBytes();
                        return true;
                    }
                    // Not listed yet: remember it so it is read when the entry shows up.
                    pending.add(path);
                    book.coverWidth = width;
                    book.coverHeight = height;
                    return true;
                }
                return false;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    /**
     * Builds entries from navPoint elements (DOM type 1 is an element) among the given nodes,
     * recursing into each point's children for nested points. The content src is decoded (the raw
     * value is kept when decoding gives null) and put behind baseDir; AppUtils.stripFragment gives
     * the path looked up in the spine map and AppUtils.getFragment the anchor. A point outside the
     * spine is dropped with all its nested points. A null list gives an empty list, and leaf
     * points get an empty children list.
     */
    private static List<TocEntry> parseNcxPoints(NodeList nodeList, Map<String, Integer> map, String baseDir) {
        if (nodeList == null) {
            return new ArrayList<>();
        }
        List<TocEntry> entries = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            if (item.getNodeType() == 1 && "navPoint".equals(item.getLocalName())) {
                Element element = (Element) item;
                String src = DomUtils.getAttrNs(DomUtils.getFirstElement(element, "http://www.daisy.org/z3986/2005/ncx/", "content"), "http://www.daisy.org/z3986/2005/ncx/", "src");
                String decodedSrc = UriUtils.decodeUrl(src, "UTF-8");
                if (decodedSrc != null) {
                    src = decodedSrc;
                }
                String normalizedSrc = AppUtils.normalizeDots(baseDir + src);
                String path = AppUtils.stripFragment(normalizedSrc);
                // The label is the text of the first text element inside the point's first
                // navLabel.
                Element labelText = DomUtils.getFirstElement(DomUtils.getFirstElement(element, "http://www.daisy.org/z3986/2005/ncx/", "navLabel"), "http://www.daisy.org/z3986/2005/ncx/", "text");
                Integer index = map.get(path);
                TocEntry entry = index != null ? new TocEntry(path, DomUtils.getElementText(labelText), null, parseNcxPoints(element.getChildNodes(), map, baseDir), AppUtils.getFragment(normalizedSrc), index.intValue()) : null;
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }
}
