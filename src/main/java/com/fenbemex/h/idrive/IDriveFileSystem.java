/*
 * Maps each file-system operation onto one form-encoded POST endpoint of a remote storage API,
 * sent to a per-account server host. login or authenticate must run first: it sets temporary
 * credentials, looks up serverHost through resolveServerAddress, then stores the full credentials
 * that authParams appends to later requests. Most calls then go through executeRequest,
 * throwIfFailed and checkResponse, which rejects any XML reply whose message attribute is not
 * SUCCESS. Listing and search turn item elements into IDriveItem objects, and uploads, copies and
 * deletes clear the cached account.
 */
package com.fenbemex.h.idrive;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.XmlUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Element;

public class IDriveFileSystem extends HttpBase {

	private String serverHost;

	/**
	 * The root path is seeded with an empty IDriveItem so it has an entry before any listing. The
	 * credentials stored here are not the ones requests send; those come from authCredentials,
	 * which only login or authenticate fills.
	 */
	public IDriveFileSystem(String username, String password, Charset charset, boolean eu, String rootPath, boolean mostStoreThumb, String thumbPath) {
		super(charset, eu, rootPath, mostStoreThumb, thumbPath);
		entries.put("/", new IDriveItem());

		credentials = new Credentials(username, password);
	}

	@Override
	public FileInfoBase upload(String path, String name, long size, long startFrom, InputStream input, boolean append, ProgressListener listener) {

		// Unlike the other calls this body is multipart: uid and pwd are sent as separate form
		// parts instead of through authParams, and the file part's name is URI-encoded.
		Request.Builder builder = newRequest(String.format("https://%s/evs/uploadFile", serverHost));
		builder.addHeader("Accept", xmlContentType);

		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)

		.addFormDataPart("uid", authCredentials.key)

		.addFormDataPart("pwd", authCredentials.secret)

		.addFormDataPart("p", path)

		.addFormDataPart("testing", "yes")

		.addFormDataPart("file", encodeUriAlways(name), RequestBodies.createBody(binaryMediaType, input, size, listener)).build();

		builder.method("POST", body);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		// The cached account is dropped because the upload changes used space; the same happens
		// after copy and delete.
		account = null;
		checkResponse(response);

