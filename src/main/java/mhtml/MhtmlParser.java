/*
 * Reads an MHTML stream line by line, finds the multipart boundary, gathers each part's headers
 * and body lines, and writes each finished part to a file in outputDir through PartWriter.save.
 * Parts are stored in insertion order, keyed by HashUtils.javaHash of their Content-Location. The
 * first saved part sets location, rootUrl and the charset field, and the first text part fills
 * textContent. parse reads the input to its end and closes it, so each instance can be parsed only
 * once.
 */
package mhtml;

import app.util.CommonUtils;
import app.util.HashUtils;
import app.util.PathUtils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.Base64InputStream;
import mhtml.codec.QuotedPrintableInputStream;

public final class MhtmlParser {
    public String location;
    public String rootUrl;
    public Charset charset;
    public String textContent;

    /**
     * A later part with the same Content-Location, or one whose hash collides, replaces the
     * earlier value but keeps the earlier entry's position in the iteration order.
     */
    public final Map<Integer, MimePart> parts = new LinkedHashMap<>();
    public final File outputDir;

    private final InputStream input;

    public MhtmlParser(InputStream input, File outputDir) {
        this.input = input;
        this.outputDir = outputDir;
    }

    /**
     * The separator is added after every line, including the last, so the lines "a" and "b" with
     * "\n" give "a\nb\n". The reader is closed on success, and closed again quietly in finally.
     */
    private static String joinLines(BufferedReader reader, String separator) throws IOException {
        try {
            StringBuilder buffer = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                buffer.append(line).append(separator);
            }
            reader.close();
            return buffer.toString();
        } finally {
            CommonUtils.closeQuietly(reader);
        }
    }

    /**
     * Indexes start at 2 and existence is checked on disk at call time. A part is written before
     * the next one is named, so two parts with the same file name still get distinct files.
     */
    private static String uniqueName(String path) {
        int i = 2;
        String result = path;
        // 文件已存在时基于原始路径追加序号
        while (new File(result).exists()) {
            result = PathUtils.buildIndexedName(path, i++, null);
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments. The added trailing separator stops a sibling such as
     * "/out2" from counting as inside "/out".
     */
    private static boolean isInside(File dir, String path) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Keeps the text after the first colon and any whitespace that follows it, then drops every
     * semicolon, so "Content-Type: text/html;" yields "text/html".
     */
    private static String headerValue(String line) {
        return line.split(":\\s*")[1].replaceAll(";", "");
    }
    /**
     * Lines are skipped until one starting with "boundary" supplies the text between its first and
     * last double quote. After that, a boundary line closes the current part and opens a new body
     * builder, header lines update the running state, and other lines go into the body. The
     * charset argument is a running value: a charset line overwrites it, and the new value carries
     * over to later parts.
     */
    public final MhtmlParser parse(Charset charset) throws IOException {
        BufferedReader br = null;
        try {
            if (!outputDir.exists()) outputDir.mkdirs();
            br = new BufferedReader(new InputStreamReader(input));
            String boundary = null;
            String encoding = "";
            String contentType = "";
            String contentLocation = "";
            StringBuilder contentBuilder = null;
            for (String rawLine; (rawLine = br.readLine()) != null; ) {
                String line = rawLine.trim();
                if (boundary == null && line.startsWith("boundary")) {
                    boundary = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
                } else if (boundary != null) {
                    // Any line containing the boundary text ends the current part, and that
                    // includes the closing "--boundary--" marker.
                    if (line.contains(boundary)) {//是boundary
                        // A part without a Content-Location is dropped. So is anything before the
                        // first boundary line, because contentBuilder is still null there.
                        if (contentBuilder != null && !TextUtils.isEmpty(contentLocation)) {
                            // The trailing slash is removed so that a location ending in
                            // "/platform/" gives the file name "platform" rather than an empty
                            // name.
                            String name = contentLocation.endsWith("/") ? contentLocation
                                    .substring(0, contentLocation.length() - 1) : contentLocation;
                            name = PathUtils.getFileName(name);

                            if (TextUtils.isEmpty(name)) {
                                name = "noname";
                            }
                            // The extension comes from the content subtype, so "text/html" adds
                            // ".html" and "image/jpeg" adds ".jpg".
                            if (TextUtils.isEmpty(PathUtils.getExtension(name))) {  //没有后缀名
                                name += "." + (contentType.toLowerCase().endsWith("jpeg") ? "jpg"
                                        : contentType.split("/")[1]); // eg. sample.jpg
                            }
                            String saveName = outputDir + "/" + name;
                            // This check runs before the name is deduplicated, and a failing name
                            // aborts the whole parse with an IOException.
                            if (!isInside(outputDir, saveName)) {
                                throw new IOException("Invalid part location: " + contentLocation);
                            }
                            saveName = uniqueName(saveName);
                            // Only the first saved part becomes the root. If no charset is known
                            // yet, the charset field is stored as null before the UTF-8 fallback
                            // below is applied.
                            if (location == null) {
                                rootUrl = contentLocation;
                                if (!rootUrl.endsWith("/")) rootUrl += "/";
                                location = saveName;
                                this.charset = charset;
                            }
                            if (charset == null) charset = CommonUtils.utf8;
                            String content = contentBuilder.toString();
                            if (contentType.startsWith("text/")) {
                                // Removes the quoted-printable byte order mark "=EF=BB=BF" and
                                // soft line breaks "=\n", since body lines were joined with "\n".
                                // The stripped text is also what gets saved below.
                                content = contentBuilder.toString().replaceAll("=EF=BB=BF", "")
                                        .replaceAll("=\n", "");
                                InputStream tmpStream = new ByteArrayInputStream(CommonUtils
                                        .toBytes(content, charset));
                                if ("base64".equals(encoding)) {
                                    tmpStream = new Base64InputStream(tmpStream);
                                } else if ("quoted-printable".equals(encoding)) {
                                    tmpStream = new QuotedPrintableInputStream(tmpStream);
                                }
                                // Only the first text part is decoded here. For later parts, the
                                // decoding stream built above is not read.
                                if (textContent == null) {
                                    BufferedReader textBuffer = new BufferedReader(
                                            new InputStreamReader(tmpStream, charset));
                                    textContent = joinLines(textBuffer, "\n");
                                }
                            }
                            // The text is turned back into bytes with the same charset.
                            // PartWriter.save applies the transfer decoding itself, using the
                            // encoding string.
                            InputStream bais = new ByteArrayInputStream(CommonUtils.toBytes(
                                    content, charset));
                            MimePart resource = PartWriter.save(bais, saveName, encoding);
                            resource.contentType = contentType;
                            resource.charset = charset != null ? charset.name() : null;
                            // contentLocation is cleared so that a following part with no location
                            // of its own is skipped. encoding and contentType are not reset and
                            // carry over to the next part.
                            parts.put(HashUtils.javaHash(contentLocation), resource);
                            contentLocation = null;
                        }
                        contentBuilder = new StringBuilder();
                    } else if (!line.startsWith("Content-ID")) {
                        if (line.startsWith("Content-Type")) {
                            contentType = headerValue(line);
                        } else if (line.startsWith("charset")) {
                            //Content-Type: text/html; charset="UTF-8", 通过charset="UTF-8"的等号分割符分割取值
                            String tmp = line.split("=")[1].trim();
                            // The value is assumed to be wrapped in quotes, so its first and last
                            // characters are removed: "\"UTF-8\"" becomes UTF-8.
                            charset = Charset.forName(tmp.substring(1, tmp.length() - 1));
                        } else if (line.startsWith("Content-Transfer-Encoding")) {
                            //Content-Transfer-Encoding: quoted-printable
                            encoding = headerValue(line);
                        } else if (line.startsWith("Content-Location")) {
                            //Content-Location:https://cs.android.com/androidx/platform/
                            contentLocation = line.substring(line.indexOf(":") + 1).trim();
                        } else if (contentBuilder != null) {
                            // The untrimmed line is kept so the body's indentation survives.
                            // Prefix checks use the trimmed line, so a body line starting with a
                            // header name is taken as a header.
                            contentBuilder.append(rawLine).append("\n");
                        }
                    }
                }
            }
        } finally {//对于需要在所有情况下都执行的代码，即使发生异常，也会执行
            // Both the reader and the input it wraps are closed.
            CommonUtils.closeQuietly(br);
            CommonUtils.closeQuietly(this.input);
        }
        return this;
    }


}
