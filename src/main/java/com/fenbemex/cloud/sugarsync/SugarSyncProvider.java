package com.fenbemex.cloud.sugarsync;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.XmlUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fourshared.FourSharedFormats;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.http.RestUtil;

import errors.AuthException2;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SugarSync through its XML API. Signing in with user name and password gives a refresh token,
 * which buys access tokens an hour long. Folders and files are addressed by their reference
 * address; the file system hands paths, which are found by listing the folders on the way, from
 * the account's sync folders down.
 */
public final class SugarSyncProvider extends HttpBase {

	private final String api = "https://api.sugarsync.com";
	private final String application;
	private String refreshToken, syncFolders;

	public SugarSyncProvider(String application, String accessKeyId, String privateAccessKey, Charset charset, boolean trust, String proxy,
			boolean keepAlive, String userAgent) {
		super(charset, trust, proxy, keepAlive, userAgent);
		this.application = application;
		entries.put("/", new Item());
		credentials = new Credentials(accessKeyId, privateAccessKey);
	}


	/**
	 * A folder or file element of a listing; the query is its reference. The no-argument form is
	 * the top, which lists the sync folders.
	 */
	static final class Item extends FileInfoBase {
		private final String ref;
		private final String name;
		private final boolean folder;
		private final long modified;
		private final long size;
		private final String mediaType;

		Item() {
			this("", "", true);
		}

		Item(String ref, String name, boolean folder) {
			this.ref = ref;
			this.name = name;
			this.folder = folder;
			modified = 0;
			size = 0;
			mediaType = "";
		}

		Item(Element element) {
			ref = XmlUtils.getChildText(element, "ref");
			name = XmlUtils.getChildText(element, "displayName");
			folder = !"file".equals(element.getNodeName());
			modified = RestUtil.parseDate(XmlUtils.getChildText(element, "lastModified"), FourSharedFormats.MODIFIED_DATE, false);
			long length = 0;
			try {
				length = Long.parseLong(XmlUtils.getChildText(element, "size"));
			} catch (Exception e) {
				// folders have no size
			}
			size = length;
			mediaType = XmlUtils.getChildText(element, "mediaType");
		}

		@Override
		public String getQuery() {
			return ref;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isRemote() {
			return folder;
		}

		@Override
		public long getSize() {
			// the modification time; the byte count is the extra size
			return modified;
		}

		@Override
		public long getExtraSize() {
			return size;
		}

		@Override
		public AtomicBoolean getBusy() {
			return null;
		}

		@Override
		public String getDescription() {
			return "";
		}

		@Override
		public String getSubtitle() {
			return "";
		}

		@Override
		public String getDetail() {
			return mediaType;
		}
	}

	// a request body of XML; values are escaped by the caller
	private RequestBody xml(String text) {
		final byte[] data = ("<?xml version=\"1.0\" encoding=\"" + charsetName + "\"?>" + text).getBytes(charset);
		return RequestBody.create(xmlMediaType, data, 0, data.length);
	}

	private static String esc(String value) {
		return TextUtils.htmlEncode(value);
	}

	@SneakyThrows
	private HttpResponse2 post(String url, String text) {
		final Request.Builder r = newRequest(url);
		r.header("Accept", xmlContentType);
		r.method("POST", xml(text));
		final HttpResponse2 resp = executeRequest(r);
		if (resp.isError()) {
			throw new AuthException2(resp.toException());
		}
		return resp;
	}

	@SneakyThrows
	private synchronized void refreshToken() {
		if (isLoggedIn()) {
			return;
		}
		if (TextUtils.isEmpty(refreshToken)) {
			// not signed in
			throw new AuthException2();
		}
		// the access token is the address the reply points to
		final HttpResponse2 resp = post(api + "/authorization", "<tokenAuthRequest><accessKeyId>" + esc(credentials.key)
				+ "</accessKeyId><privateAccessKey>" + esc(credentials.secret) + "</privateAccessKey><refreshToken>" + esc(refreshToken)
				+ "</refreshToken></tokenAuthRequest>");
		CommonUtils.closeQuietly(resp.bodyStream);
		authCredentials = new Credentials(resp.getHeader("Location"), refreshToken, 3600L);
	}

	private HttpResponse2 send(String method, String url, RequestBody body) {
		refreshToken();
		final Request.Builder r = newRequest(url);
		r.header("Accept", xmlContentType);
		r.method(method, body);
		// the token goes in the Authorization header as it is
		final HttpResponse2 resp = executeAuthorized(r, 4);
		throwIfFailed(resp);
		return resp;
	}

	private Element user() {
		return send("GET", api + "/user", null).getXmlRoot();
	}

	/**
	 * Signs in with the user's name and password; the token it gives is kept for the session.
	 */
	@Override
	public void login(String rootPath, String userName, String password) throws AuthException2 {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			throw new AuthException2();
		}
		if (isLoggedIn()) {
			return;
		}
		final HttpResponse2 resp = post(api + "/app-authorization", "<appAuthorization><username>" + esc(userName) + "</username><password>"
				+ esc(password) + "</password><application>" + esc(application) + "</application><accessKeyId>" + esc(credentials.key)
				+ "</accessKeyId><privateAccessKey>" + esc(credentials.secret) + "</privateAccessKey></appAuthorization>");
		CommonUtils.closeQuietly(resp.bodyStream);
		refreshToken = resp.getHeader("Location");
		refreshToken();
	}

