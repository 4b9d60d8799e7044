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
  public static interface UploadSource {
    Uri getUri();

    String getName2();

    long getSize();

    long getModifiedTime();
  }

  byte[] thumbnail;

  protected List<FileUploadTask.FileEntry> fileEntries = null;
  private String region;
  private String launcherPackageName;
  private String launcherLinkUrl;
  private boolean watch;
  private String link;
  private long createdTime;
  private int timeout = 86400;
  private int secure;

  public FileUploadTask(Context paramContext, List<? extends UploadSource> paramList,
                        TransferStrategy paramTransferStrategy) {
    super(paramContext);
    this.strategy = paramTransferStrategy;
    final ArrayList<FileUploadTask.FileEntry> localArrayList = new ArrayList<FileUploadTask.FileEntry>(paramList.size());
    Iterator<? extends UploadSource> localIterator = paramList.iterator();
    while (true) {
      if (!localIterator.hasNext()) {
        this.fileEntries = localArrayList;
        this.thumbnail = null;
        break;
      }
      final UploadSource localUploadSource = localIterator.next();
      // TextUtils.isEmpty also treats a null name as empty, so every source must supply a
      // non-empty name.
      if (TextUtils.isEmpty(localUploadSource.getName2()))
        throw new IllegalArgumentException("FileName cannot be empty");
      localArrayList.add(new FileUploadTask.FileEntry(localUploadSource));
    }
    // No key yet, so the first doTransfer creates one instead of updating.
    this.requestKey = null;
  }

  private TransferSession.FileEntry[] buildLocalFiles() {
    TransferSession.FileEntry[] arrayOfFileEntry = new TransferSession.FileEntry[this.fileEntries.size()];
    for (int i = 0; i < arrayOfFileEntry.length; i++) {
      FileUploadTask.FileEntry localFileEntry = this.fileEntries.get(i);
      arrayOfFileEntry[i] = new TransferSession.FileEntry(localFileEntry.name, localFileEntry.size, localFileEntry.modifiedTime);
    }
    return arrayOfFileEntry;
  }

  @Override
  public final String getStatusMessage(int paramInt) {
    switch (paramInt) {
      case 532:
        return "ERROR_NO_REQUEST";
      default:
        return super.getStatusMessage(paramInt);
    }
  }

  @Override
  public final void onEvent(int paramInt, Object paramObject) {
    // The base class sees every event first. The cases below then cast the payload, so a payload
    // of the wrong type throws ClassCastException.
    super.onEvent(paramInt, paramObject);
    switch (paramInt) {
      case 4097:
        this.timeout = ((Integer) paramObject).intValue();
        return;
      case 4098:
        this.secure = ((Integer) paramObject).intValue();
        return;
      case 4099:
        this.region = ((String) paramObject);
        return;
      case 4100:
        this.launcherPackageName = ((String) paramObject);
        return;
      case 4101:
        this.launcherLinkUrl = ((String) paramObject);
        return;
      case 4102:
        this.watch = ((Boolean) paramObject).booleanValue();
        return;
    }
  }

  @Override
  protected final void transferFile(BaseTransfer paramBaseTransfer, URL paramURL, TransferTask.FileEntry paramFileEntry, long paramLong)
      throws BaseTransfer.HttpResponseException {
    new StringBuilder().append(paramFileEntry.uri.getPath()).append(" => ")
        .append(paramURL.toString());
    getClass().getName();
    // Hands over the file URI, the starting offset, the size and the modification time, with the
    // URL as the target.
    paramBaseTransfer.download(paramFileEntry.uri, paramLong, paramFileEntry.size,
        paramFileEntry.lastModified, paramURL);
  }

  @Override
  protected final void onFileComplete(TransferTask.FileEntry paramFileEntry) {
  }

  // Runs both sessions in parallel and returns the result of whichever one settles first
  @Override
  protected final boolean syncRequests(final TransferSession paramTransferSession1, final TransferSession paramTransferSession2) {
    // The first future runs the second session and the second future runs the first session, so
    // localBoolean1 holds the first session's result and localBoolean2 holds the second's. An
    // exception from either future counts as a false result, and cancellation of this task makes
    // the method return false.
    Future localFuture1 = Executors.newSingleThreadExecutor()
        .submit(new Callable() {
          @Override
          public final Object call() {
            return runWithRetries(paramTransferSession2);
          }
        });
    Future localFuture2 = Executors.newSingleThreadExecutor()
        .submit(new Callable() {
          @Override
          public final Object call() {
            return runWithRetries(paramTransferSession1);
          }
        });
    Boolean localBoolean1 = null;
    Boolean localBoolean2 = null;
    long firstResultTime = 0L;
    while (!this.cancelled.get()) {
      // Once the first session has a result, the second session gets 3000 ms from that moment to
      // obtain a transfer handle. If it has none by then, it is cancelled and the first session's
      // result is returned. If it does have a handle, the first result is returned only after the
      // second session has also failed.
      if (localBoolean1 != null) {
        if (paramTransferSession2.transferHandle == null) {
          if (System.currentTimeMillis() - firstResultTime > 3000L) {
            paramTransferSession2.cancel();
            try {
              // Waits at most 5 s for the cancelled session to unwind and ignores whatever it ends
              // with.
              localFuture1.get(5L, TimeUnit.SECONDS);
            } catch (Exception localException3) {
            }
            return localBoolean1.booleanValue();
          }
        } else if (localBoolean2 == Boolean.FALSE) {
          return localBoolean1.booleanValue();
        }
      } else {
        try {
          localBoolean1 = (Boolean) localFuture2.get(0L, TimeUnit.SECONDS);
          firstResultTime = System.currentTimeMillis();
        } catch (TimeoutException localTimeoutException) {
        } catch (Exception localException2) {
          localBoolean1 = Boolean.FALSE;
        }
      }
      if (localBoolean2 == null) {
        try {
          // This blocking 1 s wait also paces the whole polling loop, because the other future is
          // only checked with a zero wait.
          localBoolean2 = (Boolean) localFuture1.get(1L, TimeUnit.SECONDS);
          // A successful second session always wins. The first session is cancelled even if it
          // already finished.
          if (localBoolean2 == Boolean.TRUE) {
            paramTransferSession1.cancel();
            try {
              localFuture2.get(5L, TimeUnit.SECONDS);
            } catch (Exception localException4) {
            }
            return localBoolean2.booleanValue();
          }
        } catch (TimeoutException localTimeoutException) {
        } catch (Exception localException1) {
          localBoolean2 = Boolean.FALSE;
        }
      }
    }
    return false;
  }

  @Override
  protected final boolean performRequest(TransferSession paramTransferSession, String paramString, ConnectionInfo paramConnectionInfo)
      throws IOException, JSONException {
    long startTime = System.currentTimeMillis();
    // Polls at most 10 times while the server still reports "no_request". It also stops once the
    // elapsed time passes the key's lifetime, which is read as seconds. For example, expiresTime -
    // createdTime = 600 gives a limit of 600000 ms.
    for (int i = 0; (i < 10) && (!this.cancelled.get()); i++) {
      paramTransferSession.updateState(paramString, null, paramConnectionInfo);
      if (!"no_request".equals(paramTransferSession.state) ||
          (System.currentTimeMillis() - startTime > 1000L * (this.expiresTime - this.createdTime)))
        break;
    }
    // Holds the file count from before this call. The method returns true only on the call that
    // first fills the file list.
    int previousFileCount = this.files == null ? 0 : this.files.length;
    int remoteFileCount = paramTransferSession.getFileCount();
    // A count mismatch is only logged. Remote index m is still paired with fileEntries.get(m), so
    // the remote count must not exceed the local entry count.
    if (remoteFileCount > 0) {
      if (remoteFileCount != this.fileEntries.size()) {
        String tag = getClass().getName();
        Object[] counts = new Object[2];
        counts[0] = Integer.valueOf(remoteFileCount);
        counts[1] = Integer.valueOf(this.fileEntries.size());
        Log.e(tag, String.format("Wrong file count %s != %s", counts));
      }
      // Existing entries are reset in place to keep their objects, and the array is truncated or
      // extended to the remote count.
      if (this.files != null) {
        if (this.files.length != remoteFileCount)
          this.files = Arrays.copyOf(this.files, remoteFileCount);
      } else
        this.files = new TransferTask.FileEntry[remoteFileCount];
      for (int m = 0; m < remoteFileCount; m++) {
        TransferSession.RemoteFile localRemoteFile = paramTransferSession.getRemoteFile(m);
        FileUploadTask.FileEntry localFileEntry = this.fileEntries.get(m);
        if (this.files[m] == null) {
          this.files[m] = new TransferTask.FileEntry(this.context, localFileEntry.uri, localFileEntry.name, localRemoteFile.sentBytes, localRemoteFile.size, localRemoteFile.time);
          continue;
        }
        this.files[m].setup(this.context, localFileEntry.uri, localFileEntry.name, localRemoteFile.sentBytes, localRemoteFile.size, localRemoteFile.time);
      }
    }
    return (previousFileCount == 0) && (remoteFileCount > 0);
  }

  @Override
  protected final TransferSession createRequest(String paramString) {
    return new TransferSession(this.context, paramString, buildLocalFiles());
  }

  @Override
  protected final void reportResult(int paramInt1, int paramInt2) {
    // A 258 result is not reported when no file list exists yet or the first file has sent no
    // bytes.
    if ((paramInt2 == 258) && ((this.files == null) || ((this.files.length > 0) && (this.files[0].getTransferred() == 0L))))
      return;
    super.reportResult(paramInt1, paramInt2);
  }

  @Override
  public final Object getProperty(int paramInt) {
    switch (paramInt) {
      case 4096:
        return this.link;
      case 4097:
        return Long.valueOf(this.createdTime);
      case 4098:
        long lifetime = 0L;
        // Reports a lifetime of 0 when no expiry is known, rather than a negative difference.
        if (this.expiresTime != 0L)
          lifetime = this.expiresTime - this.createdTime;
        return Long.valueOf(lifetime);
    }
    return super.getProperty(paramInt);
  }

  @Override
  final void reportFinalState(String paramString) {
    // Maps a final "no_request" state to status 532 before the base class handles the state.
    if ("no_request".equals(paramString))
      onEvent(2, Integer.valueOf(532));
    super.reportFinalState(paramString);
  }

  @Override
  protected final String getModeName() {
    // DIRECT strategy is named "send". Every other strategy is named "upload".
    if (this.strategy == TransferStrategy.DIRECT)
      return "send";
    return "upload";
  }

  @Override
  protected final void doTransfer()
      throws TransferException, IOException, JSONException {
    // Renaming happens only while the file list is still unset, so names stay stable across
    // retries of the same key.
    if (this.files == null)
      // Give a file whose name is already used by an earlier file a numbered suffix
      for (int i = 0; i < this.fileEntries.size(); i++) {
        FileEntry localFileEntry = this.fileEntries.get(i);
        String originalName = localFileEntry.name;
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
        // After 99 numbered attempts the name is left unchanged.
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
            localFileEntry.setName(candidateName);
          break;
        }
      }
    JSONObject localJSONObject = new JSONObject();
    if (this.requestKey != null)
      localJSONObject.put("key", this.requestKey);
    localJSONObject.put("region", this.region);
    if (this.launcherPackageName != null)
      localJSONObject.put("launcher_package_name", this.launcherPackageName);
    if (this.launcherLinkUrl != null)
      localJSONObject.put("launcher_link_url", this.launcherLinkUrl);
    localJSONObject.put("watch", this.watch);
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
    localJSONObject.put("mode", modeName);
    // The timeout is only sent in UPLOAD mode. It defaults to 86400 and can be replaced through
    // event 4097.
    if ((this.timeout > 0) && ((this.strategy == TransferStrategy.UPLOAD)))
      localJSONObject.put("timeout", this.timeout);
    if (this.secure > 0)
      localJSONObject.put("secure", this.secure);
    JSONArray localJSONArray = new JSONArray();
    for (FileEntry localFileEntry : this.fileEntries) {
      JSONObject localJSONObject1 = new JSONObject();
      localJSONObject1.put("name", localFileEntry.name);
      localJSONObject1.put("size", localFileEntry.size);
      localJSONArray.put(localJSONObject1);
    }
    localJSONObject.put("file", localJSONArray);
    URL localURL;
    // An existing key is updated in place, and the key is URL-encoded as a path segment. Without a
    // key, a new one is created.
    if (this.requestKey != null)
      localURL = new URL(this.baseUrl, new StringBuilder().append("key/update/")
          .append(URLEncoder.encode(this.requestKey, "UTF-8")).toString());
    else
      localURL = new URL(this.baseUrl, "key/create");
    JSONObject localJSONObject2 = this.connection.requestWithInterceptors(localURL, localJSONObject, new RequestInterceptor[0]);
    // The server response overwrites the region, and missing fields become null or 0. A response
    // without a key fails with error 514 after the other fields are already stored.
    this.requestKey = localJSONObject2.optString("key", null);
    this.region = localJSONObject2.optString("region", null);
    this.link = localJSONObject2.optString("link", null);
    this.serverAddress = localJSONObject2.optString("server", null);
    this.expiresTime = localJSONObject2.optLong("expires_time", 0L);
    this.createdTime = localJSONObject2.optLong("created_time", 0L);
    if (this.requestKey == null)
      throw new TransferException(514);
    final String thumbnailUrl = localJSONObject2.optString("thumbnail_url", null);
    // The thumbnail upload runs on its own thread and does not delay or fail the transfer. IO
    // errors are only reported.
    if ((thumbnailUrl != null) && (this.thumbnail != null))
      new Thread(new Runnable() {
        @Override
        public final void run() {
          try {
            UploadHelper.upload(new URL(thumbnailUrl), FileUploadTask.this.thumbnail);
            return;
          } catch (IOException localIOException) {
            DocumentUtil.logException(localIOException);
            return;
          }
        }
      }).start();
  }

  @Override
  public final void run() {
    super.run();
  }

  protected final class FileEntry
      implements FileUploadTask.UploadSource {
    Uri uri;
    String name;
    long size;
    long modifiedTime;

    private FileEntry(Uri uri, String name, long size, long modifiedTime) {
      setFields(uri, name, size, modifiedTime);
    }

    public FileEntry(UploadSource paramUploadSource) {
      this(paramUploadSource.getUri(), paramUploadSource.getName2(), paramUploadSource.getSize(), paramUploadSource.getModifiedTime());
    }

    private synchronized void setFields(Uri uri, String name, long size, long modifiedTime) {
      this.uri = uri;
      // A null name falls back to the last segment of the URI path.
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
     * Synchronized together with setFields, so name changes from the renaming pass do not
     * interleave with field setup.
     */
    public final synchronized void setName(String paramString) {
      this.name = paramString;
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
