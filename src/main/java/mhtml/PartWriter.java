/*
 * Writes one MIME part body to a file. The input is first wrapped in a quoted-printable or base64
 * decoding stream chosen from the Content-Transfer-Encoding value, then copied with
 * StreamUtil.copy. The returned MimePart holds only the file, and the caller fills in contentType
 * and charset.
 */
package mhtml;

import app.util.Base64Exception;
import app.util.Base64InputStream;

import mhtml.codec.QuotedPrintableInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PartWriter {
    private static final Pattern lineBreak = Pattern.compile("\r|\n");

    /**
     * The encoding is normalised by removing line breaks, cutting at the first semicolon and
     * trimming, so "quoted-printable; x" becomes "quoted-printable". Matching ignores case, and
     * any other value, including an empty one, leaves the bytes unchanged.
     */
    public static MimePart save(InputStream input, String path, String encoding)
            throws IOException {
        if (encoding != null) {  // 解码
            String _encoding = null;  // Content-Transfer-Encoding
            if (encoding != null) {
                if (encoding != null) {
                    // 去除换行符
                    // Content-Transfer-Encoding: =
                    // quoted-printable
                    Matcher matcher = lineBreak.matcher(encoding);
                    if (matcher.find()) {
                        matcher.reset();
                        encoding = matcher.replaceAll("");
                    }
                    _encoding = encoding;
                }
                // 去除多余的分号 ;
                // Content-Transfer-Encoding: =
                // quoted-printable; tooooo long
                _encoding = _encoding.split(";")[0].trim();
            }
            if ("quoted-printable".equalsIgnoreCase(_encoding)) {
                input = new QuotedPrintableInputStream(input);
            } else if ("base64".equalsIgnoreCase(_encoding)) {
                input = new Base64InputStream(input);
            }
        }
        MimePart __resource = new MimePart();
        __resource.file = new File(path);
        // Creates or truncates the file at path. The output is closed in finally, so the handle is
        // released whether the copy finishes or throws.
        OutputStream output = new FileOutputStream(__resource.file);
        try {
            StreamUtil.copy(input, output);
        } catch (Base64Exception e) {
        } finally {
            output.close();
        }
        return __resource;
    }

}