	/**
	 * The reference of the item at a path, or the reference itself when given one; "" and "/"
	 * are the top.
	 */
	@SneakyThrows
	private String refOf(String key) {
		if (TextUtils.isEmpty(key) || "/".equals(key)) {
			return "";
		}
		if (!key.startsWith("/")) {
			return key;
		}
		// folders are kept by path once their parent is listed; files are found in the listing
		FileInfoBase item = findEntry(key);
		if (item == null) {
			final String name = PathUtils.getFileName(key);
			for (FileInfoBase child : listFolder(AppUtils.getParentPath(key))) {
				if (child.getName().equals(name)) {
					item = child;
					break;
				}
			}
		}
		if (item == null) {
			throw new FileNotFoundException(key);
		}
		return item.getQuery();
	}

	@Override
	public List<FileInfoBase> listFolder(String key) {
		final String ref = refOf(key);
		String url;
		if (ref.isEmpty()) {
			synchronized (this) {
				if (syncFolders == null) {
					syncFolders = XmlUtils.getChildText(user(), "syncfolders");
				}
			}
			url = syncFolders;
		} else {
			url = ref + "/contents";
		}
		final List<FileInfoBase> items = new ArrayList<FileInfoBase>();
		final Thread thread = Thread.currentThread();
		// the contents come in pages while the reply says it has more
		for (boolean more = true; more && !thread.isInterrupted();) {
			final Element root = send("GET", url + (url.contains("?") ? "&" : "?") + "start=" + items.size() + "&max=500", null).getXmlRoot();
			final NodeList list = root.getChildNodes();
			final int count = items.size();
			for (int i = 0; i < list.getLength(); i++) {
				final Node node = list.item(i);
				if (node instanceof Element && ("collection".equals(node.getNodeName()) || "file".equals(node.getNodeName()))) {
					items.add(new Item((Element) node));
				}
			}
			more = "true".equals(root.getAttribute("hasMore")) && items.size() > count;
		}
		initAccount();
		return items;
	}

	@Override
	public HttpResponse2 download(String path, long start) {
		refreshToken();
		final Request.Builder r = newRequest(refOf(path) + "/data");
		r.header("Accept", anyContentType);
		setRange(r, start, 0L);
		final HttpResponse2 resp = executeAuthorized(r, 4);
		throwIfFailed(resp);
		return resp;
	}

	@Override
	public FileInfoBase upload(String parentPath, String name, long length, long modified, InputStream input, boolean overwrite,
			ProgressListener listener) {
		final String parent = refOf(parentPath);
		String ref = null;
		if (overwrite) {
			for (FileInfoBase child : listFolder(parent)) {
				if (!child.isRemote() && child.getName().equals(name)) {
					ref = child.getQuery();
				}
			}
		}
		if (ref == null) {
			// a new file is made first; its reference is where the content goes
			final HttpResponse2 resp = send("POST", parent, xml("<file><displayName>" + esc(name) + "</displayName><mediaType>"
					+ esc(MimeTypes.getMimeType(PathUtils.getExtension(name))) + "</mediaType></file>"));
			CommonUtils.closeQuietly(resp.bodyStream);
			ref = resp.getHeader("Location");
		}
		CommonUtils.closeQuietly(send("PUT", ref + "/data", RequestBodies.createBody(binaryMediaType, input, length, listener)).bodyStream);
		account = null;
		return new Item(send("GET", ref, null).getXmlRoot());
	}

	/**
	 * Deletes the item at path.
	 */
	@Override
	public void refresh(String path, boolean folder, boolean closeCurrent) {
		CommonUtils.closeQuietly(send("DELETE", refOf(path), null).bodyStream);
		account = null;
	}

	/**
	 * Creates the folder name in parent.
	 */
	@Override
	public FileInfoBase getItem(String parent, String name) {
		final HttpResponse2 resp = send("POST", refOf(parent), xml("<folder><displayName>" + esc(name) + "</displayName></folder>"));
		CommonUtils.closeQuietly(resp.bodyStream);
		return new Item(resp.getHeader("Location"), name, true);
	}

	// changes a folder's or file's fields, given as XML
	private void update(String path, boolean folder, String fields) {
		final String tag = folder ? "folder" : "file";
		CommonUtils.closeQuietly(send("PUT", refOf(path), xml("<" + tag + ">" + fields + "</" + tag + ">")).bodyStream);
	}

	/**
	 * Moves the item at path into the folder newParent.
	 */
	@Override
	public FileInfoBase getItemChecked(String path, String newParent, boolean folder) {
		update(path, folder, "<parent>" + esc(refOf(newParent)) + "</parent>");
		return null;
	}

	/**
	 * Renames the item at path.
	 */
	@Override
	public FileInfoBase getAttributes(String path, String name, boolean folder) {
		update(path, folder, "<displayName>" + esc(name) + "</displayName>");
		return null;
	}

	/**
	 * Turns the item's public link on and gives it; with share false the link is turned off and
	 * the address is empty.
	 */
	@Override
	public String readText(String path, boolean share, boolean folder) {
		update(path, folder, "<publicLink enabled=\"" + share + "\"/>");
		if (!share) {
			return "";
		}
		final String link = XmlUtils.getChildText(send("GET", refOf(path), null).getXmlRoot(), "publicLink");
		return link != null ? link : "";
	}

	@Override
	public String getAccountName() {
		return "SugarSync";
	}

	@Override
	public AccountProvider loadAccount() {
		return new XmlAccountInfo(user());
	}
}
