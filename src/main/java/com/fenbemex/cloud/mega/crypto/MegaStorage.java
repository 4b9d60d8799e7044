/*
 * Implements a storage client for the MEGA cloud service on top of the HttpBase transport. Every
 * API call goes through request(), which posts a JSON command array to the API endpoint with the
 * client id, session id and app key, and turns negative numeric replies into exceptions. login()
 * decrypts the master key, RSA private key and session id, and fetchNodes() then downloads the
 * whole tree and rebuilds the in-memory node maps. Listing, upload, folder creation, move, rename,
 * delete and link export work on those maps and patch them locally after each successful call. Any
 * failed request sets needsRefresh, so the next fetchNodes() reloads the tree.
 */
package com.fenbemex.cloud.mega.crypto;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import javax.crypto.CipherInputStream;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.http.RequestBodies;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import errors.AuthException2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths passed in are "handle:keybytes" strings: the part before the first colon is a node handle,
 * and the rest is read as ISO-8859-1 bytes and used as that node's key material.
 */
public final class MegaStorage extends HttpBase {

	/**
	 * Nodes that have no parent, such as the root, the trash, the synthetic contacts node and
	 * nodes whose parent could not be resolved; listFolder("") lists these.
	 */
	private final Map<String, MegaNode> topNodes = new HashMap<String, MegaNode>();
	/**
	 * Every known node, keyed by handle; loadChildren() resolves paths through this map, and
	 * parseNodes() looks shared-folder owners up here under "__u:" plus the user handle.
	 */
	private final Map<String, MegaNode> nodeMap = new HashMap<String, MegaNode>();
	/**
	 * Users from the last "u" array, keyed by user handle; parseNodes() uses it to find the owner
	 * of a folder whose parent is not in nodeMap.
	 */
	private final Map<String, UserInfo> userMap = new HashMap<String, UserInfo>();
	/**
	 * Node or user handle to AES key; it holds the master key under the own user handle and
	 * verified share keys under share handles, and it is package-visible.
	 */
	final Map<String, Key> keyCache = new HashMap<String, Key>();

	/**
	 * Starts true and is set true by any failed or error-coded request; fetchNodes() does nothing
	 * while it is false, and only a parseNodes() run that is not interrupted clears it.
	 */
	private boolean needsRefresh = true;
	private String clientId;
	private String appKey;
	private String userHandle;
	private SecretKeySpec aesKey;
	private MegaNode rootNode;
	private MegaNode trashNode;
	private PrivateKey privateKey;
	/**
	 * An empty session id means not logged in: request() then omits the sid parameter and login()
	 * does a full handshake.
	 */
	private String sessionId = "";

	public MegaStorage(String appKey, Charset fileNameCharset, boolean gzip, String timeout, boolean mtd, String chunkSize) {
		super(fileNameCharset, gzip, timeout, mtd, chunkSize);

		entries.put("/", new CloudFile());

		this.appKey = appKey;
		// The client id is ten random lowercase letters, each from random.nextInt(26) + 'a', sent
		// as the id query parameter on every API call.
		char tmpClientId[] = new char[10];
		Random random = new Random();
		for (int i = 0; i < 10; i++) {
			tmpClientId[i] = (char) (random.nextInt(26) + 'a');
		}
		clientId = new String(tmpClientId);

	}

	private static CloudFile toItem(MegaNode node) {
		return new CloudFile(node.attributes, node.handle, node.name, node.size, node.timestamp, node.type, node.key);
	}

	/**
	 * Returns name unchanged unless a child of parent already has it, compared ignoring case;
	 * otherwise it asks PathUtils for indexed variants with suffix 1, 2, ... and returns the first
	 * one that no child matches. Each attempt scans all children, so n clashes cost n full scans.
	 */
	private static String uniqueName(MegaNode parent, String name) {

		String itemName = name;

		int suffix = 1;
		while (true) {

			boolean flag = false;

			for (MegaNode node : parent.children.values()) {

				if (itemName.equalsIgnoreCase(node.name)) {

					flag = true;
					break;

				}

			}

			if (!flag) {

				return itemName;

			}

			itemName = PathUtils.buildIndexedNameFromPath(name, suffix++, null);

		}

	}

