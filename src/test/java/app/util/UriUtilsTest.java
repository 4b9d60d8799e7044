package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the providers turn the app's raw path strings into server paths and URIs. */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

    @Test
    public void serverPathsAndRoots() {
        // names stay raw: '#' and spaces are part of the path, not a fragment
        assertEquals("/dir/a b#1.txt", UriUtils.toRemotePath("sftp://user@host:22/dir/a b#1.txt"));
        assertEquals("/", UriUtils.toRemotePath("ftp://host"));
        assertEquals("/sdcard/x", UriUtils.toRemotePath("/sdcard/x"));
        assertEquals("/a b", UriUtils.decodePath("ftp://host/a%20b"));
        assertEquals("/dir/sub", UriUtils.normalizePath("vdisk://account//dir/sub/"));
        assertEquals("smb://host/share/dir", UriUtils.toUriPath("smb://host//share/dir/"));

        // the same server and account give the same root key; another port or a local path do not
        assertEquals(UriUtils.getRootKey("ftp://me@host:21/a"), UriUtils.getRootKey("ftp://me@host:21/b/c"));
        assertNotEquals(UriUtils.getRootKey("ftp://me@host:21/a"), UriUtils.getRootKey("ftp://me@host:2121/a"));
        assertEquals("", UriUtils.getRootKey("/sdcard/a"));
    }

    @Test
    public void uriStringsRoundTrip() {
        String local = "/sdcard/a b#1%.mp3";
        String uri = UriUtils.toUriString(local);
        assertEquals("file:///sdcard/a%20b%231%25.mp3", uri);
        assertEquals(uri, UriUtils.toUriString("file://" + local));
        assertEquals(local, UriUtils.toPath(UriUtils.parseUri(uri)));
        assertEquals(local, UriUtils.toPath(UriUtils.toUri(local)));
        assertEquals("smb://host/share/x%20y", UriUtils.toUriString("smb://host/share/x y"));

        // a content URI is opened by its whole string, a file URI by its path
        Uri content = Uri.parse("content://media/external/file/12");
        assertEquals("content://media/external/file/12", UriUtils.toPath(content));
        assertEquals("/external/file/12", UriUtils.uriToPath(content));

        // tree document ids encode their slashes, server paths keep them
        assertEquals("dir%2Fa%20b", UriUtils.encodePath("dir/a b"));
        assertEquals("/dir/a%20b", UriUtils.encodePath("/dir/a b", "/"));
        assertEquals("a b", UriUtils.getNameFromHref("/dav/dir/a%20b/"));
        // a callback URL keeps its query
        assertEquals("xyz", UriUtils.parse("https://example.org/cb?code=xyz&state=1").getQueryParameter("code"));
    }
}
