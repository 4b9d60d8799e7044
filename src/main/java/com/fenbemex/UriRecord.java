package com.fenbemex;

import android.net.Uri;
import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.Schemes;
import app.util.UriUtils;
import com.fenbemex.resources.Storages;

import java.io.StringReader;
import java.util.Properties;

public final class UriRecord implements Comparable
{
    /**
     * A fixed placeholder-shaped value of 15 characters, so it also passes isPlaceholderId.
     */
    public static String placeholderSentinel = "/*1234567890123";
    public int flags;
    public String kind;
    public String label;
    public String config;
    public Uri uri;
    String name;
    /**
     * Parsed form of config, built on first use and set back to null whenever config is replaced.
     */
    private Properties properties;
    public int position;
    public int typeId;

    public UriRecord() {
        // The default record has type 14, all text fields empty, and position and flags 0.
        this(0, 14, "", "", "", "", "", 0);
    }

    public UriRecord(int position, int typeId, final String uri, final String name, final String kind, final String label, final String config, final int flags) {
        this.position = position;
        this.typeId = typeId;
        this.uri = UriUtils.parseUri(uri);
        this.name = name;
        this.kind = kind;
        this.label = label;
        this.config = config;
        this.properties = null;
        this.flags = flags;
    }

    /**
     * Stores free and total space on the type-14 record for the root of the given storage path.
     * For example, total 1000 and used 400 store free=600 and total=1000. Nothing is written when
     * no record matches or when total is 0 or less.
     */
    public static void updateStorageSpace(final String s, final long total, final long used) {
        final UriRecord record = AppImpl.records.find(Storages.toRootUri(s), 14);
        if (record != null && total > 0L) {
            record.setProperty("free", String.valueOf(total - used));
            record.setProperty("total", String.valueOf(total));
            AppImpl.records.update(record);
        }
    }

    public static boolean isPlaceholderId(final String s) {
        boolean result = false;
        if (s != null && s.length() == 15 && s.startsWith("/*")) {
            final String substring = s.substring(2);
            result = TextUtils.isDigitsOnly(substring);
        }
        return result;
    }

    /**
     * Matches only the exact sentinel string; other placeholder ids return false.
     */
    public static boolean isSentinel(final String s) {
        return s != null && s.startsWith("/*") && UriRecord.placeholderSentinel.equals(s);
    }

    /**
     * The result passes isPlaceholderId only while the millisecond clock has 13 digits.
     */
    static String createPlaceholderId() {
        return "/*" + System.currentTimeMillis();
    }

    /**
     * A null name is returned as an empty string.
     */
    public final String getName() {
        if (this.name != null) {
            return this.name;
        }
        return "";
    }

    /**
     * Dropping the cache makes the next property read parse the new text.
     */
    public final void setConfig(final String config) {
        this.config = config;
        this.properties = null;
    }

    public final void setKindLabel(final String s, final String s2) {
        this.kind = s;
        this.label = s2;
    }

    /**
     * A non-empty "encoding" value wins over "charset", and both are trimmed. UTF-8 is the default
     * when neither is set.
     */
    public final String getEncoding() {
        final String property = this.getProperties().getProperty("encoding");
        if (!TextUtils.isEmpty(property)) {
            return property.trim();
        }
        final String property2 = this.getProperties().getProperty("charset");
        if (!TextUtils.isEmpty(property2)) {
            return property2.trim();
        }
        return "UTF-8";
    }

    /**
     * Deletes each "key=value" line that ends in a newline, trims the rest and appends "key=value"
     * on a new line. For example, "a=1\nb=2" with ("a","5") becomes "b=2\na=5". Trimming strips
     * any trailing newline, so a separator is always added, and an empty config becomes "\n"
     * first. The new text then goes through setConfig, so the cache is reset.
     */
    public final void setProperty(final String s, final String s2) {
        String trim = this.config.replaceAll(s + "=([^\n]+)\\n", "").trim();
        if (!trim.endsWith("\n")) {
            trim += "\n";
        }
        this.setConfig(trim + s + "=" + s2);
    }

    /**
     * Values are trimmed and compared ignoring case against the six accepted words, so "Yes" and "
     * TRUE " are both true. Any other value is false. When the key is missing or empty,
     * "keep_alive" falls back to the SDK-level check and every other key is false.
     */
    public final boolean isPropertyTrue(final String s) {
        boolean b = false;
        final String property = this.getProperties().getProperty(s);
        if (!TextUtils.isEmpty(property)) {
            final String trim = property.trim();
            b = ("1".equalsIgnoreCase(trim) || "ok".equalsIgnoreCase(trim) || "yes".equalsIgnoreCase(trim) || "true".equalsIgnoreCase(trim) || "of course".equalsIgnoreCase(trim) || "absolutely".equalsIgnoreCase(trim));
        }
        else if ("keep_alive".equals(s)) {
            b = AndroidVersion.atLeastSdk8();
        }
        return b;
    }

    /**
     * Parse errors are swallowed, so a bad or null config leaves whatever was parsed, possibly
     * nothing. That set is cached until the config changes.
     */
    public final Properties getProperties() {
        if (this.properties == null) {
            this.properties = new Properties();
            try {
                this.properties.load(new StringReader(this.config));
            }
            catch (Exception ex) {}
        }
        return this.properties;
    }

    /**
     * Records sort by their URI string; comparing with null returns 0.
     */
    @Override
    public final int compareTo(final Object o) {
        final UriRecord uriRecord = (UriRecord)o;
        if (uriRecord != null) {
            return this.uri.toString().compareTo(uriRecord.uri.toString());
        }
        return 0;
    }

    /**
     * A missing or empty "remote" value gives "". Other values get a leading slash, so "data/x"
     * becomes "/data/x". On any error the message is logged and "" is returned.
     */
    public final String getRemotePath() {
        String property = "";
        try {
            property = this.getProperties().getProperty("remote");
            if (!TextUtils.isEmpty(property)) {
                if (property.charAt(0) != '/') {
                    property = "/" + property;
                }
                return property;
            }
        }
        catch (Throwable t) {
            DebugLog.logErrorTag("BASE_REMOTE", "Remote: " + property + "\n" + PathUtils.describeError(t));
        }
        return "";
    }

    /**
     * Looks up the scheme object for the scheme id of this record's URI.
     */
    public final Schemes.Scheme getDocumentId() {
        return Schemes.getScheme(Schemes.getSchemeId(this.uri));
    }

    @Override
    public final boolean equals(final Object o) {
        // Only the URI string decides equality; the name, config and flags are ignored.
        return o != null && o instanceof UriRecord && this.uri.toString().equals(((UriRecord)o).uri.toString());
    }

    public final String getProxy() {
        return this.getProperties().getProperty("proxy");
    }

    /**
     * A record is a folder only when its kind is "*fldr*" and its URI string is a placeholder id;
     * a null URI is never a folder.
     */
    public final boolean isFolder() {
        if (this.uri == null || !"*fldr*".equals(this.kind)) {
            return false;
        }
        final String string = this.uri.toString();
        return isPlaceholderId(string);
    }
}