	/**
	 * Makes a thumbnail from the local copy written during upload, encrypts it with the file's
	 * folded key, uploads it to a URL from an "ufa" command, and returns the base64 body of that
	 * upload's response; buildPutRequest() places it in the node's "fa" field.
	 */
	private String uploadThumbnail(File tmpFile, byte[] key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, JSONException {

		// Uploads of non-image streams get no temp file, so the node is created without a
		// thumbnail.
		if (tmpFile == null)
			return null;

		InputStream tmpIn = null;

		byte[] data;

		try {

			tmpIn = new FileInputStream(tmpFile);

			final int size = Theme.thumbSize;
			Bitmap tmpBmp = ImageUtils.decodeStream(false, tmpIn, null, size, size, DecodeMode.CENTER_CROP, 1).get();

			final ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(8192);
			// Bitmaps with alpha are stored as PNG, others as JPEG at quality 90.
			tmpBmp.compress(tmpBmp.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, tmpOut);

			tmpBmp.recycle();

			// Pads with zero bytes up to a multiple of 16, the AES block size; for example 1000
			// bytes become 1008, and 1024 stays as is.
			while ((tmpOut.size() & 0x0F) != 0)
				tmpOut.write(0x00);

			data = tmpOut.toByteArray();

		} finally {

			CommonUtils.closeQuietly(tmpIn);
			// The temp file is deleted even when decoding fails, so failed image uploads leave no
			// copy behind.
			FileSystemProvider.deleteRecursive(tmpFile);

		}

		byte[] thumbBytes = MegaCrypto.aesEncrypt(MegaCrypto.foldKey(key), data);

		Request.Builder req;

		{
			// The "ufa" command carries the encrypted size and returns the upload URL in field
			// "p"; "/" is appended before posting.
			final String urlStr = String.format(Locale.ENGLISH, "[{\"a\":\"ufa\",\"s\":%d}]", thumbBytes.length);
			req = newRequest(request(urlStr, true).optJSONObject(0).getString("p") + "/");
		}

		req.method("POST", RequestBody.create(null, thumbBytes, 0, thumbBytes.length));
		Thumbnail modMeta = executeRequest(req).getStream();

		ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
		MegaCrypto.copyStream(modMeta, tmpOut, -1L);

		data = tmpOut.toByteArray();
		CommonUtils.closeQuietly(modMeta);
		return MegaCrypto.encodeBase64(data);

	}

	/**
	 * Builds a "p" (put node) command that puts one node of nodeType under parentHandle. fileName
	 * goes in "h", which is the upload completion token for files or a placeholder for folders.
	 * The name is encrypted with the folded key, and the key itself is encrypted with the master
	 * key in ECB mode. The "fa" field is added only when a thumbnail handle is given.
	 */
	private String buildPutRequest(String parentHandle, byte[] key, String itemName, String fileName, int nodeType, String fileKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		return String.format(Locale.ENGLISH, "[{\"a\":\"p\",\"t\":\"%s\",\"n\":[{\"t\":%d,\"h\":\"%s\"%s,\"a\":\"%s\",\"k\":\"%s\"}]}]", parentHandle, nodeType, fileName,
				fileKey != null ? ",\"fa\":\"" + nodeType + "*" + fileKey + "\"" : "",
				MegaCrypto.encodeBase64(encryptAttributes(itemName, key)), MegaCrypto.encodeBase64(encryptWithAesKey(key)));

	}

	/**
	 * Builds nodes from the "f" array in order, so a parent must appear before its children to be
	 * linked. Unknown type codes map to -1, and types 3, -2 and -1 are skipped by the switch. An
	 * interrupt returns at once and leaves needsRefresh true, so the next fetchNodes() reloads.
	 */
	private void parseNodes(JSONArray files) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {

		Thread currentThread = Thread.currentThread();

		for (int i = 0, length = files.length(); i < length; ++i) {
			if (currentThread.isInterrupted())
				return;

			JSONObject json = files.getJSONObject(i);
			String pathStr = json.optString("p");
			int rawType = json.optInt("t");
			int nodeType = rawType == 0 ? 0 : rawType == 1 ? 1 : rawType == 2 ? 2 : rawType == 3 ? 3 : rawType == 4 ? 4 : rawType == -2 ? -2 : -1;

			MegaNode parent = null;
			boolean isPending = false;

			if (!TextUtils.isEmpty(pathStr)) {

				parent = nodeMap.get(pathStr);

				// A missing parent, or a parent that is a file, is tried again only for folders:
				// the folder is then hung under its owner's user root node if that exists and is
				// not a file.
				if (parent == null || parent.type == 0) {

					if (nodeType == 1) {

						String u = json.optString("u");
						UserInfo userInfo = userMap.get(u);

						if (userInfo != null) {

							parent = nodeMap.get("__u:" + userInfo.userHandle);
							isPending = parent != null && parent.type != 0;

							if (isPending) {
								// Only folders owned by another user become SharedNode; for an own
								// folder isPending turns false and a plain MegaNode is built.
								isPending = !u.equals(userHandle);
							} else {
								parent = null;
							}

						} else {
							parent = null;
						}

					} else {
						parent = null;
					}

				}

				if (parent == null) {
					DebugLog.logWarnTag("HttpClient", "Could't find parent >> " + pathStr);
				}

			}

			MegaNode node;

			switch (nodeType) {
			case 0:
				// Files whose parent is the trash are left out of all maps, so they cannot be
				// listed or resolved.
				if (parent == trashNode)
					continue;

				node = new MegaNode(this, userHandle, aesKey, privateKey, json, nodeType, parent);
				break;
			case 1:
				if (isPending)
					node = new SharedNode(this, userHandle, aesKey, privateKey, json, nodeType, parent);
				else
					node = new MegaNode(this, userHandle, aesKey, privateKey, json, nodeType, parent);
				break;
			case 2:
				node = new MegaNode(this, userHandle, aesKey, privateKey, json, nodeType, null);
				rootNode = node;
				break;
			case 4:
				node = new MegaNode(this, userHandle, aesKey, privateKey, json, nodeType, null);
				trashNode = node;
				break;
			default:
				continue;
			}

			((parent != null) ? parent.children : topNodes).put(node.handle, node);
			nodeMap.put(node.handle, node);

		}
		// Only reached after a pass that was not interrupted, so partial trees never count as
		// fresh.
		needsRefresh = false;

	}

	/**
	 * Wraps the name as MEGA{"n":"..."} with double quotes escaped, then AES-encrypts it with the
	 * folded node key.
	 */
	private static byte[] encryptAttributes(String fileName, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		return MegaCrypto.aesEncrypt(MegaCrypto.foldKey(key), String.format("MEGA{\"n\":\"%s\"}", fileName.replace("\"", "\\\"")).getBytes());

	}

	private byte[] encryptWithAesKey(byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		return MegaCrypto.aesEncryptEcb(aesKey, key);

	}

	@SneakyThrows
	private String parseResponse(HttpResponse2 response) {

		if (response.isError()) {

			needsRefresh = true;
			throw response.toException();

		}
		String resp = response.readBody().trim();       //account for any space

		// Error replies are a bare number such as "-9" or "[-9]", so only bodies of five
		// characters or fewer are checked; longer bodies are returned as JSON.
		if (resp.length() <= 5) {
			int code = 0;
			try {
				// Brackets are stripped before parsing, so "[-9]" gives -9 and the message "Object
				// (typically, node or user) not found". A non-numeric short body such as "[]"
				// leaves code at 0 and is returned unchanged.
				code = Integer.parseInt(resp.replaceAll("[\\[\\]]+", ""));
			} catch (Exception ex) {}
			if (code < 0) {

				needsRefresh = true;
				// An expired session (-15) clears sessionId, so the next login() does a full
				// handshake instead of returning early.
				if(code==-15)
				{
					sessionId = "";
					throw new AuthException2();
				}
				String errorMessage;
				switch (code) {
				case -1:
					errorMessage = "An internal error has occurred. Please submit a bug report, detailing the exact circumstances in which this error occurred.";
					break;
				case -2:
					errorMessage = "You have passed invalid arguments to this command.";
					break;
				case -3:
					errorMessage = "(always at the request level): A temporary congestion or server malfunction prevented your request from being processed. No data was altered. Retry. Retries must be spaced with exponential backoff.";
					break;
				case -4:
					errorMessage = "You have exceeded your command weight per time quota. Please wait a few seconds, then try again (this should never happen in sane real-life applications).";
					break;
				case -5:
					errorMessage = "The upload failed. Please restart it from scratch.";
					break;
				case -6:
					errorMessage = "Too many concurrent IP addresses are accessing this upload target URL.";
					break;
				case -7:
					errorMessage = "The upload file packet is out of range or not starting and ending on a chunk boundary.";
					break;
				case -8:
					errorMessage = "The upload target URL you are trying to access has expired. Please request a fresh one.";
					break;
				case -9:
					errorMessage = "Object (typically, node or user) not found";
					break;
				case -10:
					errorMessage = "Circular linkage attempted";
					break;
				case -11:
					errorMessage = "Access violation (e.g., trying to write to a read-only share)";
					break;
				case -12:
					errorMessage = "Trying to create an object that already exists";
					break;
				case -13:
					errorMessage = "Trying to access an incomplete resource";
					break;
				case -14:
					errorMessage = "Invalid key/Decryption error";
					break;
				case -15:
					errorMessage = "Invalid or expired user session, please relogin";
					break;
				case -16:
					errorMessage = "User blocked";
					break;
				case -17:
					errorMessage = "Request over quota";
					break;
				case -18:
					errorMessage = "Resource temporarily not available, please try again later";
					break;
				case -19:
					errorMessage = "Too many connections on this resource";
					break;
				case -20:
					errorMessage = "Write failed";
					break;
				case -21:
					errorMessage = "Read failed";
					break;
				case -22:
					errorMessage = "Invalid application key; request not processed";
					break;
				case 0:
					errorMessage = "Success";
					break;
				default:
					errorMessage = "unknown";
					break;
				}

				throw new Exception(errorMessage);

			}

		}

		return resp;

	}

	/**
	 * Posts one command array and returns the parsed reply array. retry is passed to
	 * executeChecked, and download() turns it off. Any failure marks the tree stale and rethrows
	 * the exception.
	 */
	@SneakyThrows
	private JSONArray request(String json, boolean retry) {
		try {

			// ISO-8859-1 maps each char below 256 to one byte, so the body holds exactly the
			// characters that were formatted.
			byte[] payload = json.getBytes("ISO-8859-1");

			Request.Builder request = newRequest(safeUri(String.format("https://g.api.mega.co.nz/cs?id=%s%s&ak=%s", clientId, !TextUtils.isEmpty(sessionId) ? "&sid=" + sessionId : "", appKey)));

			request.header("Content-Type", jsonContentType);
			request.header("Accept", jsonContentType);

			request.method("POST", RequestBody.create(jsonMediaType, payload, 0, payload.length));
			HttpResponse2 response = executeChecked(request, retry);

			return new JSONArray(parseResponse(response));

		} catch (Exception e) {

			needsRefresh = true;

			throw e;

		}

	}

	private void addNode(MegaNode node) {

		nodeMap.put(node.handle, node);

		if (node.parent != null)
			node.parent.children.put(node.handle, node);

	}

	/**
	 * Drops the node and, when it has a parent, all its descendants from nodeMap and from their
	 * parents' child maps.
	 */
	private void removeNode(MegaNode node) {

		nodeMap.remove(node.handle);

		if (node.parent != null) {

			node.parent.children.remove(node.handle);

			// The child map is copied first because each recursive call removes that child from
			// this same map, which would break a live iteration.
			for (MegaNode childNode : new ArrayList<MegaNode>(node.children.values()))
				removeNode(childNode);

		}

	}

	/**
	 * Resolves a handle to an already loaded node, and an empty handle to the root; it makes no
	 * request, and an unknown handle throws.
	 */
	@SneakyThrows
	private MegaNode loadChildren(String path) {

		MegaNode parent = (TextUtils.isEmpty(path)) ? rootNode : nodeMap.get(path);
		if (parent == null) {
			DebugLog.logErrorTag("HttpClient", "Node null.");
			throw new Exception("Node null!");
		}

		return parent;

	}

	/**
	 * Reloads everything only when needsRefresh is set: it clears the maps and trash, fetches
	 * users, share keys and nodes with one "f" command, then calls parseNodes(). The master key
	 * must already be set by login(), since share keys are verified and decrypted with it.
	 */
	@SneakyThrows
	private void fetchNodes() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JSONException {
		if (!needsRefresh)
			return;

		topNodes.clear();
		nodeMap.clear();
		keyCache.clear();
		trashNode = null;

		// userMap is cleared only when a "u" array is present, so the old users stay if it is
		// missing.
		JSONObject response = request("[{\"a\":\"f\",\"c\":1,\"r\":1}]", true).optJSONObject(0);

		JSONArray tmpArr = response.getJSONArray("u");
		if (tmpArr != null) {

			userMap.clear();
			userHandle = null;

			MegaNode contactsNode = null;

			for (int i = 0; i < tmpArr.length(); ++i) {
				UserInfo userInfo = new UserInfo(tmpArr.getJSONObject(i));

				// Contact type 2 marks the logged-in user, whose handle is needed for ownership
				// checks and as the key of the master key in keyCache.
				if (userInfo.contactType == 2)
					userHandle = userInfo.userHandle;

				userMap.put(userInfo.userHandle, userInfo);

				// Only type 1 users are shown as contacts; the shared "contact" parent node of
				// type 3 is created on the first such user.
				if (userInfo.contactType != 1)
					continue;
				if (contactsNode == null) {
					contactsNode = new MegaNode(3);
					contactsNode.name = ResourceHelper.getText(R.string.contact);
					contactsNode.handle = "contact";

					nodeMap.put(contactsNode.handle, contactsNode);
					topNodes.put(contactsNode.handle, contactsNode);
				}

				UserRootNode userRootNode = new UserRootNode(userInfo);
				contactsNode.children.put(userInfo.userHandle, userRootNode);
				nodeMap.put(userRootNode.handle, userRootNode);
			}

			// A user list without the own account fails the whole refresh.
			if (userHandle == null)
				throw new Exception();

		}

		keyCache.put(userHandle, aesKey);

		tmpArr = response.optJSONArray("ok");
		for (int i = 0, length = tmpArr.length(); i < length; ++i) {
			JSONObject user = tmpArr.getJSONObject(i);
			String handle = user.getString("h");
			String key = user.getString("k");

			try {
				// A share key is accepted only if encrypting its handle twice over with the master
				// key matches the "ha" field; entries that do not match or fail are skipped, and
				// the rest still load.
				byte[] key1 = MegaCrypto.aesEncryptEcb(aesKey, (handle + handle).getBytes());
				if (user.getString("ha").equals(MegaCrypto.encodeBase64(key1))) {
					byte[] key2 = MegaCrypto.aesDecryptEcb(aesKey, MegaCrypto.decodeBase64(key));
					keyCache.put(handle, MegaCrypto.toKeySpec(key2));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		parseNodes(response.optJSONArray("f"));

	}

	/**
	 * Asks a "g" command for the download URL of the file handle, fetches from byte offset from,
	 * and wraps the body in an AES-CTR decrypting stream.
	 */
	@Override
	public final HttpResponse2 download(String path, long from) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, ShortBufferException {
		String[] parts = path.split(":", 2);
		String fileHandle = parts[0];
		// The key bytes follow the colon in the path; a path without a colon throws an index error
		// here.
		byte[] iv = parts[1].getBytes("ISO-8859-1");

		Request.Builder request;

		{
			final String urlStr = String.format("[{\"a\":\"g\",\"n\":\"%s\",\"g\":1}]", fileHandle);

			JSONObject json = request(urlStr, false).optJSONObject(0);
			request = newRequest(json.optString("g"));
		}

		request.header("Accept", anyContentType);
		if (from > 0)
			setRange(request, from, -1L);

		HttpResponse2 response = executeChecked(request, false);
		throwIfFailed(response);

		// The CTR cipher is positioned at from, so a ranged download can start mid-file and still
		// decrypt correctly.
		response.bodyStream = new CipherInputStream(new BufferedFileInput(response.bodyStream), MegaCrypto.createCtrCipherAt(iv, from));

		return response;
	}

	/**
	 * The password is never stored: the credential secret is the base64 password key, then "#",
	 * then the login hash, which is the format that login() splits again.
	 */
	@Override
	public final Credentials authenticate(String email, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		byte[] passwordBytes = MegaCrypto.prepareKeyFromString(password);
		String bytes = MegaCrypto.deriveLoginHash(email, passwordBytes);

		return new Credentials(email, MegaCrypto.encodeBase64(passwordBytes) + "#" + bytes);
	}

	/**
	 * Encrypts and streams the data to a fresh upload URL. It then computes the metadata MAC and
	 * uploads an optional thumbnail, and finally creates the node with a put command under a
	 * unique name. The node is then added to the local maps. inputStream is closed in all cases.
	 */
	@Override
	@SneakyThrows
	public final FileInfoBase upload(String path, String itemName, long size, long fileDate, InputStream inputStream, boolean append, ProgressListener progressListener) {

		String[] parts = path.split(":", 2);
		String parentHandle = parts[0];

		if (TextUtils.isEmpty(parentHandle))
			throw notSupported();

		MegaNode parentNode = loadChildren(parentHandle);
		itemName = uniqueName(parentNode, itemName);

		try {

			byte[] key;
			JSONObject url;
			{
				final String urlStr = String.format(Locale.ENGLISH, "[{\"a\":\"u\",\"ms\":0,\"s\":%d}]", size);

				url = request(urlStr, true).optJSONObject(0);
			}

			// A fresh random 32-byte key per file; it is passed with fileKey to the CTR cipher and
			// the MAC computation.
			key = MegaCrypto.randomBytes(32);

			SecretKeySpec fileKey = MegaCrypto.toKeySpec(key);

			Request.Builder request = newRequest(url.getString("p"));

			// A temp copy is made only when the listener marks the upload as an image; it feeds
			// uploadThumbnail(), which deletes it.
			final File tmpFile = (progressListener != null && progressListener.isImage) ? new File(AppUtils.getTempPath(), "mega" + System.currentTimeMillis()) : null;

			// The encrypting stream is created inside the body factory, so the holder keeps it to
			// read its MAC blocks once the request has finished.
			final StreamHolder holder = new StreamHolder();

			request.method("POST", RequestBodies.createBody(null, new BufferedFileInput(inputStream), size, progressListener, in -> {
				try {

					Cipher cipher = MegaCrypto.createCtrEncryptCipher(key, fileKey);

					return holder.stream = new EncryptingOutputStream(key, in, cipher, fileKey, tmpFile != null ? new FileOutputStream(tmpFile) : null);

				} catch (Exception e) {
					throw new IOException(PathUtils.describeError(e));
				}
			}, true));

			// The upload response body is the completion token that the put command sends as "h".
			String pid_ = executeRequest(request).readBody();
			// The combined MAC key becomes the node key, and the thumbnail is encrypted with it
			// too.
			byte[] fileMeta = MegaCrypto.computeMetaMac(holder.stream.macBlocks, key, fileKey);

			String thumbStr = uploadThumbnail(tmpFile, fileMeta);

			JSONObject newNode = request(buildPutRequest(parentNode.handle, fileMeta, itemName, pid_, 0, thumbStr), true).optJSONObject(0).optJSONArray("f").optJSONObject(0);
			MegaNode megaNode = new MegaNode(this, userHandle, aesKey, privateKey, newNode, 0, parentNode);
			megaNode.attributes = thumbStr;

			addNode(megaNode);
			// Clears the account field inherited from the base class after stored data changes.
			account = null;

			return toItem(megaNode);

		} finally {
			CommonUtils.closeQuietly(inputStream);
		}
	}

	@Override
	public final FileInfoBase copy(String path, String itemName, boolean overwrite) {
		throw notSupported();
	}

	/**
	 * Deletes a file or folder. With permanent set and a parent other than the trash, the node is
	 * moved into the trash through getItemChecked(); otherwise a "d" command deletes it and it is
	 * dropped from the maps.
	 */
	@Override
	public final void refresh(String path, boolean purge, boolean permanent) {
		String parentHandle = path.split(":", 2)[0];

		MegaNode target = loadChildren(parentHandle);
		// Type 0 is a file and type 1 a folder; root, trash and contact nodes are rejected.
		if (target.type != 1 && target.type != 0)
			throw notSupported();

		// Move to trash unless the item is already in it
		if (permanent && !target.parent.handle.equals(trashNode.handle)) {
			getItemChecked(parentHandle, trashNode.handle, purge);
		} else {
			request(String.format("[{\"a\":\"d\",\"n\":\"%s\"}]", parentHandle), true);
			removeNode(target);
		}

		account = null;
	}

	/**
	 * Creates a folder named itemName, made unique, under the handle in path, with a fresh 16-byte
	 * random key, and returns the new node's item.
	 */
	@Override
	public final FileInfoBase getItem(String path, String itemName) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String parentHandle = path.split(":", 2)[0];

		if (TextUtils.isEmpty(parentHandle))
			throw notSupported();

		MegaNode parentNode = loadChildren(parentHandle);
		itemName = uniqueName(parentNode, itemName);

		byte[] key = MegaCrypto.randomBytes(16);

		// Folders need no upload token, so a fixed placeholder fills "h", and no thumbnail field
		// is sent.
		JSONObject newNode = request(buildPutRequest(parentNode.handle, key, itemName, "xxxxxxxx", 1, null), true).optJSONObject(0).optJSONArray("f").optJSONObject(0);
		MegaNode megaNode = new MegaNode(this, userHandle, aesKey, privateKey, newNode, 1, parentNode);
		addNode(megaNode);

		return toItem(megaNode);
	}

	/**
	 * Moves the file or folder in path into the folder in target with an "m" command, relinks it
	 * locally, and returns null; override is not read.
	 */
	@Override
	public final FileInfoBase getItemChecked(String path, String target, boolean override) {
		String pid_ = path.split(":", 2)[0];

		MegaNode target_ = loadChildren(pid_);
		if (target_.type != 1 && target_.type != 0)
			throw notSupported();

		String parentHandle = target.split(":", 2)[0];
		if (TextUtils.isEmpty(parentHandle)) {
			throw notSupported();
		}

		MegaNode parentNode = loadChildren(parentHandle);

		request(String.format("[{\"a\":\"m\",\"n\":\"%s\",\"t\":\"%s\"}]", pid_, parentNode.handle), true);
		// The node is taken out of its old parent's children before addNode() puts it under the
		// new one, so it is never listed twice.
		if (target_.parent != null)
			target_.parent.children.remove(target_.handle);

		target_.parent = parentNode;

		addNode(target_);
		return null;
	}

	/**
	 * Exports a node with an "l" command and builds a public link from the returned handle, an "F"
	 * marker when dir is set, and the base64 key bytes taken from the path.
	 */
	@Override
	public final String readText(String path, boolean longUrl, boolean dir) throws UnsupportedEncodingException {
		String[] parts = path.split(":", 2);
		String p = parts[0];
		String s = parts[1];

		MegaNode target = loadChildren(p);
		if (target.type != 1 && target.type != 0) {
			throw notSupported();
		}

		byte[] iv = s.getBytes("ISO-8859-1");

		JSONArray nodeInfoResponse;
		{
			final String urlStr = String.format("[{\"a\":\"l\",\"n\":\"%s\"}]", p);

			nodeInfoResponse = request(urlStr, true);
		}

		String tmpStr = String.format("https://mega.nz/#%s!%s!%s", (dir ? "F" : ""), nodeInfoResponse.optString(0), MegaCrypto.encodeBase64(iv));
		DebugLog.logInfoFormat("HttpClient", "SHARE", p);
		return tmpStr;

	}

	/**
	 * Signs in with the "email#secret" pair from authenticate(). It decrypts the master key with
	 * the password key and the RSA private key with the master key, then RSA-decrypts the session
	 * id, which request() attaches to every later call. If a session id is already set it returns
	 * without contacting the server.
	 */
	@Override
	public final void login(String host, String username, String password) throws AuthException2, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
			throw new AuthException2();
		else if (!TextUtils.isEmpty(sessionId))
			return;

		needsRefresh = true;

		// tmpArr[0] is the base64 password key and tmpArr[1] the login hash sent as "uh".
		String[] tmpArr = PathUtils.splitByPattern(password, "#");

		byte[] passwordKey = MegaCrypto.decodeBase64(tmpArr[0]);

		JSONObject response;

		{
			final String urlStr = String.format("[{\"a\":\"us\",\"user\":\"%s\",\"uh\":\"%s\"}]", username, tmpArr[1]);

			response = request(urlStr, true).optJSONObject(0);
		}

		if (response == null)
			throw new AuthException2();

		byte[] encMasterKey = MegaCrypto.decodeBase64(response.getString("k"));
		aesKey = new SecretKeySpec(MegaCrypto.aesDecrypt(passwordKey, encMasterKey), "AES");

		String encPrivateKey = response.getString("privk");
		privateKey = MegaCrypto.rsaPrivateKeyFrom(encPrivateKey, aesKey);

		String encSessionId = response.getString("csid");
		byte[] rsaSessionId = MegaCrypto.rsaDecryptPadded(MegaCrypto.decodeBase64(encSessionId), 43, privateKey);

		sessionId = MegaCrypto.encodeBase64(rsaSessionId);

	}

	/**
	 * Renames a file or folder with an "a" command: the new name is encrypted with the key bytes
	 * from the path, and the node key is re-sent encrypted with the master key. Only the local
	 * name is updated, and the method returns null.
	 */
	@Override
	public final FileInfoBase getAttributes(String path, String itemName, boolean overwrite) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException {
		String[] parts = path.split(":", 2);
		String p = parts[0];
		String s = parts[1];

		MegaNode target = loadChildren(p);
		if (target.type != 1 && target.type != 0) {
			throw notSupported();
		}

		byte[] iv = s.getBytes("ISO-8859-1");

		{
			final String urlStr = String.format("[{\"a\":\"a\",\"at\":\"%s\",\"k\":\"%s\",\"n\":\"%s\",\"i\":\"%s\"}]", MegaCrypto.encodeBase64(encryptAttributes(itemName, iv)),
					MegaCrypto.encodeBase64(encryptWithAesKey(iv)), p, MegaCrypto.randomId());

			request(urlStr, true);
		}

		target.name = itemName;

		return null;
	}

	/**
	 * Forces a full reload, then returns every node with a non-trash parent whose name contains
	 * filterPattern, compared case-sensitively; parentless nodes such as the root are never
	 * included.
	 */
	@Override
	public final List<FileInfoBase> listEntries(String path, String filterPattern) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		needsRefresh = true;
		fetchNodes();
		List<FileInfoBase> items = new ArrayList<FileInfoBase>();

		for (String key : nodeMap.keySet()) {
			MegaNode node = nodeMap.get(key);
			if (node.parent == null || node.parent == trashNode)
				continue;
			CloudFile item = toItem(node);
			if (item.getName().contains(filterPattern)) {
				items.add(item);
			}

		}

		initAccount();

		return items;
	}
	@Override
	public final boolean isCached(String path)
	{
		return false;
	}

	/**
	 * Lists the children of a handle, or the top-level nodes without the contacts node when the
	 * handle is empty; it reloads the tree only when needsRefresh is set. An interrupt ends the
	 * loop early and returns the items gathered so far.
	 */
	@Override
	public final List<FileInfoBase> listFolder(String path) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String pid_ = path.split(":", 2)[0];
		fetchNodes();

		List<FileInfoBase> files = new ArrayList<FileInfoBase>();
		if (!TextUtils.isEmpty(pid_)) {

			MegaNode parentNode = loadChildren(pid_);

			Thread currentThread = Thread.currentThread();

			for (String folderKey : parentNode.children.keySet()) {
				if (currentThread.isInterrupted())
					break;

				CloudFile item = toItem(parentNode.children.get(folderKey));
				files.add(item);

			}

		} else {

			for (String tmpKey : topNodes.keySet()) {

				MegaNode tmpNode = topNodes.get(tmpKey);

				if (tmpNode.type == 3)
					continue;

				CloudFile tmpFile = toItem(tmpNode);
				files.add(tmpFile);

			}

		}

		initAccount();

		return files;
	}

