/*
 * Presents an EncFS volume kept on another CloudService as a plain file tree. Most calls strip
 * rootPath from a plain path, encrypt the rest with EncFsNames under the current EncFsSession, and
 * forward the request to backend. The returned item's name and size are then decrypted back into a
 * plain FileInfo. The session's volume key comes from a password, a PBKDF2 key deriver and the
 * volume config read through fileResolver. It is stored in app preferences under a hash of
 * rootPath, so findItem can unlock the volume again without the password and throws
 * NotMountedException when it cannot. A static dialog creates a new ".encfs" folder and
 * initialises a volume in it on a worker thread.
 */
package com.fenbemex.provider;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.Base64Codec;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.WorkerThread;

import crypto.pbkdf2.Pbkdf2;
import crypto.pbkdf2.Pbkdf2Params;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.BufferedFileInput;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ListItemView;
import com.fenbemex.widgets.PageGridView;


import encfs.ChunkStream;
import encfs.EncFsDefaults;
import encfs.EncFsFactory;
import encfs.EncFsInputStream;
import encfs.EncFsNames;
import encfs.EncFsSession;
import encfs.EncFsSettings;
import encfs.FileResolver;
import encfs.KeyDeriver;

import errors.AuthException2;
import errors.ConfigException;
import errors.CryptoException;
import errors.DecodeException;
import errors.FileException;
import errors.NotMountedException;

