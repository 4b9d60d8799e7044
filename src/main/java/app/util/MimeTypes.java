package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members. All state sits in the static fields below, filled once by the static
 * block when the JVM initializes the class, so every lookup after that sees the full tables.
 * Nothing writes to the maps once the static block finishes, since register is private and is
 * called only there.
 */
public final class MimeTypes {
    /**
     * Key is an extension exactly as passed to register (all lower case in the static block),
     * value the MIME types registered for it in call order; index 0 is what getMimeType returns.
     * Entries are never removed and duplicates are kept. This field and the next must stay above
     * the static block: static initializers run in text order, so a map declared below it would
     * still be null when register runs and would throw NullPointerException. The 1300 is only an
     * initial capacity; the map grows past it on its own.
     */
    private final static Map<String, List<String>> extensionToMimes = new LinkedHashMap<>(1300);
    /**
     * Key is a MIME type, value the extensions registered under it in call order; getExtension
     * returns index 0. Key order is first-registration order, and the wildcard branches of
     * getExtensions and getExtension, as well as the text scan in getTextExtensions, all follow
     * it.
     */
    private final static Map<String, List<String>> mimeToExtensions = new LinkedHashMap<>(1300);

    /**
     * Does nothing itself: the first call to any member runs the static block, so startup calls
     * this to fill the tables before the first lookup needs them.
     */
    public static void init(Context context) {
    }

    /**
     * Returns the keystore names in the same comma-bracketed form the predicates use, with a comma
     * at both ends, so a caller can test membership with contains("," + ext + ","). The four names
     * are the ones isComicOrKeystore checks in its second clause, but the two strings are separate
     * literals, so changing one leaves the other as it is.
     */
    public static String getKeystoreExtensions() {
        return ",jks,bks,pkcs12,uber,";
    }
    
    // Only the first MIME type passed is registered for the extension.
    private static void register(String ext, String... mimes) {
        // Extra arguments are ignored, and a call with none throws ArrayIndexOutOfBoundsException;
        // every call in the static block passes exactly one. An extension with several types is
        // therefore registered by one call per type, as tga and avi are.
        String mime = mimes[0];
        // Links the extension under the MIME. There is no duplicate check: tcl is registered twice
        // with "application/x-tcl", so that list holds "tcl" twice and getExtensions returns it
        // twice.
        if (mimeToExtensions.containsKey(mime)) {
            mimeToExtensions.get(mime).add(ext);
        } else {
            List<String> exts = new ArrayList<>();
            exts.add(ext);
            mimeToExtensions.put(mime, exts);
        }
        // Links the MIME under the extension in the same way. The first call for an extension
        // fixes its index-0 type and later calls only append: pcd gets "image/pcd" and then
        // "image/x-photo-cd", so getMimeType("pcd") returns "image/pcd".
        if (extensionToMimes.containsKey(ext)) {
            extensionToMimes.get(ext).add(mime);
        } else {
            List<String> mimeList = new ArrayList<>();
            mimeList.add(mime);
            extensionToMimes.put(ext, mimeList);
        }
    }
    
    /**
     * Each is... predicate wraps the lowered extension in commas and searches a list that also
     * starts and ends with a comma, so only whole entries match: "doc" finds ",doc," while "oc"
     * fails because ",oc," never occurs. Here the ebook test runs first, then the office list,
     * then isText, which may build the text list on its first call. Null or empty gives false.
     * Examples: "DOCX" is true via the office list, "fb2" via isEbook, "csv" via isText, and "zip"
     * is false.
     */
    public static boolean isDocument(String ext) {
        return isEbook(ext) || 
                (!TextUtils.isEmpty(ext) && ",doc,dot,wbk,docx,docm,dotx,dotm,docb,xls,xlt,xlm,xlsx,xlsm,xltx,xltm,xlsb,xla,xlam,xll,xlw,ppt,pot,pps,pptx,pptm,potx,potm,ppam,ppsx,ppsm,sldx,sldm,".contains("," + ext.toLowerCase() + ","))
                || isText(ext);
    }
    