		// No item is built from the reply, so success yields null and failure an exception.
		return null;
	}

	@Override
	public FileInfoBase getItem(String path, String name) throws UnsupportedEncodingException {

		// Creates a folder called name inside path, for example p=<encoded
		// /docs>&foldername=<encoded New>&uid=...&pwd=... for path /docs and name New.
		Request.Builder builder = newRequest(String.format("https://%s/evs/createFolder", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		String post = String.format("p=%s", encodeUriAlways(path)) + "&" + String.format("foldername=%s", encodeUriAlways(name)) + "&" + authParams();
		// The byte array length, not the string length, is passed to create, so multi-byte
		// characters in charsetName still give a body of the right size.
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		checkResponse(response);

		return null;
	}

	/**
	 * Parses the reply and returns its root only when message equals SUCCESS in any letter case. A
	 * missing attribute reads as an empty string and also fails. On failure the desc attribute is
	 * logged and a generic localized failure is thrown. Parse errors and all other throwables pass
	 * through sneakyThrow unchanged, so callers need not declare them.
	 */
	private static Element checkResponse(HttpResponse2 response) {
		try {
			Element xml = response.getXmlRoot();

			if (!xml.getAttribute("message").equalsIgnoreCase("SUCCESS")) {
				DebugLog.logErrorTag(IDriveFileSystem.class.getSimpleName(), xml.getAttribute("desc"));
				throw new Exception(ResourceHelper.getText(R.string.failed));
			}

			return xml;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileInfoBase copy(String oldPath, String newPath, boolean isCut) {
		// The override declares no checked exceptions, so the UnsupportedEncodingException that
		// getBytes can throw escapes through sneakyThrow.
		try {
			Request.Builder builder = newRequest(String.format("https://%s/evs/copyPasteFileFolder", serverHost));
			builder.addHeader("Content-Type", formContentType);
			builder.addHeader("Accept", xmlContentType);

			// fileFolderPaths names the source item and p the destination folder.
			String post = String.format("fileFolderPaths=%s", encodeUriAlways(oldPath)) + "&" + String.format("p=%s", encodeUriAlways(newPath)) + "&" + authParams();
			byte[] data = post.getBytes(charsetName);
			RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
			builder.method("POST", body);

			HttpResponse2 response = executeRequest(builder);
			throwIfFailed(response);

			account = null;
			checkResponse(response);

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

		return null;
	}

	@Override
	public void refresh(String path, boolean b1, boolean b2) throws UnsupportedEncodingException {

		// Deletes the item at path on the server, then drops the cached account because freed
		// space changes the quota.
		Request.Builder builder = newRequest(String.format("https://%s/evs/deleteFile", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		String post = String.format("p=%s", encodeUriAlways(path)) + "&" + authParams();
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		account = null;
		checkResponse(response);
	}

	@Override
	public Thumbnail getMetadata(String path) {

		// Any failure, including a failed status, returns null instead of throwing, so a missing
		// thumbnail is not an error to callers.
		try {
			Request.Builder builder = newRequest(String.format("https://%s/evs/getThumbnail", serverHost));
			builder.addHeader("Content-Type", formContentType);
			// Accept is left open and checkResponse is skipped because the reply is image data,
			// not XML. Its stream is handed back as the Thumbnail.
			builder.addHeader("Accept", anyContentType);

			String post = String.format("thumbnail_type=T&p=%s", encodeUriAlways(path)) + "&" + authParams();
			byte[] data = post.getBytes(charsetName);
			RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
			builder.method("POST", body);

			HttpResponse2 response = executeRequest(builder);
			throwIfFailed(response);

			return response.getStream();

		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAccountName() {
		return "IDrive";
	}

	@Override
	public String getRefreshToken() {
		return null;
	}

	@Override
	public boolean isCached(String path) {
		return false;
	}

	@Override
	public List<FileInfoBase> listFolder(String path) throws UnsupportedEncodingException {

		// Lists the direct children of path. Each item element of the checked reply becomes one
		// IDriveItem.
		Request.Builder builder = newRequest(String.format("https://%s/evs/browseFolder", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		String post = String.format("p=%s", encodeUriAlways(path)) + "&" + authParams();
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		Element xml = checkResponse(response);
		List<FileInfoBase> list = new ArrayList<FileInfoBase>();

		List<Element> children = XmlUtils.getChildren(xml, "item");
		// The thread is checked before each item. A cancelled listing stops early and returns the
		// items built so far.
		Thread thread = Thread.currentThread();

		for (Element e : children) {
			if (thread.isInterrupted()) {
				break;
			}
			IDriveItem item = new IDriveItem(e);
			list.add(item);
		}

		// Runs after the loop whether or not it stopped early, and only when the request
		// succeeded.
		initAccount();

		return list;
	}

	/**
	 * Both values are URI-encoded, so an & or = in a password cannot split the form fields.
	 * authCredentials must already be set, which makes login or authenticate a precondition for
	 * every request.
	 */
	private String authParams() {
		return String.format("uid=%s&pwd=%s", encodeUriAlways(authCredentials.key), encodeUriAlways(authCredentials.secret));
	}

	@Override
	public void login(String token, String username, String password) throws AuthException2, UnsupportedEncodingException {

		// Empty input fails before any network call.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			throw new AuthException2();
		}

		// An existing session keeps its server host and credentials unchanged.
		if (isLoggedIn()) {
			return;
		}

		//temp credentials
		authCredentials = new Credentials(username, password, -1L);

		// The three-argument credentials are set first because resolveServerAddress builds its
		// body from authCredentials. They are replaced only if the lookup succeeds, so a failed
		// lookup leaves the temporary ones in place.
		resolveServerAddress();

		//full credentials
		authCredentials = new Credentials(username, password);
	}

	/**
	 * Looks up the host once and returns at once while serverHost is non-empty. The lookup uses a
	 * fixed host. An error status becomes an AuthException2 so callers treat it as a login
	 * failure. An absent webApiServer attribute gives an empty string, so the next call tries the
	 * lookup again.
	 */
	private void resolveServerAddress() throws AuthException2, UnsupportedEncodingException {
		if (!TextUtils.isEmpty(serverHost)) {
			return;
		}

		Request.Builder builder = newRequest("https://evs.idrive.com/evs/getServerAddress");
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		byte[] data = authParams().getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);

		builder.method("POST", body);
		HttpResponse2 response = executeRequest(builder);

		if (response.isError()) {
			throw new AuthException2(response.toException());
		}

		Element xml = checkResponse(response);
		serverHost = xml.getAttribute("webApiServer");
	}

	@Override
	public FileInfoBase getAttributes(String path, String newName, boolean b1) throws UnsupportedEncodingException {

		// Renames in place: the target joins newName onto the parent of path, so the item stays in
		// its folder.
		return renameFile(path, AppUtils.joinPath(AppUtils.getParentPath(path), newName));
	}

	@Override
	public List<FileInfoBase> listEntries(String path, String query) throws UnsupportedEncodingException {

		// Searches below path for query. Unlike listFolder, it does not stop on interruption and
		// does not call initAccount.
		Request.Builder builder = newRequest(String.format("https://%s/evs/searchFiles", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		String post = String.format("p=%s", encodeUriAlways(path)) + "&" + String.format("searchkey=%s", encodeUriAlways(query)) + "&" + authParams();
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		Element xml = checkResponse(response);
		List<FileInfoBase> list = new ArrayList<FileInfoBase>();

		List<Element> children = XmlUtils.getChildren(xml, "item");

		for (Element e : children) {
			IDriveItem item = new IDriveItem(e);
			list.add(item);
		}

		return list;
	}

	/**
	 * Same two-step credential setup as login, but with no empty-input check and no logged-in
	 * shortcut, so it always performs the server lookup unless serverHost is already known.
	 */
	@Override
	public Credentials authenticate(String username, String password) throws AuthException2, UnsupportedEncodingException {

		//temp credentials
		authCredentials = new Credentials(username, password, -1L);

		resolveServerAddress();

		//full credentials
		authCredentials = new Credentials(username, password);

		return authCredentials;
	}

	/**
	 * Serves both getAttributes and getItemChecked: the server moves oldpath to newpath, so one
	 * call both renames and moves. Unlike upload, copy and delete, it leaves account in place.
	 */
	private FileInfoBase renameFile(String oldPath, String newPath) throws UnsupportedEncodingException {

		Request.Builder builder = newRequest(String.format("https://%s/evs/renameFileFolder", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		String post = String.format("oldpath=%s&newpath=%s", encodeUriAlways(oldPath), encodeUriAlways(newPath)) + "&" + authParams();
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		checkResponse(response);

		return null;
	}

	@Override
	public HttpResponse2 download(String path, long offset) throws UnsupportedEncodingException {

		Request.Builder builder = newRequest(String.format("https://%s/evs/downloadFile", serverHost));
		builder.addHeader("Accept", anyContentType);
		// The range starts at offset, so a partial download can continue where it stopped.
		setRange(builder, offset, 0L);
		builder.addHeader("Content-Type", formContentType);

		String post = String.format("p=%s", encodeUriAlways(path)) + "&" + authParams();
		byte[] data = post.getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);
		builder.method("POST", body);

		// executeChecked is used and the response is returned unparsed, since the body is file
		// content rather than XML.
		HttpResponse2 response = executeChecked(builder, false);
		throwIfFailed(response);

		return response;
	}

	@Override
	public FileInfoBase getItemChecked(String path, String newName, boolean b1) throws UnsupportedEncodingException {

		// Moves the item into folder newName while keeping its file name. For /a/b.txt and /c, the
		// target is /c joined with b.txt.
		return renameFile(path, AppUtils.joinPath(newName, PathUtils.getFileName(path)));
	}

	@Override
	public String getAuthToken() throws Exception {
		// Requests carry uid and pwd in each body rather than a token, so asking for one always
		// throws.
		throw new Exception();
	}

	@Override
	public String readText(String path, boolean b1, boolean b2) {
		return null;
	}

	@Override
	public AccountProvider loadAccount() throws UnsupportedEncodingException {

		// The body holds only the auth fields. The checked XML root goes to AccountQuota, which
		// reads totalquota and usedquota from it.
		Request.Builder builder = newRequest(String.format("https://%s/evs/getAccountQuota", serverHost));
		builder.addHeader("Content-Type", formContentType);
		builder.addHeader("Accept", xmlContentType);

		byte[] data = authParams().getBytes(charsetName);
		RequestBody body = RequestBody.create(formMediaType, data, 0, data.length);

		builder.method("POST", body);
		HttpResponse2 response = executeRequest(builder);
		throwIfFailed(response);

		Element xml = checkResponse(response);
		return new AccountQuota(xml);
	}

	// Rethrows the given throwable unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