import errors.AuthException;
import transport.ParseException2;
import java.net.ProtocolException;
import transport.TransportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Wraps another explorer and keeps its items in an EncFS volume below {@link #rootPath}.<br>
 * Paths and items handed in are plain; they are encrypted before being passed to the backend.
 */
final public class EncFsExplorer extends AbstractFileSystem {

    private static final String TAG = "EncFsExplorer";
    /**
     * Splits a path at a folder ending in .encfs or .encdroid, in any letter case. For
     * "/a/b/Vault.ENCFS/x/y" the groups are "/a/b", "Vault", "ENCFS" and "x/y".
     */
    static final Pattern encfsPathPattern = Pattern.compile("(.*?)/([^/]+)\\.(?i)(encfs|encdroid)/(.*?)$");
    /**
     * Plain path of the volume folder. Every path handed to this class must begin with it, because
     * stripRoot cuts by length without checking.
     */
    public final String rootPath;
    final CloudService backend;
    /**
     * Holds the volume key used for every name, path and size translation. A null volumeKey means
     * the volume is locked. The session is replaced only when a build succeeds.
     */
    private EncFsSession keySession;
    /**
     * PBKDF2 with HmacSHA1 and an ISO-8859-1 password encoding, asking for keySize + i bytes of
     * output. Any exception is logged and yields null.
     */
    private final KeyDeriver keyDeriver = new KeyDeriver() {
        @Override
        public final byte[] derive(String password, int i, byte[] salt, int iterationCount, int keySize) {
            try {
                Pbkdf2 pbkdf2 = new Pbkdf2(new Pbkdf2Params("HmacSHA1", "ISO-8859-1", salt, iterationCount));
                return pbkdf2.deriveKey(password.toCharArray(), keySize + i);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            return null;
        }
    };
    /**
     * Metadata of the .encfs6.xml config, fetched once by loadConfig and then answered from memory
     * by fileResolver.exists.
     */
    private FileInfo encfsConfig;
    /**
     * Gives EncFsFactory access to the volume's raw, encrypted files on backend, with paths that
     * are already encrypted or are the config path.
     */
    private final FileResolver fileResolver = new FileResolver() {
        // Item found by the last exists call. openStream reuses it when the path matches, so
        // calling exists and then openStream on the same path costs one backend lookup instead of
        // two.
        private FileInfo cached;

        @Override
        public final FileInfo createInfo(StreamChunker streamChunker, String path) {
            // Writes the whole stream as a single upload starting at offset 0, replacing any
            // existing file.
            return backend.uploadChunk(streamChunker, 0, path, null, null, true);
        }

        @Override
        public final String rootPrefix() {
            return rootPath + "/";
        }

        @Override
        public final boolean exists(String path) {
            // The config file is served from the copy preloaded by loadConfig rather than asked of
            // backend again.
            if (encfsConfig != null && encfsConfig.path.equals(path)) {
                cached = encfsConfig;
            } else {
                cached = backend.getItemMetadata(path);
            }
            return cached != null;
        }

        @Override
        public final InputStream openStream(String path) {
            FileInfo isInfo;
            if (cached != null && cached.path.equals(path)) {
                isInfo = cached;
            } else {
                // No matching cached item, so a FileInfo is built straight from the path.
                isInfo = FileInfo.fromPath(backend, path, false);
            }
            return backend.openStream(isInfo, 0);
        }

        @Override
        public final String configPath() {
            return rootPath + "/.encfs6.xml";
        }
    };

    public interface ConfigDialogCallback {
        void onConfigured(View v, FileInfo dirInfo, FormDialog fd);
    }

    @Override
    public final String getRootPath() {
        return rootPath;
    }

    EncFsExplorer(String root, CloudService baseExplorer) {
        rootPath = root;
        backend = baseExplorer;

        // An empty session leaves the volume locked until setPassword or restoreSession installs a
        // key.
        keySession = new EncFsSession();
    }

    private FileInfo encryptInfo(FileInfo fileInfo) {
        // The resolved plain path is turned into the backend's encrypted path before the copy is
        // re-initialised with it.
        String encryptedPath = toEncryptedPath(fileInfo.getResolvedPath());

        FileInfo copy = fileInfo.copy();
        // Remote items keep their size. For the others, the plain size is mapped to the larger
        // ciphertext size that backend stores.
        if (!copy.remote) {
            copy.extraSize = keySession.encryptSize(copy.extraSize);
        }
        return copy.init(this, encryptedPath, fileInfo.query);
    }

    private FileInfo decryptInfo(String path, FileInfo fileInfo) {
        FileInfo copy = fileInfo.copy();
        // Reverse of encryptInfo: the ciphertext size of a non-remote item becomes its plain size.
        if (!copy.remote) {
            copy.extraSize = keySession.decryptSize(copy.extraSize);
        }

        return copy.init(this, path, fileInfo.query);
    }

    public static void showCreateDialog(final Context context, final PageGridView gridView, final ConfigDialogCallback configDialogCallback) {
        final EncFsSettings encFsSettings = EncFsDefaults.defaults();
        // New volumes use fixed settings: 1024-byte blocks, a 192-bit key, name encoding 0, an IV
        // of its own for each file and the IV chaining options turned off.
        encFsSettings.blockSize = 1024;
        encFsSettings.keySize = 192;
        encFsSettings.nameEncoding = 0;
        encFsSettings.filenameIvChaining = false;
        encFsSettings.perFileIv = true;
        encFsSettings.externalIvChaining = false;

        // Shows the fixed settings to the user above the input fields.
        String summary = "Block Size: " + encFsSettings.blockSize + " bytes\n" +
                "Volume Key Size: " + encFsSettings.keySize + " bits\n" +
                "Filename encoding: " + encFsSettings.nameEncoding + "\n" +
                "Filename IV chaining: " + encFsSettings.filenameIvChaining + "\n" +
                "Per-file IV: " + encFsSettings.perFileIv + "\n" +
                "External IV chaining: " + encFsSettings.externalIvChaining;

        summary = "\n" + summary;
        final FormDialog fd = new AlertDialog(context, ResourceHelper.getText(R.string.encfs), summary).setPositiveButton(R.string.ok);
        // Keeps the dialog open while validation fails. It is set to true only once the volume
        // folder and session have been handled.
        fd.dismissOnOk = false;
        final InputFilter[] filterArray = FormDialog.noFileNameFilters();
        fd.addInputWithFilters(R.string.enter_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, filterArray, -1, -1, false)
                .addPasswordInput(R.string.enter_key)
                .addPasswordInput(R.string.reenter);

        fd.okListener = v -> {
            // Fields are checked in order: name, key, re-entry. The first empty one stops the
            // handler.
            final EditText ename = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_name);
            if (FormDialog.requireNonEmpty(context, ename, R.string.enter_name))
                return;
            final EditText key = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_key);
            if (FormDialog.requireNonEmpty(context, key, R.string.enter_key))
                return;
            final EditText reenteredKey = (EditText) FormDialog.findViewFromGrandparent(v, R.string.reenter);
            if (FormDialog.requireNonEmpty(context, reenteredKey, R.string.key_not_matched))
                return;

            // A mismatch moves focus back to the re-entry field so the user can retype only that
            // one.
            if (!key.getText().toString().equals(reenteredKey.getText().toString())) {
                reenteredKey.requestFocus();
                reenteredKey.requestFocusFromTouch();
                AppUtils.showToast(context, R.string.key_not_matched);
                return;
            }

            v.setEnabled(false); // Prevent double-click
            new WorkerThread(() -> {
                // Creates a sibling folder named after the input plus ".encfs" in the grid's
                // current folder. A null result skips volume setup.
                FileInfo fileInfo = FileOperations.createFolder(gridView.getIAdapter().currentPath, ename.getText() + ".encfs");
                if (fileInfo != null) {
                    try {
                        // Resolving the new folder path yields the EncFsExplorer that wraps it.
                        // Its fileResolver and keyDeriver are used to write the config and derive
                        // the key.
                        EncFsExplorer exp = (EncFsExplorer) ArchiveResolver.resolve(fileInfo.getResolvedPath(), true);
                        String passwd = key.getText().toString();

                        new EncFsFactory();
                        EncFsFactory.Volume volume = EncFsFactory.create(exp.fileResolver);
                        EncFsFactory.SessionBuilder builder = new EncFsFactory.Builder(volume.options, encFsSettings)
                                .withKeyDeriver(exp.keyDeriver)
                                .withPassword(passwd);
                        // prepare runs before build so the session is built from the prepared
                        // volume.
                        builder.prepare();
                        try {
                            // The new session replaces the explorer's empty one, and its volume
                            // key is persisted for later restore.
                            exp.keySession = builder.build();
                            exp.saveSession();
                        } catch (Throwable e) {
                            // A failed session build only removes any stored key. The dialog is
                            // still marked to close below.
                            exp.clearSession();
                        }
                    } catch (Exception e) {
                        // Failure to resolve or prepare the volume reports an error and ends the
                        // thread without calling the callback.
                        AppUtils.postToast(R.string.failed);
                        return;
                    }

                    fd.dismissOnOk = true;
                }
                // Runs on the worker thread. It is also called when folder creation returned null,
                // in which case fd is still set not to close.
                configDialogCallback.onConfigured(v, fileInfo, fd);
            }).start();
        };
        fd.show();
    }

    /**
     * Decrypts the name of an encrypted item that lies in the given plain folder.
     *
     * @return plain copy of the item, or null if the item is null
     */
    private FileInfo wrapInfo(FileInfo fileInfo, String plainPath) {
        if (fileInfo == null)
            return null;

        // Example: plainPath "/docs" becomes "/docs/", then "/docs/notes.txt" after name
        // decryption, and finally rootPath + "/docs/notes.txt".
        if (!plainPath.endsWith("/"))
            plainPath += "/";

        // The plain parent path is passed along with the encrypted name, so the name is decrypted
        // relative to that folder.
        plainPath = plainPath + EncFsNames.decryptName(keySession, fileInfo.getName(), plainPath);
        plainPath = rootPath + plainPath;

        return decryptInfo(plainPath, fileInfo);
    }

    private String toEncryptedPath(String path) {
        path = stripRoot(path);
        // Example: with rootPath "/s/V.encfs", "/s/V.encfs/a/b" is stripped to "/a/b" and
        // encrypted component by component to "/E1/E2". The line below joins "/s/V.encfs/E1" with
        // "E2".
        path = EncFsNames.encryptPath(keySession, path, "/");
        path = AppUtils.joinPath(rootPath + AppUtils.getParentPath(path), PathUtils.getFileName(path));

        return path;
    }

    private String stripRoot(String path) {
        // Precondition: path starts with rootPath. Passing rootPath itself gives "".
        return path.substring(rootPath.length());
    }

    private void loadConfig() throws DecodeException {
        // Fetched only once per explorer instance. A missing config throws, so no session is built
        // without it.
        if (encfsConfig == null) {
            this.encfsConfig = backend.getItemMetadata(fileResolver.configPath());
            if (this.encfsConfig == null)
                throw new DecodeException("EncFS config file not found!");
        }
    }

    private boolean restoreSession() throws DecodeException {
        // The preference key is the decimal text of the Java hash of rootPath. saveSession and
        // clearSession use the same key.
        String hash = "" + HashUtils.javaHash(rootPath);
        String base64Config = AppImpl.prefs.get(hash);

        // Nothing stored means no restore is attempted, and the config is not even loaded.
        if (TextUtils.isEmpty(base64Config))
            return false;

        loadConfig();
        try {
            new EncFsFactory();
            EncFsFactory.KeyInfo info = EncFsFactory.create(fileResolver).withKeyDeriver(keyDeriver);
            // The decoded bytes are the volume key written by saveSession. They are combined with
            // the key data read from the config to rebuild the session.
            byte[] configAsString = Base64Codec.decode(base64Config, 2);
            EncFsFactory.SessionBuilder key = new EncFsFactory.SessionBuilder(info.keyData, configAsString);
            keySession = key.build();
            // Writes back the same key under the same hash.
            saveSession();
            return true;
        } catch (Throwable e) {
            // Any failure removes the stored key, so later calls do not retry it, and
            // restoreSession reports false.
            clearSession();
            DebugLog.logErrorTag(TAG, PathUtils.describeError(e));
            return false;
        }
    }

    private void saveSession() {
        String hash = "" + HashUtils.javaHash(rootPath);
        // Only the raw volume key is stored, not the password.
        String encodeConfig = Base64Codec.encode(keySession.volumeKey, 2);

        AppImpl.prefs.put(hash, encodeConfig);
    }

    private void clearSession() {
        String hash = "" + HashUtils.javaHash(rootPath);
        AppImpl.prefs.remove(hash);
    }

    @Override
    public final FileInfo createFolder(FileInfo dirInfo, String name) throws Exception {
        FileInfo encDirInfo = encryptInfo(dirInfo);
        // The plain parent path, relative to the root, serves as the context for encrypting the
        // new name and for decrypting the returned folder.
        String parent = stripRoot(dirInfo.getParentPath());

        name = EncFsNames.encryptRelative(keySession, name, parent);
        FileInfo newFolder = backend.createFolder(encDirInfo, name);

        newFolder = wrapInfo(newFolder, parent);
        return newFolder;
    }

    @Override
    public final FileInfo renameItem(FileInfo fileInfo, String newName, ProgressListener progressListener) throws com.jcraft.jsch.JSchException,
            ConfigException, CryptoException, DecodeException, AuthException2, ParseException2, TransportException,
            IOException, NoSuchMethodException, JSONException {
        FileInfo encInfo = encryptInfo(fileInfo);

        // newName is a full plain path. The whole relative path is encrypted, and the result is
        // decrypted relative to the plain parent of the new path.
        String relative = stripRoot(newName);
        String encName = EncFsNames.encryptPath(keySession, relative, "/");

        FileInfo copied = backend.renameItem(encInfo, rootPath + encName, progressListener);
        copied = wrapInfo(copied, AppUtils.getParentPath(relative));
        return copied;
    }

    @Override
    public final FileInfo transferItem(FileInfo src, String dest, boolean move, ProgressListener listener, Properties extras) {
        FileInfo encSrc = encryptInfo(src);

        // dest is handled like renameItem's new path. move is passed through to backend unchanged.
        String relative = stripRoot(dest);
        String encDest = EncFsNames.encryptPath(keySession, relative, "/");
        FileInfo copied = backend.transferItem(encSrc, rootPath + encDest, move, listener, extras);
        copied = wrapInfo(copied, AppUtils.getParentPath(relative));
        return copied;
    }

    @Override
    public final FileInfo uploadChunk(final StreamChunker streamChunker, long pos, String path, ProgressListener progressListener, Properties properties, boolean override) {
        // Kept final because the chunk supplier below encrypts each chunk relative to this plain
        // path.
        final String relative = stripRoot(path);

        String encPath = EncFsNames.encryptPath(keySession, relative, "/");
        encPath = rootPath + encPath;
        // Each plain chunk is wrapped in an encrypting stream. Its start offset is moved to the
        // encrypted position, and the end is passed on unchanged. A failing chunk throws its error.
        StreamChunker chunker = StreamChunker.fromSupplier(offset -> {
            try {
                StreamChunker.StreamChunk next = streamChunker.nextChunk(offset);
                ChunkStream chunkStream = new ChunkStream(keySession, next.stream, relative);
                return StreamChunker.newChunk(
                        chunkStream,
                        keySession.encryptSize(next.start),
                        next.end);
            } catch (Exception e) {
                // The supplier cannot declare checked exceptions, so any error is rethrown
                // unchecked, unchanged.
                throw sneakyThrow(e);
            }
        });
        // pos is forwarded unchanged to backend.
        FileInfo newInfo = backend.uploadChunk(chunker, pos, encPath, progressListener, properties, override);
        return wrapInfo(newInfo, AppUtils.getParentPath(relative));
    }

    @Override
    public final FileInfo fetchItem(String name, ProgressListener listener) {
        String relative = stripRoot(name);
        // Same translation as getFileInfo: encrypt the relative path, prefix the root, and decrypt
        // the result against the plain parent.
        String encName = EncFsNames.encryptPath(keySession, relative, "/");
        encName = rootPath + encName;
        return wrapInfo(backend.fetchItem(encName, listener), AppUtils.getParentPath(relative));
    }

    @Override
    public final FileInfo fetchItemWithRetries(String name, ProgressListener listener, int maxRetries) throws Exception {
        String relative = stripRoot(name);
        String encName = EncFsNames.encryptPath(keySession, relative, "/");
        encName = rootPath + encName;
        // Retries are left to backend. Only the path and the result are translated here.
        return wrapInfo(backend.fetchItemWithRetries(encName, listener, maxRetries), AppUtils.getParentPath(relative));
    }

    @Override
    public final FileInfo findItem(final String path, final CloudService.ItemFilter itemFilter) {
        try {
            // Listing unlocks lazily. A locked volume is first restored from preferences, and only
            // if that fails is it reported as not mounted.
            if (keySession.volumeKey == null) {
                if (!restoreSession()) {
                    throw new NotMountedException(this, rootPath);
                }
            }

            final String relative = this.stripRoot(path);
            String findPath;
            // The root folder itself is not encrypted, so its path is passed as is.
            if (path.equals(rootPath)) {
                findPath = path;
            } else {
                findPath = EncFsNames.encryptPath(keySession, relative, "/");
                findPath = rootPath + findPath;
            }

            return backend.findItem(findPath, new CloudService.ItemFilter() {
                @Override
                public final boolean acceptItem(FileInfo fileInfo) {
                    try {
                        // Each child name is decrypted relative to the listed folder and joined
                        // onto the plain path given by the caller, and only then offered to the
                        // caller's filter.
                        String name = EncFsNames.decryptName(keySession, fileInfo.getName(), relative);
                        name = AppUtils.joinPath(path, name);
                        FileInfo plainInfo = decryptInfo(name, fileInfo);
                        if (itemFilter.acceptItem(plainInfo))
                            return true;
                    } catch (Throwable e) {
                        // The config file's name cannot be decrypted. It is silently rejected,
                        // while any other undecryptable entry is logged and its error rethrown.
                        if (!fileInfo.getName().equalsIgnoreCase(".encfs6.xml")) {
                            DebugLog.logErrorFormat(TAG, "LIST", "Remove this file > " + fileInfo.getName() + " >> " + PathUtils.describeError(e));
                            throw e;
                        }
                    }
                    return false;
                }
            });
        } catch (Throwable t) {
            // Checked exceptions from the restore and the listing escape unchanged as unchecked
            // throws.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final InputStream openStream(FileInfo fileInfo, long skipAmount) {
        try {
            FileInfo encInfo = encryptInfo(fileInfo);
            String path = this.stripRoot(fileInfo.path);
            InputStream inStream;
            // Backend is always read from offset 0, and the plain skip is applied after decryption
            // in the line that decrypts below.
            inStream = backend.openStream(encInfo, 0);
            if (!(inStream instanceof BufferedFileInput)) {
                // Plain backend streams are wrapped in a BufferedFileInput sized by
                // getMaxParallelUploads. Streams that already are one are kept.
                inStream = new BufferedFileInput(inStream, getMaxParallelUploads());
            }
            EncFsInputStream inputStream = new EncFsInputStream(keySession, inStream, path);
            // skipAmount counts plain bytes, because skipping happens on the decrypting stream.
            StreamUtils.skipFully(inputStream, skipAmount);
            return inputStream;
        } catch (Exception e) {
            // Any failure, including during the skip, yields null instead of an exception.
            return null;
        }
    }

    @Override
    public final boolean refreshItem(FileInfo item, int willCompress, ProgressListener progressListener, boolean processSymlinks) throws com.jcraft.jsch.JSchException,
            CryptoException, DecodeException, AuthException2, AuthException, ProtocolException, ParseException2,
            TransportException, IOException, NoSuchMethodException, JSONException {
        if (backend instanceof FileSystemProvider) {
            // For a local file system backend, refreshing the volume root also refreshes its
            // config file, through a FileInfo built from the File.
            if (rootPath.equals(item.getResolvedPath())) {
                File configFile = new File(rootPath, ".encfs6.xml");
                backend.refreshItem(FileSystemProvider.toFileInfo(configFile), willCompress, null, processSymlinks);
            }
        }
        FileInfo encInfo = encryptInfo(item);
        // The item itself is always refreshed in its encrypted form, with the caller's progress
        // listener.
        return backend.refreshItem(encInfo, willCompress, progressListener, processSymlinks);
    }

    // The backend works on the encrypted item; its size field is copied back to the plain item afterwards
    @Override
    public final boolean applyPermissions(FileInfo fileInfo, ListItemView v, GridBase.ItemCallback itemCallback) {
        FileInfo encFolderInfo = encryptInfo(fileInfo);
        try {
            // During the backend call the view carries the encrypted item's id. The finally block
            // restores the plain id even when backend throws.
            v.size = encFolderInfo.getUniqueId();
            return backend.applyPermissions(encFolderInfo, v, itemCallback);
        } finally {
            v.size = fileInfo.getUniqueId();
            fileInfo.extraSize = encFolderInfo.extraSize;
        }
    }

    @Override
    public final int getMaxParallelUploads() {
        return backend.getMaxParallelUploads();
    }

    @Override
    public final InputStream openThumbnail(String thumbId) {
        return null;
    }

    @Override
    public final String getParentPath(String path) {
        return path;
    }

    @Override
    public final FileInfo getFileInfo(String path) throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException, ExecutionException {
        String relative = stripRoot(path);
        String encPath;

        try {
            // A NullPointerException while encrypting the path makes the item count as absent
            // instead of failing.
            encPath = EncFsNames.encryptPath(keySession, relative, "/");
        } catch (NullPointerException e) {
            return null;
        }

        return wrapInfo(backend.getFileInfo(rootPath + encPath), AppUtils.getParentPath(relative));
    }

    public final void setPassword(String password) throws DecodeException {
        // An empty or null password locks the volume by dropping the in-memory key. The stored key
        // is left alone.
        if (TextUtils.isEmpty(password)) {
            keySession.volumeKey = null;
        } else {
            // Throws DecodeException before any key derivation if the config file is missing.
            loadConfig();
            try {
                new EncFsFactory();
                EncFsFactory.KeyInfo info = EncFsFactory.create(fileResolver).withKeyDeriver(keyDeriver);
                // Derives the session from the password and the config. It is assigned only if
                // build succeeds, so a wrong password keeps the previous session.
                keySession = info.withPassword(password).build();
                saveSession();
            } catch (Throwable e) {
                // A failed unlock removes any stored key for this root.
                clearSession();
            }
        }
    }

    @Override
    public final boolean isAuthenticated() {
        return backend.isAuthenticated();
    }

    @Override
    public final FileInfo getItemMetadata(String path) {
        try {
            // Every error, checked or not, is reported as a missing item.
            return getFileInfo(path);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public final void refreshToken() {
        // Removing the stored key as well as the in-memory one means findItem's restore fails, so
        // the volume stays unmounted until setPassword is called again.
        clearSession();
        keySession.volumeKey = null;
    }

    @Override
    public final Storages.Storage.SpaceStats getCacheEntry(String path) {
        return backend.getCacheEntry(path);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast is not checked at run time, so the original throwable
        // propagates. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