    public static String[] getExtensionsForTypes(List<String> types) {
        Set<String> list = new HashSet<>();
        for (String key : mimeToExtensions.keySet()) {
            key = key.toLowerCase();
            if (types.contains(key)) {
                List<String> exts = mimeToExtensions.get(key);
                if (exts != null) {
                    for (String ext : exts) {
                        if (!list.contains(ext)) list.add(ext);
                    }
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Cache for getTextExtensions: null until isText first needs it, then built once and never
     * rebuilt. Its initializer runs before the static block, so the list is built later from the
     * filled tables.
     */
    private static String textExtensions = null;
    
    /**
     * Builds the comma-bracketed list that isText searches. It starts with a fixed head of
     * extensions. Then, for each MIME key starting with "text/" in registration order, it appends
     * all that key's extensions joined by commas, plus a trailing comma. After ",sql," it first
     * appends "properties," for "text/x-java-properties", then "kt,kts," for "text/x-kt", so every
     * entry stays between commas. The scan uses every type an extension has, not just the first:
     * "pm" counts as text through "text/x-script.perl-module" although getMimeType("pm") is
     * "image/x-xpixmap".
     */
    private static String getTextExtensions() {
        if (textExtensions == null) {
            // Head of the list: names taken as text regardless of the tables. This matters for
            // names registered only under non-text types, such as json ("application/json") or sh
            // ("application/x-sh"), and for names not registered at all, such as ini.
            textExtensions = ",micfg,mic,xml,json,php,htaccess,kt,kts,smali,java,groovy,kotlin,gradle,js,prop,nomedia,conf,sw,config,log,ini,rc,sh,csh,py,bat,md,mdown,markdown,cfg,c++,c,h,cpp,hpp,inf,sql,";
            for (String mime : mimeToExtensions.keySet()) {
                if (mime.startsWith("text/")) textExtensions += TextUtils.join(",", getExtensions(mime)) + ",";
            }
        }
        return textExtensions;
    }

    /**
     * Name test only; the tables are not consulted. The three names are also in isEbook's list, so
     * any extension true here is true there.
     */
    public static boolean isKindle(String ext) {
        return !TextUtils.isEmpty(ext) && ",mobi,prc,azw,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Two independent clauses. The only comic name tested is "cbr", while isComic accepts four,
     * and the keystore names match getKeystoreExtensions. Null or empty is false in both clauses.
     */
    public static boolean isComicOrKeystore(String ext) {
        return (!TextUtils.isEmpty(ext) && ",cbr,".contains("," + ext.toLowerCase() + ",")) ||
               (!TextUtils.isEmpty(ext) && ",jks,bks,pkcs12,uber,".contains("," + ext.toLowerCase() + ","));
    }

    /**
     * Name test only; the registered types play no part, e.g. m3u has "audio/x-mpegurl" and pls
     * "audio/x-scpls". Null or empty gives false.
     */
    public static boolean isPlaylist(String ext) {
        return !TextUtils.isEmpty(ext) && ",m3u,m3u8,pls,xspf,b4s,asx,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Feeds isDocument. Holds the three names of isKindle plus pdf, epub and fb2, matched
     * case-insensitively.
     */
    public static boolean isEbook(String ext) {
        return !TextUtils.isEmpty(ext) && ",pdf,epub,fb2,mobi,prc,azw,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Does not test for an archive. It returns true for any non-empty extension except mil, mit,
     * mia and the four comic names, so "zip" and "txt" both give true, while "cbz" and "MIL" give
     * false. Null or empty gives false. The three excluded names are registered as
     * "application/zip" at the end of the static block.
     */
    public static boolean isNonComicArchive(String ext) {
        return !TextUtils.isEmpty(ext) && !",mil,mit,mia,".contains("," + ext.toLowerCase() + ",") && !isComic(ext);
    }

    /**
     * Accepts cbz, cbr, cbt and cb7 only, case-insensitively; isNonComicArchive calls it to
     * exclude these names.
     */
    public static boolean isComic(String ext) {
        return !TextUtils.isEmpty(ext) && ",cbz,cbr,cbt,cb7,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Matroska-family names only; isAudioOrVideo calls it first.
     */
    public static boolean isMatroska(String ext) {
        return !TextUtils.isEmpty(ext) && ",mkv,mka,webm,mk3d,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Names of MP4-family containers. mp4 also appears in isAudioOrVideo's own list, which changes
     * nothing since the clauses are OR'd.
     */
    public static boolean isMp4Container(String ext) {
        return !TextUtils.isEmpty(ext) && ",3g2,mov,3gp,m4v,mp4,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Three clauses checked left to right with short-circuit: isMatroska, isMp4Container, then the
     * audio list. "webm" is true at the first clause, "MOV" at the second and "flac" at the third;
     * null or empty is false in all three. isMedia returns exactly this.
     */
    public static boolean isAudioOrVideo(String ext) {
        return isMatroska(ext) || isMp4Container(ext) ||
               (!TextUtils.isEmpty(ext) && ",mp4,ogg,mp3,flac,m4a,m4p,wmv,wma,wav,ra,rm,m4b,aif,aiff,aifc,dsf,opus,"
                    .contains("," + ext.toLowerCase() + ","));
    }

    /**
     * The only predicate that depends on the tables: the first call builds and caches the list in
     * getTextExtensions, and later calls reuse it. Case-insensitive: "LOG" is lowered to "log",
     * which the fixed head contains.
     */
    public static boolean isText(String ext) {
        return !TextUtils.isEmpty(ext) && (getTextExtensions().contains("," + ext.toLowerCase() + ","));
    }

    /**
     * Accepts ttf, otf and ttc by name only; the tables are not read, and null or empty is false.
     */
    public static boolean isFont(String ext) {
        return !TextUtils.isEmpty(ext) && ",ttf,otf,ttc,".contains("," + ext.toLowerCase() + ",");
    }

    /**
     * Matches tif and tiff by name, independent of their registered types.
     */
    public static boolean isTiff(String ext) {
        return !TextUtils.isEmpty(ext) && ",tif,tiff,".contains("," + ext.toLowerCase() + ",");
    }
    
    public static boolean isRawImage(String ext) {
        return !TextUtils.isEmpty(ext) && ",3fr,ari,arw,bay,crw,cr2,cap,data,dcs,dcr,dng,drf,eip,erf,fff,gpr,iiq,k25,kdc,mdc,mef,mos,mrw,nef,nrw,obm,orf,pef,ptx,pxn,r3d,raf,raw,rwl,rw2,rwz,sr2,srf,srw,x3f,".contains("," + ext.toLowerCase() + ",");
    }
    
    /**
     * Only the exact name svg, ignoring case.
     */
    public static boolean isSvg(String ext) {
        return !TextUtils.isEmpty(ext) && ",svg,".contains("," + ext.toLowerCase() + ",");
    }
    
    /**
     * Wider than the keystore list: it also accepts key, certificate, request and PKCS container
     * names. Some overlap other groups; pem, for instance, is registered as "text/plain", so
     * isText("pem") is true as well.
     */
    public static boolean isCertificate(String ext) {
        return !TextUtils.isEmpty(ext) && ",jks,bks,ks,jce,jceks,keystore,ubr,uber,pk8,p8,p12,p10,csr,p7b,spc,p7c,p7m,p7r,p7s,p7a,key,cer,crl,crt,der,pem,pfx,".contains("," + ext.toLowerCase() + ",");
    }
    
    /**
     * tga has eight registered types, but this test checks only the name.
     */
    public static boolean isTga(String ext) {
        return !TextUtils.isEmpty(ext) && ",tga,".contains("," + ext.toLowerCase() + ",");
    }
    
    /**
     * Accepts ico and cur, case-insensitively; null or empty is false.
     */
    public static boolean isIcon(String ext) {
        return !TextUtils.isEmpty(ext) && ",ico,cur,".contains("," + ext.toLowerCase() + ",");
    }
    
    /**
     * Gives the same answer as isAudioOrVideo for every input.
     */
    public static boolean isMedia(String ext) {
        return isAudioOrVideo(ext);
    }
    
    /**
     * Unlike the other predicates there is no empty check: ext must be non-null, since toLowerCase
     * is called on it directly. An empty string gives false because ",," is not in the list.
     */
    public static boolean isMarkup(String ext) {
        return ",htm,html,xml,php,".contains("," + ext.toLowerCase() + ",");
    }
    
    public static String getMimeType(String ext) {
        if (!TextUtils.isEmpty(ext)) {
            List<String> mimes = extensionToMimes.get(ext.toLowerCase());
            // The size check is only a guard; register never leaves a list empty.
            if (mimes != null && mimes.size() > 0) return mimes.get(0);
        }
        return null;
    }

    /**
     * Returns all extensions for a type as a new array, or null when none match or the input is
     * null or empty. The type is matched with its case as given; only extensions are lowered here.
     */
    public static String[] getExtensions(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            List<String> exts = null;
            if (mimeType.endsWith("/*")) {
                String base = mimeType.substring(0,mimeType.length() - 1);
                exts = new ArrayList<String>();
                for (String mime : mimeToExtensions.keySet()) {
                    if (mime.startsWith(base)) {
                        exts.addAll(mimeToExtensions.get(mime));
                    }
                }
            } else {
                exts = mimeToExtensions.get(mimeType);
            }
            // An absent key and an empty wildcard result both end as null, never as an empty
            // array.
            if (exts != null && exts.size() > 0) {
                return exts.toArray(new String[exts.size()]);
            }
        }
        return null;
    }
    
    public static String getExtension(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            List<String> exts = null;
            if (mimeType.endsWith("/*")) {
                String base = mimeType.substring(0,mimeType.length() - 1);
                exts = new ArrayList<String>();
                // Returns at the first matching key; its list always has an entry, so get(0)
                // cannot fail. If no key matches, the empty list set just above remains and yields
                // null below.
                for (String mime : mimeToExtensions.keySet()) {
                    if (mime.startsWith(base)) {
                        return mimeToExtensions.get(mime).get(0);
                    }
                }
            } else {
                exts = mimeToExtensions.get(mimeType);
            }
            if (exts != null && exts.size() > 0) return exts.get(0);
        }
        return null;
    }
    
    static {
        // Runs once at class initialization, in text order, and the order matters. The first call
        // for an extension decides what getMimeType returns, and the first call for a type decides
        // what getExtension returns. A type's first appearance decides where it sits in the
        // wildcard and text scans. Inserting an entry before an existing one for the same
        // extension or type changes those answers. This first group gives raw camera formats their
        // own image types.
        register("cr2", "image/x-canon-cr2");
        register("crw", "image/x-canon-crw");
        register("dng", "image/x-adobe-dng");
        register("erf", "image/x-epson-erf");
        register("raf", "image/x-fuji-raf");
        register("dcr", "image/x-kodak-dcr");
        register("k25", "image/x-kodak-k25");
        register("kdc", "image/x-kodak-kdc");
        register("mrw", "image/x-minolta-mrw");
        register("nef", "image/x-nikon-nef");
        register("orf", "image/x-olympus-orf");
        register("raw", "image/x-panasonic-raw");
        register("pef", "image/x-pentax-pef");
        register("x3f", "image/x-sigma-x3f");
        register("srf", "image/x-sony-srf");
        register("sr2", "image/x-sony-sr2");
        register("arw", "image/x-sony-arw");
        register("3fr", "image/*");
        register("ari", "image/*");
        register("bay", "image/*");
        register("cap", "image/*");
        register("dcs", "image/*");
        register("drf", "image/*");
        register("eip", "image/*");
        register("fff", "image/*");
        register("gpr", "image/*");
        register("iiq", "image/*");
        register("mdc", "image/*");
        register("mef", "image/*");
        register("mos", "image/*");
        register("nrw", "image/*");
        register("obm", "image/*");
        register("ptx", "image/*");
        register("pxn", "image/*");
        register("r3d", "image/*");
        register("rwl", "image/*");
        register("rw2", "image/*");
        register("rwz", "image/*");
        register("srw", "image/*");
        register("tif", "image/*");
        register("data", "image/*");
        // Individual image, container and other types follow. Several extensions below are
        // registered more than once, with one call per alternative type.
        register("bpg", "image/bpg");
        register("flif", "image/flif");
        register("acsm", "application/vnd.adobe.adept+xml");
        register("dds", "image/x-dds");
        register("dxt", "image/x-dxt");
        register("pcd", "image/pcd");
        register("pcd", "image/x-photo-cd");
        // tga gets eight types in a row, and getMimeType returns only "image/x-tga". Each of the
        // eight types still maps back to tga, so getExtension on any of them gives "tga",
        // including the slash-less "targa" by exact lookup.
        register("tga", "image/x-tga");
        register("tga", "image/tga");
        register("tga", "image/x-targa");
        register("tga", "image/targa");
        register("tga", "application/tga");
        register("tga", "application/x-tga");
        register("tga", "application/x-targa");
        register("tga", "targa");
        // The first key with the "text/" prefix, so "properties" is the first name the text scan
        // appends after the fixed head.
        register("properties", "text/x-java-properties");
        register("vrm", "x-world/x-vrml");
        register("vrml", "x-world/x-vrml");
        register("wrl", "x-world/x-vrml");
        register("sisx", "x-epoc/x-sisx-app");
        register("ovpn", "application/x-openvpn-profile");
        register("webp", "image/webp");
        register("torrent", "application/x-bittorrent");
        register("wv", "audio/wv");
        register("wv", "application/x-wavpack");
        register("wv", "audio/wavpack");
        register("wv", "audio/x-wavpack");
        register("rmvb", "application/vnd.rn-realmedia-vbr");
        // webm is registered under video first and audio second. getMimeType("webm") therefore
        // gives "video/webm", while "audio/webm" later also collects weba.
        register("webm", "video/webm");
        register("webm", "audio/webm");
        // Three names share "video/mp2t"; getExtension on that type gives "ts", the first of them.
        register("ts", "video/mp2t");
        register("m2t", "video/mp2t");
        register("m2ts", "video/mp2t");
        register("3gpp", "video/3gpp");
        register("3gpp", "audio/3gpp");
        register("3gpp2", "video/3gpp2");
        register("amr", "audio/amr");
        register("awb", "audio/amr-wb");
        register("ape", "audio/x-monkeys-audio");
        register("flac", "audio/flac");
        register("alac", "audio/alac");
        // mka is audio, while mkv, mk3d and mks share "video/x-matroska", whose first extension is
        // mkv.
        register("mka", "audio/x-matroska");
        register("mkv", "video/x-matroska");
        register("mk3d", "video/x-matroska");
        register("mks", "video/x-matroska");
        register("arsc", "application/android-resource+arsc");
        // kt and kts are text through both the fixed head and this "text/x-kt" type. A name listed
        // in both places appears twice in the text list, which does not change the result of the
        // comma search.
        register("kt", "text/x-kt");
        register("kts", "text/x-kt");
        register("smali", "text/x-smali");
        // From here the entries run mostly alphabetically by extension, with other entries
        // interleaved; lookups depend on position, not on alphabet.
        register("123", "application/vnd.lotus-1-2-3");
        register("3dml", "text/vnd.in3d.3dml");
        register("3g2", "video/3gpp2");
        register("3gp", "video/3gpp");
        // The first use of "application/octet-stream", so getExtension on that type returns "a"
        // although many later extensions share it.
        register("a", "application/octet-stream");
        register("aab", "application/x-authorware-bin");
        register("aac", "audio/x-aac");
        register("aam", "application/x-authorware-map");
        register("aas", "application/x-authorware-seg");
        register("abw", "application/x-abiword");
        register("acc", "application/vnd.americandynamics.acc");
        register("ace", "application/x-ace-compressed");
        register("acu", "application/vnd.acucobol");
        register("acutc", "application/vnd.acucorp");
        register("adp", "audio/adpcm");
        register("aep", "application/vnd.audiograph");
        register("afm", "application/x-font-type1");
        register("afp", "application/vnd.ibm.modcap");
        register("ai", "application/postscript");
        register("dsf", "audio/dsd");
        register("aif", "audio/x-aiff");
        register("aifc", "audio/x-aiff");
        register("aiff", "audio/x-aiff");
        register("air", "application/vnd.adobe.air-application-installer-package+zip");
        register("ami", "application/vnd.amiga.ami");
        register("apk", "application/vnd.android.package-archive");
        register("application", "application/x-ms-application");
        register("apr", "application/vnd.lotus-approach");
        register("asf", "video/x-ms-asf");
        register("asm", "text/x-asm");
        register("aso", "application/vnd.accpac.simply.aso");
        register("b4s", "application/x-winamp");
        // asx gets three types, and getMimeType returns "application/x-mplayer2". In
        // "video/x-ms-asf" asx follows asf, which was registered just above, so getExtension on
        // that type gives "asf".
        register("asx", "application/x-mplayer2");
        register("asx", "video/x-ms-asf");
        register("asx", "video/x-ms-asf-plugin");
        register("atc", "application/vnd.acucorp");
        register("atom", "application/atom+xml");
        register("atomcat", "application/atomcat+xml");
        register("atomsvc", "application/atomsvc+xml");
        register("atx", "application/vnd.antix.game-component");
        register("au", "audio/basic");
        register("avi", "video/avi");
        register("avi", "audio/avi");
        register("avi", "video/vnd.avi");
        register("avi", "video/msvideo");
        register("avi", "video/x-msvideo");
        register("avi", "audio/aiff");
        register("avi", "application/x-troff-msvideo");
        register("avi", "video/xmpg2");
        register("avi", "image/avi");
        register("iff", "application/x-iff");
        register("iff", "application/iff");
        // mobi gets two ebook types, and the first is the one returned; isEbook and isKindle test
        // the name itself and do not read these.
        register("mobi", "application/x-mobipocket-ebook");
        register("mobi", "application/x-mobipocket");
        register("prc", "application/x-pilot-prc");
        register("aw", "application/applixware");
        register("azf", "application/vnd.airzip.filesecure.azf");
        register("azs", "application/vnd.airzip.filesecure.azs");
        register("lrs", "text/lrs");
        register("lrf", "application/x-sony-bbe");
        register("pobi", "application/x-mobipocket-subscription");
        register("azw3", "application/x-mobi8-ebook");
        register("azw2", "application/x-kindle-application");
        register("azw", "application/vnd.amazon.ebook");
        register("azw1", "application/x-topaz-ebook");
        register("tpz", "application/x-topaz-ebook");
        // bat is registered only under non-text types, but isText still accepts it through the
        // fixed head in getTextExtensions.
        register("bat", "application/bat");
        register("bat", "application/x-bat");
        register("bcpio", "application/x-bcpio");
        register("bdf", "application/x-font-bdf");
        register("bdm", "application/vnd.syncml.dm+wbxml");
        register("bh2", "application/vnd.fujitsu.oasysprs");
        register("hwt", "application/octet-stream");
        register("bin", "application/octet-stream");
        register("bmi", "application/vnd.bmi");
        register("bmp", "image/bmp");
        register("book", "application/vnd.framemaker");
        register("box", "application/vnd.previewsystems.box");
        register("bpk", "application/octet-stream");
        register("btif", "image/prs.btif");
        // First entry for "text/x-c". cc, cpp, cxx, dic, h and hh append to it later, so all of
        // them count as text through the scan.
        register("c", "text/x-c");
        register("c4d", "application/vnd.clonk.c4group");
        register("c4f", "application/vnd.clonk.c4group");
        register("c4g", "application/vnd.clonk.c4group");
        register("c4p", "application/vnd.clonk.c4group");
        register("c4u", "application/vnd.clonk.c4group");
        register("cab", "application/vnd.ms-cab-compressed");
        register("car", "application/vnd.curl.car");
        register("cat", "application/vnd.ms-pki.seccat");
        register("cc", "text/x-c");
        register("cct", "application/x-director");
        register("ccxml", "application/ccxml+xml");
        register("cdbcmsg", "application/vnd.contact.cmsg");
        register("cdf", "application/x-netcdf");
        register("cdkey", "application/vnd.mediastation.cdkey");
        register("cdx", "chemical/x-cdx");
        register("cdxml", "application/vnd.chemdraw+xml");
        register("cdy", "application/vnd.cinderella");
        register("cgm", "image/cgm");
        register("chat", "application/x-chat");
        register("chm", "application/x-chm");
        register("chm", "application/vnd.ms-htmlhelp");
        // Comic archive names: cbz has its own type, while cbr, cbt, cba and cb7 share
        // "application/x-cbr", whose first extension is cbr.
        register("cbz", "application/x-cdisplay");
        register("cbr", "application/x-cbr");
        register("cbt", "application/x-cbr");
        register("cba", "application/x-cbr");
        register("cb7", "application/x-cbr");
        register("chrt", "application/vnd.kde.kchart");
        register("cif", "chemical/x-cif");
        register("cii", "application/vnd.anser-web-certificate-issue-initiation");
        register("cil", "application/vnd.ms-artgalry");
        register("cla", "application/vnd.claymore");
        register("class", "application/java-vm");
        register("clkk", "application/vnd.crick.clicker.keyboard");
        register("clkp", "application/vnd.crick.clicker.palette");
        register("clkt", "application/vnd.crick.clicker.template");
        register("clkw", "application/vnd.crick.clicker.wordbank");
        register("clkx", "application/vnd.crick.clicker");
        register("clp", "application/x-msclip");
        register("cmc", "application/vnd.cosmocaller");
        register("cmdf", "chemical/x-cmdf");
        register("cml", "chemical/x-cml");
        register("cmp", "application/vnd.yellowriver-custom-menu");
        register("cmx", "image/x-cmx");
        register("cod", "application/vnd.rim.cod");
        register("com", "application/x-msdownload");
        // The first "text/plain" entry, so getExtension("text/plain") returns "txt". The many
        // later text/plain names, such as pem and log, become text through the scan.
        register("txt", "text/plain");
        register("prop", "text/plain");
        register("spec", "text/plain");
        register("pem", "text/plain");
        register("sf", "text/plain");
        register("mf", "text/plain");
        register("conf", "text/plain");
        register("md", "text/markdown");
        register("mdown", "text/markdown");
        register("markdown", "text/markdown");
        register("rc", "text/plain");
        register("cpio", "application/x-cpio");
        register("cpp", "text/x-c");
        register("cpt", "application/mac-compactpro");
        register("crd", "application/x-mscardfile");
        register("csh", "application/x-csh");
        register("csml", "chemical/x-csml");
        register("csp", "application/vnd.commonspace");
        register("css", "text/css");
        register("cst", "application/x-director");
        register("csv", "text/csv");
        register("cu", "application/cu-seeme");
        register("curl", "text/vnd.curl");
        register("cww", "application/prs.cww");
        register("cxt", "application/x-director");
        register("cxx", "text/x-c");
        register("daf", "application/vnd.mobius.daf");
        register("dataless", "application/vnd.fdsn.seed");
        register("davmount", "application/davmount+xml");
        // dcr keeps its raw-image type from the first group for getMimeType. This call only adds
        // dcr to the "application/x-director" list, after cct.
        register("dcr", "application/x-director");
        register("dcurl", "text/vnd.curl.dcurl");
        register("dd2", "application/vnd.oma.dd2+xml");
        register("ddd", "application/vnd.fujixerox.ddd");
        register("deb", "application/x-debian-package");
        register("def", "text/plain");
        register("deploy", "application/octet-stream");
        register("dfac", "application/vnd.dreamfactory");
        register("dic", "text/x-c");
        register("diff", "text/plain");
        register("dir", "application/x-director");
        register("dis", "application/vnd.mobius.dis");
        register("dist", "application/octet-stream");
        register("distz", "application/octet-stream");
        register("djv", "image/vnd.djvu");
        register("djvu", "image/vnd.djvu");
        register("dll", "application/x-msdownload");
        register("dmg", "application/octet-stream");
        register("dms", "application/octet-stream");
        register("dna", "application/vnd.dna");
        // doc and dot share "application/msword", whose first extension is doc. isDocument tests
        // these names by its own list, not by these types.
        register("doc", "application/msword");
        register("docm", "application/vnd.ms-word.document.macroenabled.12");
        // docx and xlsx each get the shared "application/vnd.openxmlformats" as a second type.
        // docx is registered first, so getExtension on that shared type gives "docx".
        register("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        register("docx", "application/vnd.openxmlformats");
        register("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        register("xlsx", "application/vnd.openxmlformats");
        register("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        register("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        register("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        register("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        register("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        register("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        register("dot", "application/msword");
        register("dotm", "application/vnd.ms-word.template.macroenabled.12");
        register("dp", "application/vnd.osgi.dp");
        register("dpg", "application/vnd.dpgraph");
        register("dsc", "text/prs.lines.tag");
        register("dtb", "application/x-dtbook+xml");
        register("dtd", "application/xml-dtd");
        register("dts", "audio/vnd.dts");
        register("dtshd", "audio/vnd.dts.hd");
        register("dump", "application/octet-stream");
        register("dif", "video/x-dv");
        register("dv", "video/x-dv");
        register("dvi", "application/x-dvi");
        register("dwf", "model/vnd.dwf");
        register("dwg", "image/vnd.dwg");
        register("dxf", "image/vnd.dxf");
        register("dxp", "application/vnd.spotfire.dxp");
        register("dxr", "application/x-director");
        register("ecelp4800", "audio/vnd.nuera.ecelp4800");
        register("ecelp7470", "audio/vnd.nuera.ecelp7470");
        register("ecelp9600", "audio/vnd.nuera.ecelp9600");
        register("ecma", "application/ecmascript");
        register("edm", "application/vnd.novadigm.edm");
        register("edx", "application/vnd.novadigm.edx");
        register("efif", "application/vnd.picsel");
        register("ei6", "application/vnd.pg.osasli");
        register("elc", "application/octet-stream");
        register("eml", "message/rfc822");
        register("emma", "application/emma+xml");
        register("eol", "audio/vnd.digital-winds");
        register("eot", "application/vnd.ms-fontobject");
        register("eps", "application/postscript");
        register("epub", "application/epub+zip");
        register("epub", "application/epub");
        register("es3", "application/vnd.eszigno3+xml");
        register("esf", "application/vnd.epson.esf");
        register("et3", "application/vnd.eszigno3+xml");
        register("etx", "text/x-setext");
        register("exe", "application/x-msdownload");
        register("ext", "application/vnd.novadigm.ext");
        register("ez", "application/andrew-inset");
        register("ez2", "application/vnd.ezpix-album");
        register("ez3", "application/vnd.ezpix-package");
        register("emd", "audio/emd");
        register("f", "text/x-fortran");
        register("f4v", "video/x-f4v");
        register("f77", "text/x-fortran");
        register("f90", "text/x-fortran");
        register("fbs", "image/vnd.fastbidsheet");
        register("fdf", "application/vnd.fdf");
        register("fe_launch", "application/vnd.denovo.fcselayout-link");
        register("fg5", "application/vnd.fujitsu.oasysgp");
        register("fgd", "application/x-director");
        register("fh", "image/x-freehand");
        register("fh4", "image/x-freehand");
        register("fh5", "image/x-freehand");
        register("fh7", "image/x-freehand");
        register("fhc", "image/x-freehand");
        register("fig", "application/x-xfig");
        register("fli", "video/x-fli");
        register("flo", "application/vnd.micrografx.flo");
        register("flv", "video/x-flv");
        register("flw", "application/vnd.kde.kivio");
        register("flx", "text/vnd.fmi.flexstor");
        register("fly", "text/vnd.fly");
        register("fm", "application/vnd.framemaker");
        register("fnc", "application/vnd.frogans.fnc");
        register("for", "text/x-fortran");
        register("fpx", "image/vnd.fpx");
        register("frame", "application/vnd.framemaker");
        register("fsc", "application/vnd.fsc.weblaunch");
        register("fst", "image/vnd.fst");
        register("ftc", "application/vnd.fluxtime.clip");
        register("fti", "application/vnd.anser-web-funds-transfer-initiation");
        register("fvt", "video/vnd.fvt");
        register("fzs", "application/vnd.fuzzysheet");
        register("g3", "image/g3fax");
        register("gac", "application/vnd.groove-account");
        register("gdl", "model/vnd.gdl");
        register("geo", "application/vnd.dynageo");
        register("gex", "application/vnd.geometry-explorer");
        register("ggb", "application/vnd.geogebra.file");
        register("ggt", "application/vnd.geogebra.tool");
        register("ghf", "application/vnd.groove-help");
        register("gif", "image/gif");
        register("gim", "application/vnd.groove-identity-message");
        register("gmx", "application/vnd.gmx");
        register("gnumeric", "application/x-gnumeric");
        register("gph", "application/vnd.flographit");
        register("gqf", "application/vnd.grafeq");
        register("gqs", "application/vnd.grafeq");
        register("gram", "application/srgs");
        register("gre", "application/vnd.geometry-explorer");
        register("grv", "application/vnd.groove-injector");
        register("grxml", "application/srgs+xml");
        register("gsf", "application/x-font-ghostscript");
        register("gtm", "application/vnd.groove-tool-message");
        register("gtw", "model/vnd.gtw");
        register("gv", "text/vnd.graphviz");
        register("h", "text/x-c");
        register("h261", "video/h261");
        register("h263", "video/h263");
        register("h264", "video/h264");
        register("hbci", "application/vnd.hbci");
        register("hdf", "application/x-hdf");
        register("hh", "text/x-c");
        register("hlp", "application/winhlp");
        register("hpgl", "application/vnd.hp-hpgl");
        register("hpid", "application/vnd.hp-hpid");
        register("hps", "application/vnd.hp-hps");
        register("hqx", "application/mac-binhex40");
        register("htke", "application/vnd.kenameaapp");
        // htm comes before html, so getExtension("text/html") gives "htm". Both are text through
        // the scan, and isMarkup accepts them by name.
        register("htm", "text/html");
        register("html", "text/html");
        register("hhc", "text/plain");
        register("hhk", "text/plain");
        register("hvd", "application/vnd.yamaha.hv-dic");
        register("hvp", "application/vnd.yamaha.hv-voice");
        register("hvs", "application/vnd.yamaha.hv-script");
        register("icc", "application/vnd.iccprofile");
        register("ice", "x-conference/x-cooltalk");
        register("icm", "application/vnd.iccprofile");
        // ico has one type and cur two; isIcon checks the two names directly.
        register("ico", "image/x-icon");
        register("cur", "image/x-win-bitmap");
        register("cur", "application/x-win-bitmap");
        register("ics", "text/calendar");
        register("ief", "image/ief");
        register("ifb", "text/calendar");
        register("ifm", "application/vnd.shana.informed.formdata");
        register("iges", "model/iges");
        register("igl", "application/vnd.igloader");
        register("igs", "model/iges");
        register("igx", "application/vnd.micrografx.igx");
        register("iif", "application/vnd.shana.informed.interchange");
        register("imp", "application/vnd.accpac.simply.imp");
        register("ims", "application/vnd.ms-ims");
        register("in", "text/plain");
        register("ipk", "application/vnd.shana.informed.package");
        register("irm", "application/vnd.ibm.rights-management");
        register("irp", "application/vnd.irepository.package+xml");
        register("iso", "application/octet-stream");
        register("itp", "application/vnd.shana.informed.formtemplate");
        register("ivp", "application/vnd.immervision-ivp");
        register("ivu", "application/vnd.immervision-ivu");
        register("jad", "text/vnd.sun.j2me.app-descriptor");
        register("jam", "application/vnd.jam");
        // java, gradle and groovy are all in the fixed head as well, so they are text whatever
        // their types.
        register("java", "text/x-java-source");
        register("gradle", "text/x-gradle");
        register("groovy", "text/x-java");
        register("jisp", "application/vnd.jisp");
        register("jlt", "application/vnd.hp-jlyt");
        register("jnlp", "application/x-java-jnlp-file");
        register("joda", "application/vnd.joost.joda-archive");
        // getExtension("image/jpeg") gives "jpg", the first of the jpeg names; jfif, added much
        // later, joins this list too.
        register("jpg", "image/jpeg");
        register("jpeg", "image/jpeg");
        register("jpe", "image/jpeg");
        register("jpgm", "video/jpm");
        register("jpgv", "video/jpeg");
        register("jpm", "video/jpm");
        // js and json have "application/..." types and are text only through the fixed head.
        register("js", "application/javascript");
        register("jsonml", "application/jsonml+json");
        register("json", "application/json");
        register("kar", "audio/midi");
        register("karbon", "application/vnd.kde.karbon");
        register("kfo", "application/vnd.kde.kformula");
        register("kia", "application/vnd.kidspiration");
        register("kil", "application/x-killustrator");
        register("kml", "application/vnd.google-earth.kml+xml");
        register("kmz", "application/vnd.google-earth.kmz");
        register("kne", "application/vnd.kinar");
        register("knp", "application/vnd.kinar");
        register("kon", "application/vnd.kde.kontour");
        register("kpr", "application/vnd.kde.kpresenter");
        register("kpt", "application/vnd.kde.kpresenter");
        register("ksh", "text/plain");
        register("ksp", "application/vnd.kde.kspread");
        register("ktr", "application/vnd.kahootz");
        register("ktz", "application/vnd.kahootz");
        register("kwd", "application/vnd.kde.kword");
        register("kwt", "application/vnd.kde.kword");
        register("latex", "application/x-latex");
        register("lbd", "application/vnd.llamagraphics.life-balance.desktop");
        register("lbe", "application/vnd.llamagraphics.life-balance.exchange+xml");
        register("les", "application/vnd.hhe.lesson-player");
        register("lha", "application/octet-stream");
        register("link66", "application/vnd.route66.link66+xml");
        register("list", "text/plain");
        register("list3820", "application/vnd.ibm.modcap");
        register("listafp", "application/vnd.ibm.modcap");
        register("log", "text/plain");
        register("lostxml", "application/lost+xml");
        register("lrf", "application/octet-stream");
        register("lrm", "application/vnd.ms-lrm");
        register("ltf", "application/vnd.frogans.ltf");
        register("lvp", "audio/vnd.lucent.voice");
        register("lwp", "application/vnd.lotus-wordpro");
        register("lzh", "application/octet-stream");
        register("m13", "application/x-msmediaview");
        register("m14", "application/x-msmediaview");
        // m1v is the first "video/mpeg" name, so getExtension("video/mpeg") gives m1v rather than
        // mpg or mpeg; in the same way mp3 just below heads "audio/mpeg".
        register("m1v", "video/mpeg");
        register("mp3", "audio/mpeg");
        register("m2a", "audio/mpeg");
        register("m2v", "video/mpeg");
        register("m3a", "audio/mpeg");
        // m3u8 gets three types; the third has no slash and can be reached only by an exact
        // getExtensions or getExtension call.
        register("m3u", "audio/x-mpegurl");
        register("m3u8", "audio/x-mpegurl");
        register("m3u8", "application/x-mpegurl");
        register("m3u8", "vnd.apple.mpegurl");
        register("m4u", "video/vnd.mpegurl");
        register("m4v", "video/x-m4v");
        register("ma", "application/mathematica");
        register("mag", "application/vnd.ecowin.chart");
        register("maker", "application/vnd.framemaker");
        register("man", "text/troff");
        register("mathml", "application/mathml+xml");
        register("mb", "application/mathematica");
        register("mbk", "application/vnd.mobius.mbk");
        register("mbox", "application/mbox");
        register("mc1", "application/vnd.medcalcdata");
        register("mcd", "application/vnd.mcd");
        register("mcurl", "text/vnd.curl.mcurl");
        register("mdb", "application/x-msaccess");
        register("mdi", "image/vnd.ms-modi");
        register("me", "text/troff");
        register("mesh", "model/mesh");
        register("mfm", "application/vnd.mfmp");
        register("mgz", "application/vnd.proteus.magazine");
        register("maff", "application/x-maff");
        register("mht", "message/rfc822");
        register("mhtml", "message/rfc822");
        register("mid", "audio/midi");
        register("midi", "audio/midi");
        register("mif", "application/vnd.mif");
        register("mime", "message/rfc822");
        register("mj2", "video/mj2");
        register("mjp2", "video/mj2");
        register("mlp", "application/vnd.dolby.mlp");
        register("mmd", "application/vnd.chipnuts.karaoke-mmd");
        register("mmf", "application/vnd.smaf");
        register("mmr", "image/vnd.fujixerox.edmics-mmr");
        register("mny", "application/x-msmoney");
        register("mov", "video/quicktime");
        register("movie", "video/x-sgi-movie");
        register("mp2", "audio/mpeg");
        register("mp2a", "audio/mpeg");
        register("mp4", "video/mp4");
        // m4a is first "audio/mp4a-latm" and then also "audio/mp4" below. getMimeType("m4a") gives
        // the former, while both types list it.
        register("m4a", "audio/mp4a-latm");
        register("m4b", "audio/mp4a-latm");
        register("m4p", "audio/mp4a-latm");
        register("m4a", "audio/mp4");
        register("mp4a", "audio/mp4");
        register("mp4s", "application/mp4");
        register("mp4v", "video/mp4");
        register("mpa", "video/mpeg");
        register("mpc", "application/vnd.mophun.certificate");
        register("mp+", "audio/x-musepack");
        register("mpe", "video/mpeg");
        register("mpeg", "video/mpeg");
        register("mpg4", "video/mp4");
        register("mpga", "audio/mpeg");
        register("mpkg", "application/vnd.apple.installer+xml");
        register("mpm", "application/vnd.blueice.multipass");
        register("mpn", "application/vnd.mophun.application");
        register("mpp", "application/vnd.ms-project");
        register("mtp", "application/vnd.ms-project");
        register("mpy", "application/vnd.ibm.minipay");
        register("mqy", "application/vnd.mobius.mqy");
        register("mrc", "application/marc");
        register("ms", "text/troff");
        register("mscml", "application/mediaservercontrol+xml");
        register("mseed", "application/vnd.fdsn.mseed");
        register("mseq", "application/vnd.mseq");
        register("msf", "application/vnd.epson.msf");
        register("msh", "model/mesh");
        register("msi", "application/x-msdownload");
        register("msl", "application/vnd.mobius.msl");
        register("msty", "application/vnd.muvee.style");
        register("mts", "model/vnd.mts");
        register("mus", "application/vnd.musician");
        register("musicxml", "application/vnd.recordare.musicxml+xml");
        register("mvb", "application/x-msmediaview");
        register("mwf", "application/vnd.mfer");
        register("mxf", "application/mxf");
        register("mxl", "application/vnd.recordare.musicxml");
        register("mxml", "application/xv+xml");
        register("mxs", "application/vnd.triscape.mxs");
        register("mxu", "video/vnd.mpegurl");
        register("n-gage", "application/vnd.nokia.n-gage.symbian.installUninstall");
        register("nb", "application/mathematica");
        register("nc", "application/x-netcdf");
        register("ncx", "application/x-dtbncx+xml");
        register("ngdat", "application/vnd.nokia.n-gage.data");
        register("nlu", "application/vnd.neurolanguage.nlu");
        register("nml", "application/vnd.enliven");
        register("nnd", "application/vnd.noblenet-directory");
        register("nns", "application/vnd.noblenet-sealer");
        register("nnw", "application/vnd.noblenet-web");
        register("npx", "image/vnd.net-fpx");
        register("nsf", "application/vnd.lotus-notes");
        register("nws", "message/rfc822");
        register("o", "application/octet-stream");
        register("oa2", "application/vnd.fujitsu.oasys2");
        register("oa3", "application/vnd.fujitsu.oasys3");
        register("oas", "application/vnd.fujitsu.oasys");
        register("obd", "application/x-msbinder");
        register("obj", "application/octet-stream");
        register("oda", "application/oda");
        register("odb", "application/vnd.oasis.opendocument.database");
        register("odc", "application/vnd.oasis.opendocument.chart");
        register("odf", "application/vnd.oasis.opendocument.formula");
        register("odft", "application/vnd.oasis.opendocument.formula-template");
        register("odg", "application/vnd.oasis.opendocument.graphics");
        register("odi", "application/vnd.oasis.opendocument.image");
        register("odp", "application/vnd.oasis.opendocument.presentation");
        register("ods", "application/vnd.oasis.opendocument.spreadsheet");
        register("odt", "application/vnd.oasis.opendocument.text");
        // oga is the first "audio/ogg" name. ogg, opus and spx append to the same list later,
        // giving oga, ogg, opus, spx, so getExtension("audio/ogg") returns "oga".
        register("oga", "audio/ogg");
        register("ogg", "audio/ogg");
        register("ogg", "application/ogg");
        register("ogg", "audio/x-ogg");
        register("ogg", "application/x-ogg");
        register("ogv", "video/ogg");
        register("ogm", "video/ogg");
        register("opus", "audio/opus");
        register("opus", "audio/ogg");
        register("ogx", "application/ogg");
        register("onepkg", "application/onenote");
        register("onetmp", "application/onenote");
        register("onetoc", "application/onenote");
        register("onetoc2", "application/onenote");
        register("opf", "application/oebps-package+xml");
        register("oprc", "application/vnd.palm");
        register("org", "application/vnd.lotus-organizer");
        register("osf", "application/vnd.yamaha.openscoreformat");
        register("osfpvg", "application/vnd.yamaha.openscoreformat.osfpvg+xml");
        register("otc", "application/vnd.oasis.opendocument.chart-template");
        register("otf", "application/x-font-otf");
        register("otg", "application/vnd.oasis.opendocument.graphics-template");
        register("oth", "application/vnd.oasis.opendocument.text-web");
        register("oti", "application/vnd.oasis.opendocument.image-template");
        register("otm", "application/vnd.oasis.opendocument.text-master");
        register("otp", "application/vnd.oasis.opendocument.presentation-template");
        register("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
        register("ott", "application/vnd.oasis.opendocument.text-template");
        register("oxt", "application/vnd.openofficeorg.extension");
        register("p", "text/x-pascal");
        register("pas", "text/x-pascal");
        register("pbd", "application/vnd.powerbuilder6");
        register("pbm", "image/x-portable-bitmap");
        register("pcf", "application/x-font-pcf");
        register("pcl", "application/vnd.hp-pcl");
        register("pclxl", "application/vnd.hp-pclxl");
        register("pct", "image/x-pict");
        register("pcurl", "application/vnd.curl.pcurl");
        register("pcx", "image/x-pcx");
        register("pdb", "application/vnd.palm");
        register("pdf", "application/pdf");
        register("pfa", "application/x-font-type1");
        register("pfb", "application/x-font-type1");
        register("pfm", "application/x-font-type1");
        register("pfr", "application/font-tdpfr");
        register("pgm", "image/x-portable-graymap");
        register("pgn", "application/x-chess-pgn");
        register("pgp", "application/pgp-encrypted");
        register("pic", "image/x-pict");
        register("pkg", "application/octet-stream");
        register("pki", "application/pkixcmp");
        register("pkipath", "application/pkix-pkipath");
        register("pl", "text/plain");
        register("plb", "application/vnd.3gpp.pic-bw-large");
        register("plc", "application/vnd.mobius.plc");
        register("plf", "application/vnd.pocketlearn");
        // pls has two types; isPlaylist checks only the name.
        register("pls", "audio/x-scpls");
        register("pls", "application/pls+xml");
        register("pml", "application/vnd.ctc-posml");
        register("png", "image/png");
        register("pnm", "image/x-portable-anymap");
        register("portpkg", "application/vnd.macports.portpkg");
        register("pot", "application/vnd.ms-powerpoint");
        register("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        register("ppa", "application/vnd.ms-powerpoint");
        register("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        register("ppd", "application/vnd.cups-ppd");
        register("ppm", "image/x-portable-pixmap");
        register("pps", "application/vnd.ms-powerpoint");
        register("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled.12");
        register("ppt", "application/vnd.ms-powerpoint");
        register("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled.12");
        register("pqa", "application/vnd.palm");
        register("pre", "application/vnd.lotus-freelance");
        register("prf", "application/pics-rules");
        register("ps", "application/postscript");
        register("psd", "image/vnd.adobe.photoshop");
        register("psf", "application/x-font-linux-psf");
        register("ptid", "application/vnd.pvi.ptid1");
        register("pub", "application/x-mspublisher");
        register("pvb", "application/vnd.3gpp.pic-bw-var");
        register("pwn", "application/vnd.3m.post-it-notes");
        register("pwz", "application/vnd.ms-powerpoint");
        register("py", "text/x-python");
        register("pya", "audio/vnd.ms-playready.media.pya");
        register("pyc", "application/x-python-code");
        register("pyo", "application/x-python-code");
        register("pyv", "video/vnd.ms-playready.media.pyv");
        register("qam", "application/vnd.epson.quickanime");
        register("qbo", "application/vnd.intu.qbo");
        register("qfx", "application/vnd.intu.qfx");
        register("qps", "application/vnd.publishare-delta-tree");
        register("qt", "video/quicktime");
        register("qwd", "application/vnd.quark.quarkxpress");
        register("qwt", "application/vnd.quark.quarkxpress");
        register("qxb", "application/vnd.quark.quarkxpress");
        register("qxd", "application/vnd.quark.quarkxpress");
        register("qxl", "application/vnd.quark.quarkxpress");
        register("qxt", "application/vnd.quark.quarkxpress");
        register("ra", "audio/x-pn-realaudio");
        register("ram", "audio/x-pn-realaudio");
        register("ras", "image/x-cmu-raster");
        register("rcprofile", "application/vnd.ipunplugged.rcprofile");
        register("rdf", "application/rdf+xml");
        register("rdz", "application/vnd.data-vision.rdz");
        register("rep", "application/vnd.businessobjects");
        register("res", "application/x-dtbresource+xml");
        register("rgb", "image/x-rgb");
        register("rif", "application/reginfo+xml");
        register("rl", "application/resource-lists+xml");
        register("rlc", "image/vnd.fujixerox.edmics-rlc");
        register("rld", "application/resource-lists-diff+xml");
        register("rm", "application/vnd.rn-realmedia");
        register("rmi", "audio/midi");
        register("rmp", "audio/x-pn-realaudio-plugin");
        register("rms", "application/vnd.jcp.javame.midlet-rms");
        register("rnc", "application/relax-ng-compact-syntax");
        register("roff", "text/troff");
        register("rpm", "application/x-rpm");
        register("rpss", "application/vnd.nokia.radio-presets");
        register("rpst", "application/vnd.nokia.radio-preset");
        register("rq", "application/sparql-query");
        register("rs", "application/rls-services+xml");
        register("rsd", "application/rsd+xml");
        register("rss", "application/rss+xml");
        register("rtf", "application/rtf");
        register("rtx", "text/richtext");
        register("s", "text/x-asm");
        register("saf", "application/vnd.yamaha.smaf-audio");
        register("sbml", "application/sbml+xml");
        register("sc", "application/vnd.ibm.secure-container");
        register("scd", "application/x-msschedule");
        register("scm", "application/vnd.lotus-screencam");
        register("scq", "application/scvp-cv-request");
        register("scs", "application/scvp-cv-response");
        register("scurl", "text/vnd.curl.scurl");
        register("sda", "application/vnd.stardivision.draw");
        register("sdc", "application/vnd.stardivision.calc");
        register("sdd", "application/vnd.stardivision.impress");
        register("sdkd", "application/vnd.solent.sdkm+xml");
        register("sdkm", "application/vnd.solent.sdkm+xml");
        register("sdp", "application/sdp");
        register("sdw", "application/vnd.stardivision.writer");
        register("see", "application/vnd.seemail");
        register("seed", "application/vnd.fdsn.seed");
        register("sema", "application/vnd.sema");
        register("semd", "application/vnd.semd");
        register("semf", "application/vnd.semf");
        register("ser", "application/java-serialized-object");
        register("setpay", "application/set-payment-initiation");
        register("setreg", "application/set-registration-initiation");
        register("sfd-hdstx", "application/vnd.hydrostatix.sof-data");
        register("sfs", "application/vnd.spotfire.sfs");
        register("sgl", "application/vnd.stardivision.writer-global");
        register("sgm", "text/sgml");
        register("sgml", "text/sgml");
        register("sh", "application/x-sh");
        register("shar", "application/x-shar");
        register("shf", "application/shf+xml");
        register("si", "text/vnd.wap.si");
        register("sic", "application/vnd.wap.sic");
        register("sig", "application/pgp-signature");
        register("silo", "model/mesh");
        register("sis", "application/vnd.symbian.installUninstall");
        register("sisx", "application/vnd.symbian.installUninstall");
        register("sit", "application/x-stuffit");
        register("sitx", "application/x-stuffitx");
        register("skd", "application/vnd.koan");
        register("skm", "application/vnd.koan");
        register("skp", "application/vnd.koan");
        register("skt", "application/vnd.koan");
        register("sl", "text/vnd.wap.sl");
        register("slc", "application/vnd.wap.slc");
        register("sldm", "application/vnd.ms-powerpoint.slide.macroenabled.12");
        register("slt", "application/vnd.epson.salt");
        register("smf", "application/vnd.stardivision.math");
        register("snd", "audio/basic");
        register("snf", "application/x-font-snf");
        register("so", "application/octet-stream");
        register("spf", "application/vnd.yamaha.smaf-phrase");
        register("spl", "application/x-futuresplash");
        register("spot", "text/vnd.in3d.spot");
        register("spp", "application/scvp-vp-response");
        register("spq", "application/scvp-vp-request");
        register("spx", "audio/ogg");
        register("src", "application/x-wais-source");
        register("srx", "application/sparql-results+xml");
        register("sse", "application/vnd.kodak-descriptor");
        register("ssf", "application/vnd.epson.ssf");
        register("ssml", "application/ssml+xml");
        register("stc", "application/vnd.sun.xml.calc.template");
        register("std", "application/vnd.sun.xml.draw.template");
        register("stf", "application/vnd.wt.stf");
        register("sti", "application/vnd.sun.xml.impress.template");
        register("stk", "application/hyperstudio");
        register("str", "application/vnd.pg.format");
        register("stw", "application/vnd.sun.xml.writer.template");
        register("sus", "application/vnd.sus-calendar");
        register("susp", "application/vnd.sus-calendar");
        register("sv4cpio", "application/x-sv4cpio");
        register("sv4crc", "application/x-sv4crc");
        register("svd", "application/vnd.svd");
        register("svg", "image/svg+xml");
        register("svgz", "image/svg+xml");
        register("swa", "application/x-director");
        register("swf", "application/x-shockwave-flash");
        register("swi", "application/vnd.arastra.swi");
        register("sxc", "application/vnd.sun.xml.calc");
        register("sxd", "application/vnd.sun.xml.draw");
        register("sxg", "application/vnd.sun.xml.writer.global");
        register("sxi", "application/vnd.sun.xml.impress");
        register("sxm", "application/vnd.sun.xml.math");
        register("sxw", "application/vnd.sun.xml.writer");
        register("t", "text/troff");
        register("tao", "application/vnd.tao.intent-module-archive");
        register("tcap", "application/vnd.3gpp2.tcap");
        register("tcl", "application/x-tcl");
        register("teacher", "application/vnd.smart.teacher");
        register("tex", "application/x-tex");
        register("texi", "application/x-texinfo");
        register("texinfo", "application/x-texinfo");
        register("text", "text/plain");
        register("tfm", "application/x-tex-tfm");
        // Adds tif and then tiff to "image/tiff", so getExtension("image/tiff") returns "tif".
        register("tif", "image/tiff");
        register("tiff", "image/tiff");
        register("tmo", "application/vnd.tmobile-livetv");
        register("tpl", "application/vnd.groove-tool-template");
        register("tpt", "application/vnd.trid.tpt");
        register("tr", "text/troff");
        register("tra", "application/vnd.trueapp");
        register("trm", "application/x-msterminal");
        register("tsv", "text/tab-separated-values");
        // ttc and ttf share one type with ttc first, so getExtension("application/x-font-ttf")
        // returns "ttc".
        register("ttc", "application/x-font-ttf");
        register("ttf", "application/x-font-ttf");
        register("woff2", "font/woff2");
        register("woff", "font/woff");
        register("twd", "application/vnd.simtech-mindmapper");
        register("twds", "application/vnd.simtech-mindmapper");
        register("txd", "application/vnd.genomatix.tuxedo");
        register("txf", "application/vnd.mobius.txf");
        register("u32", "application/x-authorware-bin");
        register("udeb", "application/x-debian-package");
        register("ufd", "application/vnd.ufdl");
        register("ufdl", "application/vnd.ufdl");
        register("umj", "application/vnd.umajin");
        register("unityweb", "application/vnd.unity");
        register("uoml", "application/vnd.uoml+xml");
        register("uri", "text/uri-list");
        register("uris", "text/uri-list");
        register("urls", "text/uri-list");
        register("ustar", "application/x-ustar");
        register("utz", "application/vnd.uiq.theme");
        register("uu", "text/x-uuencode");
        register("vcd", "application/x-cdlink");
        register("vcf", "text/x-vcard");
        register("vcg", "application/vnd.groove-vcard");
        register("vcs", "text/x-vcalendar");
        register("vcx", "application/vnd.vcx");
        register("vis", "application/vnd.visionary");
        register("viv", "video/vnd.vivo");
        register("vor", "application/vnd.stardivision.writer");
        register("vox", "application/x-authorware-bin");
        register("vrml", "model/vrml");
        register("vsd", "application/vnd.visio");
        register("vss", "application/vnd.visio");
        register("vst", "application/vnd.visio");
        register("vsw", "application/vnd.visio");
        register("vtu", "model/vnd.vtu");
        register("vxml", "application/voicexml+xml");
        register("w3d", "application/x-director");
        register("wad", "application/x-doom");
        register("wav", "audio/x-wav");
        register("wax", "audio/x-ms-wax");
        register("wbmp", "image/vnd.wap.wbmp");
        register("wbs", "application/vnd.criticaltools.wbs+xml");
        register("wbxml", "application/vnd.wap.wbxml");
        register("wcm", "application/vnd.ms-works");
        register("wdb", "application/vnd.ms-works");
        register("wiz", "application/msword");
        // wbk appends to the "application/msword" list after doc, dot and wiz.
        register("wbk", "application/msword");
        register("wks", "application/vnd.ms-works");
        register("wm", "video/x-ms-wm");
        register("wma", "audio/x-ms-wma");
        register("wmd", "application/x-ms-wmd");
        register("wmf", "application/x-msmetafile");
        register("wml", "text/vnd.wap.wml");
        register("wmlc", "application/vnd.wap.wmlc");
        register("wmls", "text/vnd.wap.wmlscript");
        register("wmlsc", "application/vnd.wap.wmlscriptc");
        register("wmv", "video/x-ms-wmv");
        register("wmx", "video/x-ms-wmx");
        register("wmz", "application/x-ms-wmz");
        register("wpd", "application/vnd.wordperfect");
        register("wpl", "application/vnd.ms-wpl");
        register("wps", "application/vnd.ms-works");
        register("wqd", "application/vnd.wqd");
        register("wri", "application/x-mswrite");
        register("wrl", "model/vrml");
        register("wsdl", "application/wsdl+xml");
        register("wspolicy", "application/wspolicy+xml");
        register("wtb", "application/vnd.webturbo");
        register("wvx", "video/x-ms-wvx");
        register("x32", "application/x-authorware-bin");
        register("x3d", "application/vnd.hzn-3d-crossword");
        register("xap", "application/x-silverlight-app");
        register("xar", "application/vnd.xara");
        register("xbap", "application/x-ms-xbap");
        register("xbd", "application/vnd.fujixerox.docuworks.binder");
        register("xbm", "image/x-xbitmap");
        register("xdm", "application/vnd.syncml.dm+xml");
        register("xdp", "application/vnd.adobe.xdp+xml");
        register("xdw", "application/vnd.fujixerox.docuworks");
        register("xenc", "application/xenc+xml");
        register("xer", "application/patch-ops-error+xml");
        register("xfdf", "application/vnd.adobe.xfdf");
        register("xfdl", "application/vnd.xfdl");
        register("xht", "application/xhtml+xml");
        register("xhtml", "application/xhtml+xml");
        register("xhvml", "application/xv+xml");
        register("xif", "image/vnd.xiff");
        register("xla", "application/vnd.ms-excel");
        register("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        register("xlb", "application/vnd.ms-excel");
        register("xlc", "application/vnd.ms-excel");
        register("xlm", "application/vnd.ms-excel");
        register("xls", "application/vnd.ms-excel");
        register("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        register("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        register("xlt", "application/vnd.ms-excel");
        register("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        register("xlw", "application/vnd.ms-excel");
        register("xll", "application/excel");
        register("xll", "application/x-excel");
        register("xll", "application/x-dos_ms_excel");
        register("xll", "application/vnd.ms-excel");
        // xml's first type is "application/xml", which getMimeType returns. The second call makes
        // "text/xml" a text key, and fb2 below joins it, so isText("fb2") is true as well.
        register("xml", "application/xml");
        register("xml", "text/xml");
        register("fxml", "text/fxml");
        register("fb2", "application/x-fictionbook");
        register("fb2", "application/fb2+xml");
        register("fb2", "text/xml");
        register("xo", "application/vnd.olpc-sugar");
        register("xop", "application/xop+xml");
        register("xpdl", "application/xml");
        register("xpi", "application/x-xpinstall");
        register("xpm", "image/x-xpixmap");
        register("xpr", "application/vnd.is-xpr");
        register("xps", "application/vnd.ms-xpsdocument");
        register("xpw", "application/vnd.intercon.formnet");
        register("xpx", "application/vnd.intercon.formnet");
        register("xsl", "application/xml");
        register("xslt", "application/xslt+xml");
        register("xsm", "application/vnd.syncml+xml");
        register("xspf", "application/xspf+xml");
        register("xul", "application/vnd.mozilla.xul+xml");
        register("xvm", "application/xv+xml");
        register("xvml", "application/xv+xml");
        register("xwd", "image/x-xwindowdump");
        register("xyz", "chemical/x-xyz");
        register("zaz", "application/vnd.zzazz.deck+xml");
        register("zir", "application/vnd.zul");
        register("zirz", "application/vnd.zul");
        register("zmm", "application/vnd.handheld-entertainment+xml");
        // The entries from here group video, archive and other names outside the alphabetical run.
        register("vro", "application/octet-stream");
        register("vob", "video/dvd");
        register("mpg", "video/mpeg");
        register("vob", "video/mpeg");
        register("trp", "application/octet-stream");
        register("tod", "application/octet-stream");
        register("tp", "video/tp");
        register("nsv", "application/x-winamp");
        register("mpv", "video/mpv");
        register("mpeg4", "video/mp4");
        register("mpeg2", "video/mpeg2");
        register("mod", "video/mod");
        register("mod", "audio/mod");
        register("mod", "audio/x-mod");
        register("zoo", "application/octet-stream");
        register("vendor", "application/octet-stream");
        register("php", "application/x-php");
        register("php", "application/x-httpd-php");
        // tcl was already registered with this type above, so both lists now hold it twice;
        // lookups still return "application/x-tcl" and "tcl".
        register("tcl", "application/x-tcl");
        register("liz", "application/x-liz");
        // Compressed-archive names. None of them is in any predicate's own list; only
        // isNonComicArchive gives true for them, since it accepts every name it does not exclude.
        register("zst", "application/x-zst");
        register("lz4", "application/x-lz4");
        register("lz5", "application/x-lz5");
        register("xz", "application/x-xz");
        register("7z", "application/x-7z-compressed");
        // zip takes seven types, the first "application/zip". That list later gets zipx and the
        // three names at the end of the block, so getExtensions on it returns zip, zipx, mil, mit,
        // mia.
        register("zip", "application/zip");
        register("zip", "application/x-zip");
        register("zip", "application/x-zip-compressed");
        register("zip", "application/x-compressed");
        register("zip", "application/x-compress");
        register("zip", "multipart/x-zip");
        register("zip", "application/x-winzip");
        register("zipx", "application/zip");
        register("zipx", "application/gzipped");
        register("zipx", "application/x-gunzip");
        register("rar", "application/x-rar-compressed");
        register("rar", "application/application/rar");
        register("gtar", "application/x-gtar");
        register("tar", "application/x-tar");
        // bz2, boz and bzip2 share "application/x-bzip2", with bz2 first.
        register("bz2", "application/x-bzip2");
        register("boz", "application/x-bzip2");
        register("bz2", "application/x-bz2");
        register("bz", "application/x-bzip");
        register("bzip2", "application/x-bzip2");
        register("jar", "application/java-archive");
        register("mtz", "application/miui-mtz");
        register("obb", "application/octet-stream");
        // gzip and gz differ: gzip's first type is "application/gzip", while gz and tgz share
        // "application/x-gzip".
        register("gzip", "application/gzip");
        register("gz", "application/x-gzip");
        register("tgz", "application/x-gzip");
        register("gzip", "application/x-gzip-compressed");
        register("gzip", "application/gzip-compressed");
        register("gzip", "gzip/document");
        // Another mostly alphabetical run. Entries for names already registered only append, so
        // they never change the getMimeType answer for an earlier extension.
        register("3dm", "x-world/x-3dmf");
        register("3dmf", "x-world/x-3dmf");
        register("3ds", "image/x-3ds");
        register("abc", "text/vnd.abc");
        register("ac", "application/pkix-attr-cert");
        register("acgi", "text/html");
        register("afl", "video/animaflex");
        register("ahead", "application/vnd.ahead.space");
        register("aim", "application/x-aim");
        register("aip", "text/x-audiosoft-intra");
        register("ait", "application/vnd.dvb.ait");
        register("ani", "application/x-navi-animation");
        register("aos", "application/x-nokia-9000-communicator-add-on-software");
        register("appcache", "text/cache-manifest");
        register("aps", "application/mime");
        register("arc", "application/x-freearc");
        register("arj", "application/arj");
        register("arj", "application/octet-stream");
        register("art", "image/x-jg");
        register("asp", "text/asp");
        register("avs", "video/avs-video");
        register("bed", "application/vnd.realvnc.bed");
        register("blb", "application/x-blorb");
        register("blorb", "application/x-blorb");
        register("bm", "image/bmp");
        register("boo", "application/book");
        register("bsh", "application/x-bsh");
        register("buffer", "application/octet-stream");
        register("c++", "text/plain");
        register("c11amc", "application/vnd.cluetrust.cartomobile-config");
        register("c11amz", "application/vnd.cluetrust.cartomobile-config-pkg");
        register("caf", "audio/x-caf");
        register("cap", "application/vnd.tcpdump.pcap");
        register("ccad", "application/clariscad");
        register("cco", "application/x-cocoa");
        register("cdmia", "application/cdmi-capability");
        register("cdmic", "application/cdmi-container");
        register("cdmid", "application/cdmi-domain");
        register("cdmio", "application/cdmi-object");
        register("cdmiq", "application/cdmi-queue");
        register("cfs", "application/x-cfs-compressed");
        register("cha", "application/x-chat");
        register("crx", "application/x-chrome-extension");
        register("cryptonote", "application/vnd.rig.cryptonote");
        register("dae", "model/vnd.collada+xml");
        register("dart", "application/vnd.dart");
        register("dbk", "application/docbook+xml");
        register("deepv", "application/x-deepv");
        register("dgc", "application/x-dgc-compressed");
        register("dl", "video/dl");
        register("dl", "video/x-dl");
        register("dmp", "application/vnd.tcpdump.pcap");
        register("dra", "audio/vnd.dra");
        register("drw", "application/drafting");
        register("dssc", "application/dssc+der");
        register("dvb", "video/vnd.dvb.file");
        register("el", "text/x-script.elisp");
        register("emf", "application/x-msmetafile");
        register("emz", "application/x-msmetafile");
        register("env", "application/x-envoy");
        register("es", "application/x-esrehber");
        register("esa", "application/vnd.osgi.subsystem");
        register("eva", "application/x-eva");
        register("event-stream", "text/event-stream");
        register("evy", "application/envoy");
        register("evy", "application/x-envoy");
        register("exi", "application/exi");
        register("fcdt", "application/vnd.adobe.formscentral.fcdt");
        register("fcs", "application/vnd.isac.fcs");
        register("fif", "application/fractals");
        register("fif", "image/fif");
        register("fmf", "video/x-atomic3d-feature");
        register("frl", "application/freeloader");
        register("funk", "audio/make");
        register("fxp", "application/vnd.adobe.fxp");
        register("fxpl", "application/vnd.adobe.fxp");
        register("g", "text/plain");
        register("g2w", "application/vnd.geoplan");
        register("g3w", "application/vnd.geospace");
        register("gam", "application/x-tads");
        register("gbr", "application/rpki-ghostbusters");
        register("gca", "application/x-gca-compressed");
        register("gl", "video/gl");
        register("gl", "video/x-gl");
        register("gml", "application/gml+xml");
        register("gpx", "application/gpx+xml");
        register("gramps", "application/x-gramps-xml");
        register("gsd", "audio/x-gsm");
        register("gsm", "audio/x-gsm");
        register("gsp", "application/x-gsp");
        register("gss", "application/x-gss");
        register("gxf", "application/gxf");
        register("gxt", "application/vnd.geonext");
        register("hal", "application/vnd.hal+xml");
        register("help", "application/x-helpfile");
        register("hgl", "application/vnd.hp-hpgl");
        register("hlb", "text/x-script");
        register("hpg", "application/vnd.hp-hpgl");
        register("hta", "application/hta");
        register("htc", "text/x-component");
        register("htmls", "text/html");
        register("htt", "text/webviewhtml");
        register("htx", "text/html");
        register("i2g", "application/vnd.intergeo");
        register("idc", "text/plain");
        register("iefs", "image/ief");
        register("igm", "application/vnd.insors.igm");
        register("ima", "application/x-ima");
        register("imap", "application/x-httpd-imap");
        register("inf", "application/inf");
        register("ink", "application/inkml+xml");
        register("inkml", "application/inkml+xml");
        register("ins", "application/x-internett-signup");
        register("install", "application/x-install-instructions");
        register("iota", "application/vnd.astraea-software.iota");
        register("ip", "application/x-ip2");
        register("ipfix", "application/ipfix");
        register("isu", "video/x-isvideo");
        register("it", "audio/it");
        register("iv", "application/x-inventor");
        register("ivr", "i-world/i-vrml");
        register("ivy", "application/x-livescreen");
        register("jav", "text/plain");
        register("jav", "text/x-java-source");
        register("jcm", "application/x-java-commerce");
        // jfif appends to "image/jpeg" after jpg, jpeg and jpe, then gets "image/pjpeg" as its
        // second type.
        register("jfif", "image/jpeg");
        register("jp2", "image/jp2");
        register("jpx", "image/jpx");
        register("jfif", "image/pjpeg");
        register("jfif-tbnl", "image/jpeg");
        register("jps", "image/x-jps");
        register("jut", "image/jutvision");
        register("kpxx", "application/vnd.ds-keypoint");
        register("ktx", "image/ktx");
        register("la", "audio/nspaudio");
        register("la", "audio/x-nspaudio");
        register("lam", "audio/x-liveaudio");
        register("lasxml", "application/vnd.las.las+xml");
        register("lhx", "application/octet-stream");
        register("lma", "audio/nspaudio");
        register("lma", "audio/x-nspaudio");
        register("lnk", "application/x-ms-shortcut");
        register("lsp", "application/x-lisp");
        register("lsp", "text/x-script.lisp");
        register("lst", "text/plain");
        register("lsx", "text/x-la-asf");
        register("ltx", "application/x-latex");
        register("lua", "text/x-lua");
        register("luac", "application/x-lua-bytecode");
        register("lz", "application/x-lzip");
        register("lzx", "application/lzx");
        register("lzx", "application/octet-stream");
        register("lzx", "application/x-lzx");
        // m is text twice over, since "text/plain" and "text/x-m" both start with "text/".
        register("m", "text/plain");
        register("m", "text/x-m");
        register("m21", "application/mp21");
        register("mads", "application/mads+xml");
        register("manifest", "text/cache-manifest");
        register("map", "application/x-navimap");
        register("mar", "application/octet-stream");
        register("mbd", "application/mbedlet");
        register("mc", "application/x-magic-cap-package-1.0");
        register("mcf", "image/vasa");
        register("mcf", "text/mcf");
        register("mcp", "application/netmc");
        register("meta4", "application/metalink4+xml");
        register("metalink", "application/metalink+xml");
        register("mets", "application/mets+xml");
        register("mft", "application/rpki-manifest");
        register("mgp", "application/vnd.osgeo.mapguide.package");
        register("mie", "application/x-mie");
        register("mjf", "audio/x-vnd.audioexplosion.mjuicemediafile");
        register("mjpg", "video/x-motion-jpeg");
        register("mkd", "text/x-markdown");
        register("mm", "application/base64");
        register("mm", "application/x-meme");
        register("mme", "application/base64");
        register("mng", "video/x-mng");
        register("mods", "application/mods+xml");
        register("moov", "video/quicktime");
        register("mp21", "application/mp21");
        register("mpt", "application/vnd.ms-project");
        register("mpx", "application/x-project");
        register("mrcx", "application/marcxml+xml");
        register("mv", "video/x-sgi-movie");
        register("my", "audio/make");
        register("mzz", "application/x-vnd.audioexplosion.mzz");
        register("n3", "text/n3");
        register("nap", "image/naplps");
        register("naplps", "image/naplps");
        register("nbp", "application/vnd.wolfram.player");
        register("ncm", "application/vnd.nokia.configuration-message");
        register("nfo", "text/x-nfo");
        register("nif", "image/x-niff");
        register("niff", "image/x-niff");
        register("nitf", "application/vnd.nitf");
        register("nix", "application/x-mix-transfer");
        register("nsc", "application/x-conference");
        register("ntf", "application/vnd.nitf");
        register("nvd", "application/x-navidoc");
        register("nzb", "application/x-nzb");
        register("odm", "application/vnd.oasis.opendocument.text-master");
        register("omc", "application/x-omc");
        register("omcd", "application/x-omcdatamaker");
        register("omcr", "application/x-omcregerator");
        register("omdoc", "application/omdoc+xml");
        register("opml", "text/x-opml");
        register("oxps", "application/oxps");
        register("part", "application/pro_eng");
        register("paw", "application/vnd.pawaafile");
        register("pcap", "application/vnd.tcpdump.pcap");
        register("pfunk", "audio/make");
        register("pict", "image/pict");
        register("pko", "application/vnd.ms-pki.pko");
        register("plx", "application/x-pixclscript");
        register("pm", "image/x-xpixmap");
        // pm's first type is an image type, but this second one starts with "text/", so the scan
        // in getTextExtensions adds pm and isText("pm") is true.
        register("pm", "text/x-script.perl-module");
        register("pm4", "application/x-pagemaker");
        register("pm5", "application/x-pagemaker");
        register("pov", "model/x-pov");
        register("ppz", "application/mspowerpoint");
        register("prt", "application/pro_eng");
        register("pskcxml", "application/pskc+xml");
        register("pvu", "paleovu/x-pv");
        register("qcp", "audio/vnd.qcelp");
        register("qd3", "x-world/x-3dmf");
        register("qd3d", "x-world/x-3dmf");
        register("qif", "image/x-quicktime");
        register("qtc", "video/x-qtc");
        register("qti", "image/x-quicktime");
        register("qtif", "image/x-quicktime");
        register("rast", "image/cmu-raster");
        register("rexx", "text/x-script.rexx");
        register("rf", "image/vnd.rn-realflash");
        register("rip", "audio/vnd.rip");
        register("ris", "application/x-research-info-systems");
        register("rmm", "audio/x-pn-realaudio");
        register("rng", "application/ringing-tones");
        register("rng", "application/vnd.nokia.ringing-tone");
        register("rnx", "application/vnd.rn-realplayer");
        register("roa", "application/rpki-roa");
        register("rp", "image/vnd.rn-realpix");
        register("rp9", "application/vnd.cloanto.rp9");
        register("rt", "text/richtext");
        register("rt", "text/vnd.rn-realtext");
        register("rv", "video/vnd.rn-realvideo");
        register("s3m", "audio/s3m");
        register("saveme", "aapplication/octet-stream");
        register("sbk", "application/x-tbook");
        register("sdml", "text/plain");
        register("sdr", "application/sounder");
        register("sea", "application/sea");
        register("sea", "application/x-sea");
        register("set", "application/set");
        register("sfv", "text/x-sfv");
        register("sgi", "image/sgi");
        register("shtml", "text/html");
        register("shtml", "text/x-server-parsed-html");
        register("sid", "image/x-mrsid-image");
        register("sil", "audio/silk");
        register("sm", "application/vnd.stepmania.stepchart");
        register("smv", "video/x-smv");
        register("smzip", "application/vnd.stepmania.package");
        register("sol", "application/solids");
        register("spr", "application/x-sprite");
        register("sprite", "application/x-sprite");
        register("sql", "application/x-sql");
        register("sru", "application/sru+xml");
        register("ssdl", "application/ssdl+xml");
        register("ssi", "text/x-server-parsed-html");
        register("ssm", "application/streamingmedia");
        register("st", "application/vnd.sailingtracker.track");
        register("step", "application/step");
        register("stp", "application/step");
        register("svc", "application/vnd.dvb.service");
        register("svf", "image/vnd.dwg");
        register("svf", "image/x-dwg");
        register("svr", "application/x-world");
        register("svr", "x-world/x-svr");
        register("t3", "application/x-t3vm-image");
        register("taglet", "application/vnd.mynfc");
        register("talk", "text/x-speech");
        register("tbk", "application/toolbook");
        register("tbk", "application/x-tbook");
        register("tcsh", "text/x-script.tcsh");
        register("tei", "application/tei+xml");
        register("teicorpus", "application/tei+xml");
        register("tfi", "application/thraud+xml");
        register("thm", "application/vnd.eri.thm");
        register("thmx", "application/vnd.ms-officetheme");
        register("tsd", "application/timestamped-data");
        register("tsi", "audio/tsp-audio");
        register("tsp", "application/dsptype");
        register("tsp", "audio/tsplayer");
        register("ttl", "text/turtle");
        register("turbot", "image/florian");
        register("uil", "text/x-uil");
        register("ulx", "application/x-glulx");
        register("uni", "text/uri-list");
        register("unis", "text/uri-list");
        register("unv", "application/i-deas");
        register("uue", "text/x-uuencode");
        register("uva", "audio/vnd.dece.audio");
        register("uvd", "application/vnd.dece.data");
        register("uvf", "application/vnd.dece.data");
        register("uvg", "image/vnd.dece.graphic");
        register("uvh", "video/vnd.dece.hd");
        register("uvi", "image/vnd.dece.graphic");
        register("uvm", "video/vnd.dece.mobile");
        register("uvp", "video/vnd.dece.pd");
        register("uvs", "video/vnd.dece.sd");
        register("uvt", "application/vnd.dece.ttml+xml");
        register("uvu", "video/vnd.uvvu.mp4");
        register("uvv", "video/vnd.dece.video");
        register("uvva", "audio/vnd.dece.audio");
        register("uvvd", "application/vnd.dece.data");
        register("uvvf", "application/vnd.dece.data");
        register("uvvg", "image/vnd.dece.graphic");
        register("uvvh", "video/vnd.dece.hd");
        register("uvvi", "image/vnd.dece.graphic");
        register("uvvm", "video/vnd.dece.mobile");
        register("uvvp", "video/vnd.dece.pd");
        register("uvvs", "video/vnd.dece.sd");
        register("uvvt", "application/vnd.dece.ttml+xml");
        register("uvvu", "video/vnd.uvvu.mp4");
        register("uvvv", "video/vnd.dece.video");
        register("uvvx", "application/vnd.dece.unspecified");
        register("uvvz", "application/vnd.dece.zip");
        register("uvx", "application/vnd.dece.unspecified");
        register("uvz", "application/vnd.dece.zip");
        register("vcard", "text/vcard");
        register("vda", "application/vda");
        register("vdo", "video/vdo");
        register("vew", "application/groupwise");
        register("vivo", "video/vivo");
        register("vivo", "video/vnd.vivo");
        register("vmd", "application/vocaltec-media-desc");
        register("vmf", "application/vocaltec-media-file");
        register("voc", "audio/voc");
        register("voc", "audio/x-voc");
        register("vos", "video/vosaic");
        register("vqe", "audio/x-twinvq-plugin");
        register("vqf", "audio/x-twinvq");
        register("vql", "audio/x-twinvq-plugin");
        register("vrt", "x-world/x-vrt");
        register("w60", "application/wordperfect6.0");
        register("w61", "application/wordperfect6.1");
        register("w6w", "application/msword");
        register("wb1", "application/x-qpro");
        register("wdp", "image/vnd.ms-photo");
        register("web", "application/vnd.xara");
        register("weba", "audio/webm");
        register("webapp", "application/x-web-app-manifest+json");
        register("wg", "application/vnd.pmi.widget");
        register("wgt", "application/widget");
        register("wk1", "application/x-123");
        register("word", "application/msword");
        register("wp", "application/wordperfect");
        register("wp5", "application/wordperfect");
        register("wp5", "application/wordperfect6.0");
        register("wp6", "application/wordperfect");
        register("wq1", "application/x-lotus");
        register("wrz", "model/vrml");
        register("wrz", "x-world/x-vrml");
        register("wsc", "text/scriplet");
        register("wsrc", "application/x-wais-source");
        register("wtk", "application/x-wintalk");
        register("x-png", "image/png");
        register("x3db", "model/x3d+binary");
        register("x3dbz", "model/x3d+binary");
        register("x3dv", "model/x3d+vrml");
        register("x3dvz", "model/x3d+vrml");
        register("x3dz", "model/x3d+xml");
        register("xaml", "application/xaml+xml");
        register("xdf", "application/xcap-diff+xml");
        register("xdr", "video/x-amt-demorun");
        register("xdssc", "application/dssc+xml");
        register("xgz", "xgl/drawing");
        register("xl", "application/excel");
        register("xld", "application/excel");
        register("xld", "application/x-excel");
        register("xlf", "application/x-xliff+xml");
        register("xlk", "application/excel");
        register("xlk", "application/x-excel");
        register("xlv", "application/excel");
        register("xlv", "application/x-excel");
        register("xm", "audio/xm");
        register("xmz", "xgl/movie");
        register("xpix", "application/x-vnd.ls-xpix");
        register("xpl", "application/xproc+xml");
        register("xsr", "video/x-amt-showrun");
        register("yang", "application/yang");
        register("yin", "application/yin+xml");
        // z joins "application/x-compress", which a zip alternative registered earlier, so zip
        // stays first in that list.
        register("z", "application/x-compress");
        register("z", "application/x-compressed");
        register("z1", "application/x-zmachine");
        register("z2", "application/x-zmachine");
        register("z3", "application/x-zmachine");
        register("z4", "application/x-zmachine");
        register("z5", "application/x-zmachine");
        register("z6", "application/x-zmachine");
        register("z7", "application/x-zmachine");
        register("z8", "application/x-zmachine");
        register("zsh", "text/x-script.zsh");
        register("vsf", "application/vnd.vsf");

        // Certificate and key group. Most names here are also in isCertificate; stl, sst and asc
        // are not.
        register("stl", "application/vnd.ms-pki.stl");
        register("sst", "application/vnd.ms-pki.certstore");
        register("asc", "application/pgp-signature");
        register("p10", "application/pkcs10");
        register("csr", "application/pkcs10");
        register("p12", "application/x-pkcs12");
        register("pfx", "application/x-pkcs12");
        register("p7b", "application/x-pkcs7-certificates");
        register("spc", "application/x-pkcs7-certificates");
        register("p7c", "application/pkcs7-mime");
        register("p7m", "application/pkcs7-mime");
        register("p7r", "application/x-pkcs7-certreqresp");
        register("p7s", "application/pkcs7-signature");
        register("p7a", "application/x-pkcs7-signature");
        register("p8", "application/pkcs8");
        register("pk8", "application/pkcs8");
        register("key", "application/pkcs8");
        register("cer", "application/pkix-cert");
        register("crl", "application/pkix-crl");
        register("crl", "application/x-pkcs7-crl");
        register("crl", "application/x-x509-user-cert");
        register("crt", "application/x-x509-ca-cert");
        register("der", "application/x-x509-ca-cert");
        // pem already has "text/plain", so getMimeType("pem") stays "text/plain" and isText("pem")
        // stays true; this call only adds pem under the PEM type.
        register("pem", "application/x-pem-file");
        // Keystore names get one type each; ubr and uber share theirs, with uber first.
        register("jks", "application/x-jks");
        register("bks", "application/x-bks");
        register("uber", "application/x-uber");
        register("ubr", "application/x-uber");

        // Subtitle and timed-text names. sub and vtt have "text/" types and so are text through
        // the scan; srt is not.
        register("srt", "application/x-subrip");
        register("sub", "text/vnd.dvb.subtitle");
        register("psb", "application/vnd.3gpp.pic-bw-small");
        register("smi", "application/smil+xml");
        register("smil", "application/smil+xml");
        register("ttml", "application/ttml+xml");
        register("vtt", "text/vtt");
        // db has a single type.
        register("db", "application/x-sqlite3");
        // micfg and mic are "application/json" but count as text through the fixed head, which
        // lists both.
        register("micfg", "application/json");
        register("mic", "application/json");
        register("mip", "application/mix-archive");
        register("mib", "application/mix-archive");
        // mil, mit and mia share "application/zip", so getExtensions("application/zip") includes
        // them, while isNonComicArchive excludes exactly these three by name.
        register("mil", "application/zip");
        register("mit", "application/zip");
        register("mia", "application/zip");
    }

}
