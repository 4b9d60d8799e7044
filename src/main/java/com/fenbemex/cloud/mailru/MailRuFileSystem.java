/*
 * Talks to a cloud storage web API over HTTP for one account. A form login scrapes a csrf token
 * and service endpoint URLs from the returned page; every later call posts or gets against the v2
 * API with that token and the saved session cookie. Each public operation first calls login(),
 * which returns at once while isLoggedIn() holds, so the token, cookie and endpoint fields are
 * shared state filled by one successful login and reused afterwards. Downloads and uploads go to
 * the scraped endpoints, or to a URL asked of the dispatcher when none was scraped. Calls that
 * change files set account to null, and folder listing ends with initAccount().
 */
package com.fenbemex.cloud.mailru;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.text.TextUtils;

import okhttp3.Cookie;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import crypto.Crypto;

import com.fenbemex.ProgressListener;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.fileinfo.FileInfoBase;

import app.charset.Charsets;

import errors.AuthException2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.MatchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailRuFileSystem extends HttpBase {
                
                /**
                 * Thumbnail base URL with any trailing slash removed; only login sets it, from the
                 * auth page, and it stays null until then.
                 */
                private String thumbnailUrl;
                /**
                 * Download base URL from the auth page; while null, download asks the dispatcher
                 * for one instead.
                 */
                private String downloadUrl;
                /**
                 * Upload base URL from the auth page; while null, upload asks the dispatcher for
                 * one instead.
                 */
                private String uploadUrl;
                                                
                /**
                 * Session cookie, kept as one string and sent as the Cookie header on every
                 * request while it is non-null.
                 */
                private String cookie;
                /**
                 * Password of the last successful login, kept because authCredentials.secret holds
                 * the csrf token after that login and no longer the password.
                 */
                private String loginPassword;
                
                public MailRuFileSystem(String username, String password, Charset charset, boolean enableCache, String version, boolean persistent, String persistentId) {
                                super(charset, enableCache, version, persistent, persistentId);
                                
                                // Seeds the entry cache with a root entry, so "/" exists before
                                // any listing.
                                entries.put("/", new MailRuEntry());
                                credentials = new Credentials(username, password);
                }
                
                /**
                 * Reads the "url" field of a JSON object text and drops one trailing slash, so
                 * callers can append "/" themselves; e.g. {"url":"a/b/"} gives "a/b". Text that is
                 * not such an object throws JSONException.
                 */
                private static String extractUrl(String s) throws JSONException {
                                final JSONObject jo = new JSONObject(s);
                                final String url = jo.getString("url");
                                
                                if (url.endsWith("/")) {
                                                return url.substring(0, url.length() - 1);
                                }
                                else {
                                                return url;
                                }
                }
                
                /**
                 * Synchronized so concurrent operations cannot run two logins at once or see
                 * endpoint fields half written. Before the first success authCredentials holds the
                 * account address as key and the password as secret. Afterwards the secret is the
                 * csrf token and the password sits in loginPassword. A failure throws
                 * AuthException2 and leaves authCredentials as it was.
                 */
                private synchronized void login() throws AuthException2 {
                                if (isLoggedIn()) {
                                                return;
                                }
                                String csrf = null;
                                HttpResponse2 res = null;
                                Scanner scanner = null;
                                Thumbnail thumb = null;
                                // Takes the password from an earlier login when there is one,
                                // because after that login authCredentials.secret is the token
                                // rather than the password.
                                final String password = null != loginPassword ? loginPassword : authCredentials.secret;
                                
                                try {
                                                // The form wants the login name and the domain as
                                                // separate fields, so the address is split at "@":
                                                // sp[0] is the name, sp[1] the domain.
                                                final String[] sp = PathUtils.splitByPattern(authCredentials.key, "@");
                                                
                                                // Every value is URL-encoded into an urlencoded form
                                                // body; FailPage is sent empty.
                                                final byte[] body = String.format("page=%s&FailPage=&Domain=%s&Login=%s&Password=%s&new_auth_form=1&saveauth=1",
                                                                                encodeUri("https://cloud.mail.ru/?from=promo", true),
                                                                                encodeUri(sp[1], true),
                                                                                encodeUri(sp[0], true),
                                                                encodeUri(password, true)).getBytes();
                                                
                                                final Request.Builder rb = newRequest("https://auth.mail.ru/cgi-bin/auth?lang=ru_RU&from=authpopup");
                                                rb.header("Content-Type", formContentType);
                                                rb.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                                                rb.header("Referer", "https://cloud.mail.ru/");
                                                // The whole byte array, from index 0 to its length,
                                                // is the body.
                                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                                
                                                res = executeRequest(rb);
                                                // The page is scanned from the stream rather than
                                                // read whole; findWithinHorizon with horizon 0
                                                // searches to the end of input with no size limit.
                                                thumb = res.getStream();
                                                scanner = new Scanner(thumb, Charsets.UTF_8.name());
                                                
                                                // Pick the csrf token and the service endpoints out of the returned page
                                                String s;
                                                // Each match is one of the four alternatives in
                                                // PagePatterns, and the key it starts with picks the
                                                // capture group. Group 2 is the quoted token, and
                                                // groups 4, 6 and 8 are the text inside the brackets
                                                // after get, upload and thumbnails. A later match of
                                                // the same key overwrites the earlier value.
                                                while ((s = scanner.findWithinHorizon(PagePatterns.pattern, 0)) != null) {
                                                                final MatchResult m = scanner.match();
                                                                if (s.startsWith("\"csrf\"")) {
                                                                                csrf = m.group(2);
                                                                }
                                                                else if (s.startsWith("\"get\"")) {
                                                                                // The bracketed text is handed to extractUrl, which
                                                                                // parses it as one JSON object and takes its url.
                                                                                downloadUrl = extractUrl(m.group(4));
                                                                }
                                                                else if (s.startsWith("\"upload\"")) {
                                                                                uploadUrl = extractUrl(m.group(6));
                                                                }
                                                                else if (s.startsWith("\"thumbnails\"")) {
                                                                                thumbnailUrl = extractUrl(m.group(8));
                                                                }
                                                }
                                }
                                catch (Throwable e) {
                                                DebugLog.logErrorException("HttpClient", e);
                                }
                                finally {
                                                CommonUtils.closeQuietly(thumb);
                                                CommonUtils.closeQuietly(scanner);
                                }
                                // Without a token the login fails, whatever endpoints were parsed.
                                if (null == csrf) {
                                                throw new AuthException2();
                                }
                                
                                // res is non-null here, since csrf can only be set after
                                // executeRequest has returned.
                                Cookie c = res.getCookie("Mpop");
                                // Keeps the named cookie as one string for the Cookie header; null
                                // when the response set no such cookie.
                                cookie = c == null ? null : c.toString();
                                
                                // From here authCredentials.secret is the csrf token, which every
                                // API call below sends as its token parameter.
                                authCredentials = new Credentials(authCredentials.key, csrf, 300L);
                                // Saved only after success, so a failed attempt leaves
                                // loginPassword as it was.
                                loginPassword = password;
                                
                }
                
                /**
                 * Opens a read of the file at path starting at offset and returns the open
                 * response; the caller owns its body stream and must close it.
                 */
                @Override
                public HttpResponse2 download(String path, long offset) throws AuthException2, JSONException {
                                login();
                                
                                String url;
                                // With no scraped endpoint each download costs one extra
                                // dispatcher request first.
                                if (null == downloadUrl) {
                                                url = dispatcherUrl("get");
                                }
                                else {
                                                url = downloadUrl + "/";
                                }
                                // substring(1) drops the leading slash of the encoded path, since
                                // the base URL already ends with one.
                                Request.Builder rb = newRequest(url + safeUri(path).substring(1));
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.header("Accept", anyContentType);                            
                                setRange(rb, offset, 0);
                                
                                // Sent through executeChecked with false, unlike the other calls
                                // here, which use executeRequest.
                                final HttpResponse2 res = executeChecked(rb, false);
                                throwIfFailed(res);
                                return res;
                                
                }
                
                /**
                 * The first url of the kind ("get", "upload") that the dispatcher names.
                 */
                private String dispatcherUrl(String kind) throws AuthException2, JSONException {
                                // The token goes in the query string, so this needs a finished
                                // login. The result is body.<kind>[0].url and is used as given,
                                // with no slash added or trimmed; a missing key or an empty array
                                // throws JSONException.
                                final Request.Builder rb = newRequest(String.format("https://cloud.mail.ru/api/v2/dispatcher?token=%s", authCredentials.secret));
                                rb.header("Accept", jsonContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                return res.getJsonObject("body").getJSONArray(kind).getJSONObject(0).getString("url");
                }
                
                /**
                 * The typed password is kept encrypted, as login takes it.
                 */
                @Override
                public Credentials authenticate(String username, String password) {
                                // A bare user name gets the service's default domain appended, so
                                // login can split the address at "@". The password is encrypted
                                // with the app key; login(name, username, password) later decrypts
                                // it with UriDatabase.decryptWithFlag.
                                return new Credentials(username.contains("@") ? username : username + "@mail.ru", UriDatabase.encryptValue(password, Crypto.getKey()));
                }
                
                /**
                 * Uploads in two steps: the raw bytes go to the upload endpoint, which replies
                 * with their hash, then a file/add call files that hash under home/name. Returns
                 * null on success, so no entry for the new file is produced here.
                 */
                @Override
                public FileInfoBase upload(String home, String name, long size, long modified, InputStream is, boolean add, ProgressListener listener) {
                                // One try around everything lets checked failures leave through
                                // rethrow although the method declares none.
                                try {
                                                login();
                                                
                                                final String path = AppUtils.joinPath(home, name);
                                                // As for downloads, the dispatcher is asked for an
                                                // upload endpoint when the login page gave none.
                                                final String url = null == uploadUrl ? dispatcherUrl("upload") : uploadUrl + "/";
                                                
                                                // The query carries the URL-encoded account address
                                                // and the current time in milliseconds after
                                                // "fileapi".
                                                Request.Builder rb = newRequest(url + String.format(Locale.ENGLISH, "?cloud_domain=2&x-email=%s&fileapi%d",
                                                                                encodeUriAlways(authCredentials.key),
                                                                                System.currentTimeMillis()));
                                                                                
                                                if (cookie != null) {
                                                                rb.header("Cookie", cookie);
                                                }
                                                rb.addHeader("Origin", "https://cloud.mail.ru");
                                                // The stream goes as one multipart form field named
                                                // "file" under the given name; createBody gets the
                                                // declared size and the progress listener.
                                                rb.method("POST", new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, RequestBodies.createBody(binaryMediaType, is, size, listener)).build());
                                                
                                                final HttpResponse2 res = executeRequest(rb);
                                                throwIfFailed(res);
                                                
                                                // The reply text is "hash;size"; e.g. "ABC;1024"
                                                // gives hash "ABC", and 1024 must equal size exactly
                                                // or the upload is treated as failed. A reply
                                                // without ";" throws ArrayIndexOutOfBoundsException,
                                                // which leaves through rethrow like any other
                                                // failure.
                                                final String[] parts = res.readBody().split(";");
                                                final String hash = parts[0];
                                                if (!parts[1].equals(String.valueOf(size))) {
                                                                throw new Exception("Wrong size!");
                                                }
                                                
                                                // This second request places the uploaded hash at
                                                // the target path with its size; path is
                                                // form-encoded and the token sent along.
                                                final byte[] body = String.format(Locale.ENGLISH, 
                                                "home=%s&hash=%s&size=%d&api=2&token=%s", 
                                                encodeUrl(path), hash, size, authCredentials.secret).getBytes(charset);
                                                
                                                rb = newRequest("https://cloud.mail.ru/api/v2/file/add");
                                                rb.header("Content-Type", formContentType);
                                                rb.header("Accept", jsonContentType);
                                                if (null != cookie) {
                                                                rb.header("Cookie", cookie);
                                                }
                                                rb.header("Origin", "https://cloud.mail.ru");
                                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                                
                                                final HttpResponse2 addRes = executeRequest(rb);
                                                throwIfFailed(addRes);
                                                
                                                // Clears the cached account after the change, as
                                                // copy and refresh also do.
                                                account = null;
                                                
                                                // Only the status of file/add matters, so its body
                                                // is closed unread.
                                                CommonUtils.closeQuietly(addRes.bodyStream);
                                                return null;
                                }
                                catch (Throwable e) {
                                                // rethrow never returns; the throw keyword only lets
                                                // the method end without a return value.
                                                throw rethrow(e);
                                }
                                
                }
                
                /**
                 * Copies over the v2 file/copy call, sending path as home and old as folder;
                 * returns null on success.
                 */
                @Override
                public FileInfoBase copy(String path, String old, boolean overwrite) {                          
                                try {
                                                // Overwrite is refused by throwing, before login or
                                                // any request is made.
                                                if (overwrite) {
                                                                throw new Exception();
                                                }
                                                login();
                                                
                                                // Paths are form-encoded, as in every form body here.
                                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&folder=%s&token=%s", encodeUrl(path), encodeUrl(old), authCredentials.secret).getBytes(charset);
                                                
                                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/file/copy");
                                                rb.header("Content-Type", formContentType);
                                                rb.header("Accept", anyContentType);
                                                if (null != cookie) {
                                                                rb.header("Cookie", cookie);
                                                }
                                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                                final HttpResponse2 res = executeRequest(rb);
                                                throwIfFailed(res);
                                                
                                                account = null;
                                                
                                                // Only the status matters, so the body is closed
                                                // unread.
                                                CommonUtils.closeQuietly(res.bodyStream);
                                                
                                                return null;
                                }
                                catch (Throwable e) {
                                                throw rethrow(e);
                                }
                }
                
                /**
                 * Posts path to the file/remove endpoint with the token, then clears the cached
                 * account; both flags are not read.
                 */
                @Override
                public void refresh(String path, boolean dummy0, boolean dummy1) throws AuthException2, UnsupportedEncodingException {
                                login();
                                
                                // Same form fields as a listing, offset 0 and limit 65535, plus
                                // the token.
                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&offset=0&limit=65535&token=%s", encodeUrl(path), authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/file/remove");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", anyContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                
                                account = null;
                                
                                // Only the status matters, so the body is closed unread.
                                CommonUtils.closeQuietly(res.bodyStream);
                }
                
                /**
                 * Joins name and path and posts the result to the folder/add endpoint; returns
                 * null on success and leaves the cached account as it is.
                 */
                @Override
                public FileInfoBase getItem(String name, String path) throws AuthException2, UnsupportedEncodingException {
                                login();
                                
                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&offset=0&limit=65535&token=%s", encodeUrl(AppUtils.joinPath(name, path)), authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/folder/add");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", jsonContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                CommonUtils.closeQuietly(res.bodyStream);
                                
                                return null;
                }
                
                /**
                 * Posts to the file/move endpoint with name as home and path as folder; notify is
                 * not read, and null is returned on success.
                 */
                @Override
                public FileInfoBase getItemChecked(String name, String path, boolean notify) throws AuthException2, UnsupportedEncodingException {
                                login();
                                
                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&folder=%s&token=%s", encodeUrl(name), encodeUrl(path), authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/file/move");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", anyContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                CommonUtils.closeQuietly(res.bodyStream);
                                
                                return null;
                }
                
                /**
                 * With enabled, posts path to file/publish and returns a public link built from
                 * the reply; otherwise posts it to file/unpublish as the weblink field and returns
                 * null. Here path goes into the form unencoded, while the other form bodies pass
                 * their paths through encodeUrl.
                 */
                @Override
                public String readText(String path, boolean enabled, boolean overwrite) throws AuthException2, UnsupportedEncodingException {
                                login();
                                
                                // The account address is sent twice, as email and as x-email.
                                final byte[] body = String.format(Locale.ENGLISH, "%s=%s&api=2&token=%s&email=%s&x-email=%s", 
                                                enabled ? "home" : "weblink", path, authCredentials.secret, authCredentials.key, authCredentials.key).getBytes(charset);
                                final Request.Builder rb = newRequest(enabled ? "https://cloud.mail.ru/api/v2/file/publish" : "https://cloud.mail.ru/api/v2/file/unpublish");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", anyContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                
                                // The reply's body field is the link id; optString gives "" when
                                // it is missing.
                                final String weblink = res.getJson().optString("body");
                                if (!enabled) {
                                                return null;
                                }
                                
                                final byte[] body2 = String.format(Locale.ENGLISH, "api=2&token=%s", authCredentials.secret).getBytes(charset);
                                
                                // The link is the service's public prefix followed by the id from
                                // the reply.
                                return "https://cloud.mail.ru/public/" + weblink;
                                
                }
                
                /**
                 * Empty user name or password fails at once, and an existing session is kept as it
                 * is. Otherwise loginPassword is cleared, so login() uses the freshly decrypted
                 * password instead of one from an earlier session.
                 */
                @Override
                public void login(String name, String username, String password) throws AuthException2 {
                                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                                                throw new AuthException2();
                                }
                                if (isLoggedIn()) {
                                                return;
                                }
                                
                                loginPassword = null;
                                // The password comes in the encrypted form made by authenticate
                                // and is decrypted here.
                                authCredentials = new Credentials(username, UriDatabase.decryptWithFlag(password, true), -1);
                                login();
                }
                
                /**
                 * Posts to the file/rename endpoint with path as home and id as the new name;
                 * isFile is not read, and null is returned on success.
                 */
                @Override
                public FileInfoBase getAttributes(String path, String id, boolean isFile) throws AuthException2, UnsupportedEncodingException {
                                login();
                                
                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&name=%s&token=%s", encodeUrl(path), encodeUrl(id), authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/file/rename");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", anyContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                CommonUtils.closeQuietly(res.bodyStream);
                                
                                return null;
                }
                
                /**
                 * Always false, so every request here goes to the server.
                 */
                @Override
                public boolean isCached(String path) {
                                return false;
                }
                
                /**
                 * Lists the whole subtree of path through folder/recursive and keeps items whose
                 * name contains filter. An empty filter keeps every item, since every string
                 * contains "", while a null filter throws NullPointerException.
                 */
                @Override
                public List<FileInfoBase> listEntries(String path, String filter) throws Exception {                             
                                login();
                                
                                final byte[] body = String.format(Locale.ENGLISH, "home=%s&offset=0&limit=65535&token=%s", encodeUrl(path), authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/folder/recursive");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", jsonContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                // Here the response's own exception is thrown, where other calls
                                // go through throwIfFailed.
                                if (res.isError()) throw res.toException();
                                
                                final JSONObject json = res.getJsonObject("body");
                                final JSONArray files = json.getJSONArray("list");
                                if (null == files) {
                                                return new ArrayList<FileInfoBase>();
                                }
                                
                                final int n = files.length();
                                final List<FileInfoBase> ret = new ArrayList<FileInfoBase>();
                                for (int i = 0; i < n; i++) {
                                                // Each list element must be a JSON object; the cast
                                                // throws ClassCastException otherwise.
                                                final MailRuEntry e = new MailRuEntry((JSONObject) files.get(i));
                                                if (e.name.contains(filter)) {
                                                                ret.add(e);
                                                }
                                }
                                return ret;
                }
                
                /**
                 * Lists one folder with a GET, with the form fields in the query string, and
                 * parses each item into a MailRuEntry.
                 */
                @Override
                public List<FileInfoBase> listFolder(String path) throws AuthException2, JSONException {                        
                                login();
                                
                                // The root is sent as an empty home, and any other path is
                                // encoded.
                                Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/folder?" + String.format("home=%s&offset=0&limit=65535&token=%s", 
                                                path.equals("/") ? "" : encodeUrl(path),
                                                authCredentials.secret));
                                rb.header("Accept", jsonContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                
                                final HttpResponse2 json = executeRequest(rb);
                                throwIfFailed(json);
                                
                                final JSONArray files = json.getJson().getJSONObject("body").getJSONArray("list");
                                if (null == files) {
                                                return new ArrayList<FileInfoBase>();
                                }
                                final List<FileInfoBase> ret = new ArrayList<FileInfoBase>();
                                
                                final int n = files.length();
                                // Checking the interrupt flag per item lets a cancelled listing
                                // return the items parsed so far; isInterrupted leaves the flag
                                // set for the caller to see.
                                final Thread currentThread = Thread.currentThread();
                                for (int i = 0; i < n; i++) {
                                                if (currentThread.isInterrupted()) {
                                                                break;
                                                }
                                                ret.add(new MailRuEntry(files.optJSONObject(i)));
                                }
                                // Runs after every listing, even one cut short by an interrupt.
                                initAccount();
                                
                                return ret;
                }
                
                /**
                 * Fetches the w6 thumbnail of path from the thumbnail endpoint and returns the
                 * open stream, which the caller must close. Any exception, a failed login
                 * included, is swallowed and gives null.
                 */
                @Override
                public Thumbnail getMetadata(final String path) {
                                final Thumbnail w = null;                               
                                try {
                                                login();
                                                
                                                final String url = thumbnailUrl + "/";
                                                // path is appended as given, and only the account
                                                // address is encoded.
                                                final Request.Builder rb = newRequest(url + "w6/" + path + "?x-email=" + encodeUriAlways(authCredentials.key));
                                                rb.header("Accept", anyContentType);
                                                if (cookie != null) {
                                                                rb.header("Cookie", cookie);
                                                }
                                                final HttpResponse2 res = executeRequest(rb);
                                                throwIfFailed(res);
                                                return res.getStream();
                                }
                                catch (Exception e2) {
                                }
                                return w;
                }
                
                @Override
                public String getAccountName() {
                                // Fixed name for this account type.
                                return "MailRu";
                }
                
                @Override
                public String getRefreshToken() {
                                // Returns the address of the sign-up page, not a token.
                                return "https://e.mail.ru/cgi-bin/signup";
                }                                
                
                @Override
                public String getAuthToken() throws Exception {
                                // Always throws, as this file system has no auth token other than
                                // the csrf token kept by login.
                                throw new Exception();
                }
                
                /**
                 * Posts the token to the user/space endpoint and wraps the reply's body object in
                 * a MailRuQuota.
                 */
                @Override
                public AccountProvider loadAccount() throws AuthException2, UnsupportedEncodingException, JSONException {
                                login();
                                
                                final byte[] body = String.format("token=%s", authCredentials.secret).getBytes(charset);
                                
                                final Request.Builder rb = newRequest("https://cloud.mail.ru/api/v2/user/space");
                                rb.header("Content-Type", formContentType);
                                rb.header("Accept", jsonContentType);
                                if (null != cookie) {
                                                rb.header("Cookie", cookie);
                                }
                                rb.method("POST", RequestBody.create(formMediaType, body, 0, body.length));
                                final HttpResponse2 res = executeRequest(rb);
                                throwIfFailed(res);
                                
                                final JSONObject quotaJson = res.getJsonObject("body");
                                return new MailRuQuota(quotaJson);
                }
                
                // Rethrows any throwable unchecked, for methods that declare no checked exceptions
                @SuppressWarnings("unchecked")
                private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                                // The cast to T is erased, so the Throwable is thrown unchanged,
                                // checked or not; the RuntimeException return type only lets
                                // callers write throw rethrow(e).
                                throw (T) thrown;
                }
                
}