	/**
	 * Fetches a node's thumbnail: the handle goes to an "ufa" command for the URL, then the
	 * decoded handle, padded to 8 bytes, is posted there. The first 12 response bytes are read as
	 * a header, and the rest of the stream is skipped to the data and wrapped in a decrypting
	 * stream. Any failure is logged and yields null.
	 */
	@Override
	public final Thumbnail getMetadata(String path) {

		try {

			String[] parts = path.split(":", 2);
			String handle = parts[0];
			String iv = parts[1];

			if (TextUtils.isEmpty(handle))
				return null;

			byte[] data = iv.getBytes("ISO-8859-1");
			String thumbUrl = request(String.format("[{\"a\":\"ufa\",\"fah\":\"%s\"}]", handle), true).optJSONObject(0).optString("p");
			byte[] buf = MegaCrypto.decodeBase64(handle);
			if (buf.length < 8)
				buf = CommonUtils.copyOf(buf, 8);

			Request.Builder request = newRequest(thumbUrl);

			request.header("Content-Type", binaryContentType);
			request.method("POST", RequestBody.create(binaryMediaType, buf, 0, buf.length));
			HttpResponse2 response = executeRequest(request);
			throwIfFailed(response);

			InputStream thumb = response.bodyStream;

			ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(12);
			MegaCrypto.copyStream(thumb, tmpOut, 12L);

			byte[] thumbBytes = tmpOut.toByteArray();

			if (thumbBytes.length > 0) {

				// Bytes 8 to 11 of the header form a little-endian 32-bit value; for example bytes
				// 0x20,0,0,0 give 32, so 20 more bytes are skipped after the 12 already read. A
				// body shorter than 12 bytes but not empty throws here and ends in null.
				int offset = 3;
				int c = 0xFF & thumbBytes[5 + offset];
				c |= (0xFF & thumbBytes[6 + offset]) << 8;
				c |= (0xFF & thumbBytes[7 + offset]) << 16;
				c |= (0xFF & thumbBytes[8 + offset]) << 24;

				c -= 12; // Offset is inclusive

				MegaCrypto.skipFully(thumb, c);

				return new Thumbnail(new CipherInputStream(thumb, MegaCrypto.createDecryptCipher(data)));

			}

		} catch (Exception e) {

			DebugLog.logErrorTag("THUMB", PathUtils.describeError(e));

		}

		return null;
	}

	@Override
	public final String getAccountName() {
		return "Mega";
	}

	@Override
	public final String getRefreshToken() {
		return "https://mega.nz/#register";
	}

	@Override
	public final String getAuthToken() throws Exception {
		throw new Exception();
	}

	@Override
	public final boolean isReadOnly() {
		return true;
	}

	/**
	 * Requests storage, transfer and plan details with a "uq" command and wraps the first reply
	 * object in an AccountStorage.
	 */
	@Override
	public final AccountProvider loadAccount() {

		JSONObject response;
		{
			final String urlStr = "[{\"a\":\"uq\",\"strg\":1,\"xfer\":1,\"pro\":1}]";

			response = request(urlStr, true).optJSONObject(0);
		}

		return new AccountStorage(response);

	}

	@Override
	public final boolean supportsParallel() {
		return true;
	}

}
