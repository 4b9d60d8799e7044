/*
 * Registers a set of local files with a transfer server and tracks their progress. The constructor
 * turns each source into a FileEntry. Configuration values arrive through onEvent and must be set
 * before doTransfer runs, because doTransfer copies them into the JSON request. doTransfer gives
 * duplicate names a numbered suffix, posts the file list to key/create or key/update, and stores
 * the key, region, link, server address and expiry times from the response. performRequest and
 * syncRequests then poll sessions built by createRequest and copy the remote per-file progress
 * into the inherited files array.
 */
package com.lordalor.transfer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.common.base.app.util.error.report.DocumentUtil;
import com.share.client.transfer.request.ConnectionInfo;
import com.share.client.transfer.request.RequestInterceptor;
import com.obderia.proxy.BaseTransfer;
import com.share.client.transfer.TransferException;
import com.selrorel.client.sdk.api.TransferSession;
import com.obderia.client.core.util.UploadHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends TransferTask {
  /**
   * Supplies the location, name, size and modified time of one file to send; the constructor
   * rejects any source whose name is null or empty.
   */
  public static interface UploadSource {
    Uri getUri();

    String getName2();

    long getSize();

    long getModifiedTime();
  }

  /**
   * Sent on a background thread only when it is non-null and the server response includes a
   * thumbnail_url; the constructor sets it to null.
   */
  byte[] thumbnail;

  /**
   * The index order matters: performRequest pairs remote file m with entry m, and the renaming
   * step compares each entry only with the entries before it.
   */
  protected List<FileUploadTask.FileEntry> fileEntries = null;
  private String region;
  private String launcherPackageName;
  private String launcherLinkUrl;
  private boolean watch;
  private String link;
  /**
   * Filled from the response's created_time; together with expiresTime it sets both the poll
   * deadline in performRequest and the lifetime reported by getProperty.
   */
  private long createdTime;
  /**
   * Overwritten by event 4097; sent only when positive and the strategy is UPLOAD.
   */
  private int timeout = 86400;
  private int secure;

  /**
   * Builds every entry eagerly, so the first source with a null or empty name throws
   * IllegalArgumentException and no task is created.
   */
  public FileUploadTask(Context context, List<? extends UploadSource> sources,
                        TransferStrategy strategy) {
    super(context);
    this.strategy = strategy;
    final ArrayList<FileUploadTask.FileEntry> entries = new ArrayList<FileUploadTask.FileEntry>(sources.size());
    Iterator<? extends UploadSource> sourceIterator = sources.iterator();
    // The exit branch runs only after all sources are checked, so fileEntries is never left half
    // built.
    while (true) {
      if (!sourceIterator.hasNext()) {
        this.fileEntries = entries;
        this.thumbnail = null;
        break;
      }
      final UploadSource source = sourceIterator.next();
      if (TextUtils.isEmpty(source.getName2()))
        throw new IllegalArgumentException("FileName cannot be empty");
      entries.add(new FileUploadTask.FileEntry(source));
    }
    // A null key makes the first doTransfer post to key/create instead of key/update.
    this.requestKey = null;
  }

  /**
   * Builds a snapshot of the current names, so renames made in doTransfer reach a session only if
   * they happen before createRequest.
   */
  private TransferSession.FileEntry[] buildLocalFiles() {
    TransferSession.FileEntry[] sessionEntries = new TransferSession.FileEntry[this.fileEntries.size()];
    for (int i = 0; i < sessionEntries.length; i++) {
      FileUploadTask.FileEntry entry = this.fileEntries.get(i);
      sessionEntries[i] = new TransferSession.FileEntry(entry.name, entry.size, entry.modifiedTime);
    }
    return sessionEntries;
  }

  @Override
  public final String getStatusMessage(int code) {
    switch (code) {
      case 532:
        return "ERROR_NO_REQUEST";
      default:
        return super.getStatusMessage(code);
    }
  }

  @Override
  public final void onEvent(int event, Object value) {
    // The base class handles the event first; only the codes below also change this task's
    // settings.
    super.onEvent(event, value);
    switch (event) {
      case 4097:
        // The cast and unboxing require an Integer value; any other type throws
        // ClassCastException, and null throws NullPointerException.
        this.timeout = ((Integer) value).intValue();
        return;
      case 4098:
        this.secure = ((Integer) value).intValue();
        return;
      case 4099:
        this.region = ((String) value);
        return;
      case 4100:
        this.launcherPackageName = ((String) value);
        return;
      case 4101:
        this.launcherLinkUrl = ((String) value);
        return;
      case 4102:
        this.watch = ((Boolean) value).booleanValue();
        return;
    }
  }

  @Override
  protected final void transferFile(BaseTransfer transferHandle, URL url, TransferTask.FileEntry file, long sentBytes)
      throws BaseTransfer.HttpResponseException {
    new StringBuilder().append(file.uri.getPath()).append(" => ")
        .append(url.toString());
    getClass().getName();
    transferHandle.download(file.uri, sentBytes, file.size,
        file.lastModified, url);
  }

  @Override
  protected final void onFileComplete(TransferTask.FileEntry file) {
  }

  // Runs both sessions in parallel and returns the result of whichever one settles first
  @Override
  protected final boolean syncRequests(final TransferSession firstSession, final TransferSession secondSession) {
    // The first future runs the second session and the second future runs the first session, so
    // firstResult holds the first session's result and secondResult holds the second's. An
    // exception from either future counts as a false result, and cancellation of this task makes
    // the method return false.
    Future secondSessionFuture = Executors.newSingleThreadExecutor()
        .submit(new Callable() {
          @Override
          public final Object call() {
            return runWithRetries(secondSession);
          }
        });
    Future firstSessionFuture = Executors.newSingleThreadExecutor()
        .submit(new Callable() {
          @Override
          public final Object call() {
            return runWithRetries(firstSession);
          }
        });
    Boolean firstResult = null;
    Boolean secondResult = null;
    long firstResultTime = 0L;
    // Each pass waits at most about one second on the second future, so cancellation is noticed
    // within roughly that time.
    while (!this.cancelled.get()) {
      if (firstResult != null) {
        // No transfer handle means the second session has not started moving data. Example: the
        // first session finishes at time T and the second still has no handle at T+3001 ms; the
        // second session is cancelled, its future gets up to 5 s to settle, and the first result
        // is returned.
        if (secondSession.transferHandle == null) {
          if (System.currentTimeMillis() - firstResultTime > 3000L) {
            secondSession.cancel();
            try {
              secondSessionFuture.get(5L, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            return firstResult.booleanValue();
          }
        } else if (secondResult == Boolean.FALSE) {
          return firstResult.booleanValue();
        }
      } else {
        try {
          // A zero timeout turns get into a non-blocking check; TimeoutException only means the
          // session is still running.
          firstResult = (Boolean) firstSessionFuture.get(0L, TimeUnit.SECONDS);
          firstResultTime = System.currentTimeMillis();
        } catch (TimeoutException e) {
        } catch (Exception e) {
          firstResult = Boolean.FALSE;
        }
      }
      if (secondResult == null) {
        try {
          // This one-second wait also paces the whole loop.
          secondResult = (Boolean) secondSessionFuture.get(1L, TimeUnit.SECONDS);
          // A successful second session wins at once, even if the first already has a result; the
          // first session is cancelled and gets up to 5 s to stop.
          if (secondResult == Boolean.TRUE) {
            firstSession.cancel();
            try {
              firstSessionFuture.get(5L, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            return secondResult.booleanValue();
          }
        } catch (TimeoutException e) {
        } catch (Exception e) {
          secondResult = Boolean.FALSE;
        }
      }
    }
    return false;
  }

  @Override
  protected final boolean performRequest(TransferSession session, String nextState, ConnectionInfo connectionInfo)
      throws IOException, JSONException {
    long startTime = System.currentTimeMillis();
    // Calls updateState up to 10 times while the server still reports no_request. The loop also
    // stops once the key's lifetime has elapsed; for example, expiresTime 1600 and createdTime
    // 1000 give a 600000 ms limit.
    for (int i = 0; (i < 10) && (!this.cancelled.get()); i++) {
      session.updateState(nextState, null, connectionInfo);
      if (!"no_request".equals(session.state) ||
          (System.currentTimeMillis() - startTime > 1000L * (this.expiresTime - this.createdTime)))
        break;
    }
    // Records whether any files were known before this call, so the return value can tell when
    // remote files first appear.
    int previousFileCount = this.files == null ? 0 : this.files.length;
    int remoteFileCount = session.getFileCount();
    if (remoteFileCount > 0) {
      // A count mismatch is only logged; processing goes on with the remote count.
      if (remoteFileCount != this.fileEntries.size()) {
        String tag = getClass().getName();
        Object[] counts = new Object[2];
        counts[0] = Integer.valueOf(remoteFileCount);
        counts[1] = Integer.valueOf(this.fileEntries.size());
        Log.e(tag, String.format("Wrong file count %s != %s", counts));
      }
      // Arrays.copyOf keeps the existing entries up to the new length, so progress objects are
      // kept across polls.
      if (this.files != null) {
        if (this.files.length != remoteFileCount)
          this.files = Arrays.copyOf(this.files, remoteFileCount);
      } else
        this.files = new TransferTask.FileEntry[remoteFileCount];
      for (int m = 0; m < remoteFileCount; m++) {
        TransferSession.RemoteFile remoteFile = session.getRemoteFile(m);
        FileUploadTask.FileEntry entry = this.fileEntries.get(m);
        // Existing entries are updated in place with setup, so any holder of a reference sees the
        // new byte counts.
        if (this.files[m] == null) {
          this.files[m] = new TransferTask.FileEntry(this.context, entry.uri, entry.name, remoteFile.sentBytes, remoteFile.size, remoteFile.time);
          continue;
        }
        this.files[m].setup(this.context, entry.uri, entry.name, remoteFile.sentBytes, remoteFile.size, remoteFile.time);
      }
    }
    // True only on the call where remote files first appear; later calls return false.
    return (previousFileCount == 0) && (remoteFileCount > 0);
  }

  @Override
  protected final TransferSession createRequest(String key) {
    return new TransferSession(this.context, key, buildLocalFiles());
  }

  @Override
  protected final void reportResult(int result, int status) {
    // A status of 258 is not reported while there are no files, or while the first file has 0
    // bytes transferred.
    if ((status == 258) && ((this.files == null) || ((this.files.length > 0) && (this.files[0].getTransferred() == 0L))))
      return;
    super.reportResult(result, status);
  }

  @Override
  public final Object getProperty(int property) {
    switch (property) {
      case 4096:
        return this.link;
      case 4097:
        return Long.valueOf(this.createdTime);
      case 4098:
        // Reports 0 when no expiry was received; for example, expires 1700 and created 1100 give
        // 600.
        long lifetime = 0L;
        if (this.expiresTime != 0L)
          lifetime = this.expiresTime - this.createdTime;
        return Long.valueOf(lifetime);
    }
    return super.getProperty(property);
  }

  @Override
  final void reportFinalState(String state) {
    // Raises event 2 with code 532, which getStatusMessage names ERROR_NO_REQUEST, before the base
    // class records the final state.
    if ("no_request".equals(state))
      onEvent(2, Integer.valueOf(532));
    super.reportFinalState(state);
  }

  @Override
  protected final String getModeName() {
    if (this.strategy == TransferStrategy.DIRECT)
      return "send";
    return "upload";
  }

  @Override
  protected final void doTransfer()
      throws TransferException, IOException, JSONException {
    // Renaming runs only while files is null, before performRequest has mapped any remote files,
    // so remote indices keep matching the names sent.
    if (this.files == null)
      // Give a file whose name is already used by an earlier file a numbered suffix
      for (int i = 0; i < this.fileEntries.size(); i++) {
        FileEntry entry = this.fileEntries.get(i);
        String originalName = entry.name;
        // The dotIndex > 0 test makes a name with only a leading dot, such as ".cfg", count as
        // having no extension, so it becomes ".cfg-1" rather than "-1.cfg".
        int dotIndex = originalName.lastIndexOf('.');
        String baseName;
        String extension;
        if (dotIndex > 0) {
          baseName = originalName.substring(0, dotIndex);
          extension = originalName.substring(dotIndex);
        } else {
          extension = "";
          baseName = originalName;
        }
        int k = 0;
        // Tries suffixes 1 to 99. Example: three entries named a.txt become a.txt, a-1.txt and
        // a-2.txt. If every candidate is taken, the name stays unchanged.
        while (k < 100) {
          String candidateName;
          if (k == 0)
            candidateName = originalName;
          else
            candidateName = String.format("%s-%d%s", baseName, Integer.valueOf(k), extension);
          boolean nameTaken = false;
          for (int m = 0; m < i; m++) {
            if (candidateName.equals(this.fileEntries.get(m).name)) {
              nameTaken = true;
              break;
            }
          }
          if (nameTaken) {
            k++;
            continue;
          }
          if (k > 0)
            entry.setName(candidateName);
          break;
        }
      }
    JSONObject requestBody = new JSONObject();
    if (this.requestKey != null)
      requestBody.put("key", this.requestKey);
    requestBody.put("region", this.region);
    if (this.launcherPackageName != null)
      requestBody.put("launcher_package_name", this.launcherPackageName);
    if (this.launcherLinkUrl != null)
      requestBody.put("launcher_link_url", this.launcherLinkUrl);
    requestBody.put("watch", this.watch);
    String modeName;
    switch (this.strategy) {
      case DIRECT:
        modeName = "direct";
        break;
      case UPLOAD:
        modeName = "upload";
        break;
      case HYBRID:
        modeName = "hybrid";
        break;
      default:
        modeName = null;
        break;
    }
    requestBody.put("mode", modeName);
    // Only UPLOAD requests carry a timeout; direct and hybrid requests leave it to the server.
    if ((this.timeout > 0) && ((this.strategy == TransferStrategy.UPLOAD)))
      requestBody.put("timeout", this.timeout);
    if (this.secure > 0)
      requestBody.put("secure", this.secure);
    JSONArray fileList = new JSONArray();
    for (FileEntry entry : this.fileEntries) {
      JSONObject fileInfo = new JSONObject();
      fileInfo.put("name", entry.name);
      fileInfo.put("size", entry.size);
      fileList.put(fileInfo);
    }
    requestBody.put("file", fileList);
    URL url;
    // The key is URL-encoded because it becomes a path segment, and the path is resolved against
    // baseUrl.
    if (this.requestKey != null)
      url = new URL(this.baseUrl, new StringBuilder().append("key/update/")
          .append(URLEncoder.encode(this.requestKey, "UTF-8")).toString());
    else
      url = new URL(this.baseUrl, "key/create");
    JSONObject response = this.connection.requestWithInterceptors(url, requestBody, new RequestInterceptor[0]);
    // optString with a null fallback leaves missing fields as null. A missing key is the only
    // missing field that stops the transfer.
    this.requestKey = response.optString("key", null);
    this.region = response.optString("region", null);
    this.link = response.optString("link", null);
    this.serverAddress = response.optString("server", null);
    // Missing times become 0; an expiresTime of 0 makes getProperty report a lifetime of 0.
    this.expiresTime = response.optLong("expires_time", 0L);
    this.createdTime = response.optLong("created_time", 0L);
    if (this.requestKey == null)
      throw new TransferException(514);
    final String thumbnailUrl = response.optString("thumbnail_url", null);
    // The thumbnail goes on its own thread so it does not delay doTransfer; an IOException is
    // logged and not thrown.
    if ((thumbnailUrl != null) && (this.thumbnail != null))
      new Thread(new Runnable() {
        @Override
        public final void run() {
          try {
            UploadHelper.upload(new URL(thumbnailUrl), FileUploadTask.this.thumbnail);
            return;
          } catch (IOException e) {
            DocumentUtil.logException(e);
            return;
          }
        }
      }).start();
  }

  @Override
  public final void run() {
    super.run();
  }

  /**
   * Holds a mutable name because doTransfer may rename an entry after it is built.
   */
  protected final class FileEntry
      implements FileUploadTask.UploadSource {
    Uri uri;
    String name;
    long size;
    long modifiedTime;

    private FileEntry(Uri uri, String name, long size, long modifiedTime) {
      setFields(uri, name, size, modifiedTime);
    }

    public FileEntry(UploadSource source) {
      this(source.getUri(), source.getName2(), source.getSize(), source.getModifiedTime());
    }

    private synchronized void setFields(Uri uri, String name, long size, long modifiedTime) {
      this.uri = uri;
      // A null name falls back to the last path segment of the URI.
      if (name == null)
        name = uri.getLastPathSegment();
      this.name = name;
      this.size = size;
      this.modifiedTime = modifiedTime;
    }

    @Override
    public final Uri getUri() {
      return this.uri;
    }

    /**
     * Synchronized like setFields, so the name write is guarded by the same entry lock.
     */
    public final synchronized void setName(String name) {
      this.name = name;
    }

    @Override
    public final String getName2() {
      return this.name;
    }

    @Override
    public final long getSize() {
      return this.size;
    }

    @Override
    public final long getModifiedTime() {
      return this.modifiedTime;
    }
  }
}
