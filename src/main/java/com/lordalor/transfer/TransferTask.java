/*
 * Runs a background file transfer that first waits for a network, builds two TransferSession
 * objects in initialize, then drives them in run and reports a final result event. With the hybrid
 * strategy on a non-mobile network both sessions go through syncRequests; otherwise only the
 * secondary session runs, through runWithRetries. Each pass of executeRequest asks performRequest
 * for a session state, and only the "transfer" state leads to transferAll, which queues unfinished
 * files on the session's BatchTransfer and records each upload URL's index in files.
 * ProgressListener2 uses that URL-to-index map to update the matching FileEntry, emit throttled
 * progress events and call onFileComplete when a file ends at its full size. reportResult turns
 * the final files and session into tracking events and properties.
 */
package com.lordalor.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.common.base.app.util.error.report.DocumentUtil;
import com.share.client.transfer.TransferException;
import com.share.client.transfer.request.ConnectionInfo;
import com.obderia.proxy.BaseTransfer;
import com.obderia.proxy.BaseTransfer.ProgressPhase;
import com.obderia.proxy.BatchTransfer;
import com.selrorel.client.sdk.api.TransferSession;
import com.selrorel.client.sdk.api.TransferSession.TransferMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Transfer task that runs in background thread
 */
public abstract class TransferTask extends TaskBase {

  /**
   * Read back through getProperty code 260; run treats HYBRID on its own path and handles the
   * other two values the same way.
   */
  public enum TransferStrategy {
    DIRECT,
    UPLOAD,
    HYBRID
  }

  /**
   * Per-file record shared by transferAll, the progress listener and reportResult; the transferred
   * count is read and written only under the entry's own lock.
   */
  public class FileEntry {

    /**
     * started is set on the first START phase so that a later START reports a resume instead of a
     * new file; finished is set when an END phase arrives with the size reached.
     */
    boolean started;
    boolean finished;
    long lastModified;

    public Uri uri;
    public String name;
    private long transferred; // bytes that have already been transferred
    /**
     * -1 means unknown; the listener replaces it with the first non-negative total the transfer
     * reports.
     */
    public long size; // file size

    FileEntry(Context context, Uri uri, String name, long transferred, long size, long lastModified) {
      setup(context, uri, name, transferred, size, lastModified);
    }

    /**
     * Keeps the largest count seen, so a lower report never moves progress back: with 500 stored,
     * a report of 300 leaves 500. Reports are ignored while the entry reports paused.
     */
    final synchronized void addTransferred(long sent) {
      if (!isPaused()) {
        transferred = Math.max(transferred, sent);
      }
    }

    /**
     * Can be called again on an existing entry; transferred is merged with max as in
     * addTransferred, while the other fields are replaced.
     */
    synchronized void setup(Context context, Uri uri, String name, long transferred, long size, long lastModified) {
      this.uri = uri;
      this.name = name;
      this.transferred = Math.max(this.transferred, transferred);
      this.size = size;
      this.lastModified = lastModified;
    }

    public boolean isPaused() {
      return false;
    }

    Uri getTempUri() {
      throw new IllegalStateException("Temp file path is not resolved.");
    }

    /**
     * get bytes that has been transferred
     * @return bytes
     */
    public final synchronized long getTransferred() {
      // Negative stored counts read as 0.
      return transferred >= 0 ? transferred : 0;
    }

    /**
     * Requires both the finished flag set by the listener and a reached size; allFilesComplete
     * relies on this to choose "complete".
     */
    public final boolean isFinished() {
      return finished && isSizeReached();
    }

    final synchronized boolean isSizeReached() {
      // With a known size, reached means transferred >= size (size 100, transferred 100 gives
      // true); with size -1, any positive count counts as reached. An entry reporting paused
      // always reads as reached.
      boolean size_reached = size != -1 && transferred >= size || size == -1 && transferred > 0;
      return size_reached || isPaused();
    }
  }

  /**
   * Listener that is used for transfer.
   */
  protected final class ProgressListener2 implements BaseTransfer.ProgressListener2 {

    private TransferSession request;
    /**
     * Time of the last dispatched event, shared by all files of this listener's session and used
     * for the 100 ms throttle.
     */
    private long lastUpdate = 0;

    protected ProgressListener2(TransferSession request) {
      this.request = request;
    }

    /**
     * Maps the callback URL back to the index registered by transferAll; unregistered URLs and
     * empty slots are ignored. It records the count both on the FileEntry and in the session's
     * sentBytes, which transferAll later compares with remote sizes to decide which files to skip.
     */
    @Override
    public final void onProgress(URL url, long sent, long total, int phase) throws FileNotFoundException {
      Integer idx;
      synchronized (urlIndexes) {
        idx = urlIndexes.get(url);
      }
      if (idx == null) {
        return;
      }
      final FileEntry file = files[idx];
      if (file == null) {
        return;
      }
      // A negative total leaves the size unknown.
      if (file.size < 0 && total >= 0) { // update file size if needed
        file.size = total;
      }

      file.addTransferred(sent);
      // sentBytes may be absent or shorter than files, so the write is bounds-checked.
      if (request.sentBytes != null && idx < request.sentBytes.length) {
        request.sentBytes[idx] = sent;
      }

      // Once finished, later callbacks only update counts and send no events, so this path calls
      // onFileComplete at most once per entry.
      if (file.finished) {
        return; // not report when file is finished
      }

      // finished is set before the status is chosen, so this END reports TRANSFERRING_END_FILE; an
      // END that has not reached the size reports TRANSFERRING_PAUSE.
      if (phase == ProgressPhase.END && file.isSizeReached()) {
        file.finished = true;
        onFileComplete(file);
      }

      int status = 0;
      if (phase == ProgressPhase.START) {
        // started is read before it is set below, so the first START reports
        // TRANSFERRING_START_NEW_FILE and any later one TRANSFERRING_RESUME.
        status = file.started ? 25606 : 25604; // TRANSFERRING_RESUME : TRANSFERRING_START_NEW_FILE
      } else if (phase == ProgressPhase.END) {
        status = file.finished ? 25605 : 25607; // TRANSFERRING_END_FILE : TRANSFERRING_PAUSE
      } else {
        if (request.mode == TransferMode.MODE_ACTIVE) {
          status = 25601; // TRANSFERRING_ACTIVE
        } else if (request.mode == TransferMode.MODE_PASSIVE) {
          status = 25602; // TRANSFERRING_PASSIVE
        } else {
          status = 25603; // TRANSFERRING_SERVER
        }
      }

      if (phase == ProgressPhase.START) {
        file.started = true;
      }

      long now = System.currentTimeMillis();
      // START and END events always pass this gate; PROGRESS events pass only when not muted and
      // at least 100 ms after the last dispatch, e.g. with the last send at t, callbacks at t+40
      // and t+120 send only the second. Nothing is sent while the size is unknown or the file is
      // paused.
      if (file.size != -1 && (phase != ProgressPhase.PROGRESS || !isProgressMuted() && now - lastUpdate >= 100) && !file.isPaused()) {
        dispatchEvent(100, status, file);
        lastUpdate = now;
      }
    }
  }

  /**
   * Starts true and is refreshed only inside waitForNetwork.
   */
  private AtomicBoolean networkAvailable = new AtomicBoolean(true);
  private TransferSession primaryRequest;
  private TransferSession secondaryRequest;
  /**
   * Set from event 257 in onEvent and copied into each session's parallel flag in initialize, so
   * it only takes effect if it arrives before initialize.
   */
  private boolean ready;

  protected String serverAddress;
  protected String requestKey;
  protected String sessionKey;
  /**
   * An index into this array matches the values in urlIndexes and the slots of session.sentBytes
   * and session.remoteFiles.
   */
  protected FileEntry[] files;
  protected long transferredBytes;
  protected TransferStrategy strategy = TransferStrategy.DIRECT;
  private String networkType;

  /**
   * Filled by transferAll and read by the listener under this map's lock.
   */
  protected final Map<URL, Integer> urlIndexes = new HashMap<>();

  public TransferTask(Context context) {
    super(context);
  }

  /**
   * Build byte count into readable format
   * @param bytes byte count
   * @return size in readable format
   */
  private static String formatBytes(long bytes) {
    // Uses powers of 1024 rounded half up: 1536 gives a log ratio of 1.06, so group 1, and
    // 1536/1024 = 1.5 + 0.5 truncates to 2, giving "2 kB".
    if (bytes <= 0) {
      return "0";
    }
    final String units[] = {"B", "kB", "MB", "GB", "TB"};
    int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
    return String.valueOf((int)(bytes / Math.pow(1024, digitGroups) + 0.5)) + " " + units[digitGroups];
  }

  /**
   * round bytes into nearest hundreds, thousands, etc.
   * @param bytes byte count
   * @return size in readable format
   */
  private static String roundBytes(long bytes) {
    // Keeps one significant digit: 1234 gives 10^3, and 1.234 + 0.5 truncates to 1, giving "1000";
    // 1750 gives "2000".
    if (bytes <= 0) {
      return "0";
    }
    double digitGroups = Math.pow(10, (int)Math.log10(bytes));
    return String.valueOf((int)(bytes / digitGroups + 0.5) * (int)digitGroups);
  }

  /**
   * @return true if all files are already completed
   */
  private boolean allFilesComplete() {
    // With no file list yet the task never counts as complete, so executeRequest does not send
    // "complete".
    if (files == null) {
      return false;
    }
    // Locks the array while reading; every slot must hold an entry, since each is queried
    // directly.
    synchronized (files) {
      for (FileEntry entry : files) {
        if (!entry.isFinished()) {
          return false;
        }
      }
    }
    return true;
  }

  /*
   * This method should be called before contacting server
   * Waits until a network is available or the task is cancelled
   */
  private void waitForNetwork() {

    /*
     * Because no BroadcastReceiver is implemented while waiting for network
     * We use time count to update network status
     */
    for (int i = 0; i < 60 * 30; i ++) { // wait for up to 30 mins

      // Checks connectivity on iterations 0, 10, 20 and so on; with the one-second sleep that is
      // about every ten seconds, for at most 1800 iterations.
      if (i % 10 == 0) { // update network status every 10 sec

        final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
          activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null) {
          networkAvailable.set(true);
        } else {
          networkAvailable.set(false);
          getClass().getName();
        }
      }

      // Returns on the first check when a network is already up, so callers pay no delay.
      if (cancelled.get() || networkAvailable.get()) { // network is available or task is cancelled
        return;
      }

      // The wait notice goes out only when the very first check finds no network.
      if (i == 0) {
        notifyEvent(10, 2575); // PREPARING_WAIT_NETWORK, only send this message once
      }

      // An interrupt ends the wait early, and callers carry on as after a normal return.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        DocumentUtil.logException(e);
        return;
      }
    }
  }

  @Override
  public String getStatusMessage(int code) {
    // Names for the codes this class emits; any other code falls through to the base class.
    switch (code) {
      case 2570:
        return "PREPARING_REQUEST_KEY";
      case 2571:
        return "PREPARING_UPDATED_KEY";
      case 2572:
        return "PREPARING_REQUEST_MODE";
      case 2573:
        return "PREPARING_UPDATED_MODE";
      case 2574:
        return "PREPARING_UPDATED_FILE_LIST";
      case 2575:
        return "PREPARING_WAIT_NETWORK";
      case 100:
        return "TRANSFERRING";
      case 25601:
        return "TRANSFERRING_ACTIVE";
      case 25602:
        return "TRANSFERRING_PASSIVE";
      case 25603:
        return "TRANSFERRING_SERVER";
      case 25604:
        return "TRANSFERRING_START_NEW_FILE";
      case 25605:
        return "TRANSFERRING_END_FILE";
      case 25606:
        return "TRANSFERRING_RESUME";
      case 25607:
        return "TRANSFERRING_PAUSE";
      case 522:
        return "ERROR_FILE_NETWORK";
      case 523:
        return "ERROR_FILE_WRONG_PROTOCOL";
      case 524:
        return "ERROR_FILE_BY_PEER";
    }
    return super.getStatusMessage(code);
  }

  /**
   * Transfer implementation
   * do not try to catch or alter error message here, let base class handle error
   * @throws TransferException General exception thrown from transfer
   * @throws IOException Network exception thrown from transfer
   * @throws JSONException Bad server response
   */
  protected abstract void doTransfer() throws TransferException, IOException, JSONException;

  /**
   * Dispatch an event through the base class
   * @param event major event category
   * @param status status code
   * @param data message property
   */
  @Override
  protected final void dispatchEvent(int event, int status, Object data) {
    super.dispatchEvent(event, status, data);
  }

  /**
   * Process specific event in subclass
   * @param event major event category
   * @param status status code
   */
  @Override
  public void onEvent(int event, Object status) {
    super.onEvent(event, status);
    switch (event) {
      case 257:
        // Event 257 must carry a Boolean, which the cast requires.
        ready = (Boolean)status;
        break;
    }
  }

  /**
   * Create session for transfer
   * @param key user provided argument
   * @return session request to initialize connection
   */
  protected TransferSession createRequest(String key) {
    // initialize calls this twice with the same key; subclasses can override it to supply their
    // own session.
    return new TransferSession(context, key);
  }

  /**
   * Note that this is only used for error code
   * @return error code description
   */
  @Override
  public String getErrorCode(int code) {
   switch (code) {

     case 522:
       return "SERVER_FILE_ERROR";

     case 523:
       return "PROTOCOL_ERROR";

     case 524:
       return "USER_CANCELED";
   }
     return super.getErrorCode(code);
  }

  @Override
  protected void reportResult(int result, int status) {
    // Result 2 tracks the error named by getStatusMessage; result 1 tracks the final outcome with
    // file and session statistics.
    String taskId = getTrackingCategory();

    Map<String, String> dict = new HashMap<>();
    if (result == 2) {
      trackEvent(taskId, "task_error", getStatusMessage(status).toLowerCase());
      dict.put("error", getStatusMessage(status).toLowerCase());
      trackProperties(taskId, dict);
    } else if (result == 1) {
      String evt = "transfer_success";
      // Maps the final status to the tracked event; any other status keeps "transfer_success" but
      // adds no result entry.
      switch (status) {
        case 257:
          evt = "transfer_success";
          dict.put("result", "success");
          break;
        case 258:
          evt = "transfer_cancel";
          dict.put("result", "cancel");
          break;
        case 259:
          evt = "transfer_fail";
          dict.put("result", "fail");
          break;
      }
      // Prefers the primary session when it has a transfer handle, then the secondary; with
      // neither, speed and mode are not tracked and the property map is not sent.
      TransferSession req = null;
      if (primaryRequest != null && primaryRequest.transferHandle != null) {
        req = primaryRequest;
      } else if (secondaryRequest != null && secondaryRequest.transferHandle != null) {
        req = secondaryRequest;
      }
      if (files != null) {
        trackValue(taskId, evt, "transfer_file_number", files.length);
        dict.put("number", Integer.toString(files.length));

        long totalSize = 0;
        Map<String, Integer> files_by_type = new HashMap<>();
        for (FileEntry file : files) {
          totalSize += file.size;

          // "photo.JPG" counts as "jpg"; a name with no dot, or only a leading dot like ".bashrc",
          // counts under "".
          int pos = file.name.lastIndexOf('.');
          String file_type = pos > 0 ? file.name.substring(pos + 1).toLowerCase(Locale.getDefault()) : "";

          int cnt = files_by_type.containsKey(file_type) ? files_by_type.get(file_type) + 1 : 1;
          files_by_type.put(file_type, cnt);
        }

        trackValue(taskId, evt, "transfer_file_size", totalSize);
        dict.put("size", Long.toString(totalSize));
        dict.put("size_readable", formatBytes(totalSize));
        dict.put("size_round", roundBytes(totalSize));

        // Builds comma-joined "ext:count" pairs such as "jpg:2,png:1", in HashMap iteration order.
        String ext_list = "";
        for (Map.Entry<String, Integer> entry : files_by_type.entrySet()) {
          trackValue(taskId, evt, "transfer_file_type_" + entry.getKey(), entry.getValue());
          ext_list = ext_list.isEmpty() ? ext_list : ext_list + ",";
          ext_list = ext_list + entry.getKey() + ":" + entry.getValue();
        }

        dict.put("type", ext_list);
        // Bytes per second from the summed per-file counts: 5,000,000 bytes over 2000 ms gives
        // 2,500,000, readable as "2 MB/s" and rounded as "3000000".
        if (req != null && req.durationMillis > 0) {
          long transferredBytes = 0;
          for (FileEntry file : files) {
            transferredBytes += file.getTransferred();
          }
          long speed = transferredBytes * 1000 / req.durationMillis;
          trackValue(taskId, evt, "transfer_file_speed", speed);
          dict.put("speed", Long.toString(speed));
          dict.put("speed_readable", formatBytes(speed) + "/s");
          dict.put("speed_round", roundBytes(speed));
        }
      }
      if (req != null) {
        switch (req.mode) {
          case TransferMode.MODE_ACTIVE:
            trackEvent(taskId, evt, "transfer_mode_active");
            dict.put("mode", "active");
            break;
          case TransferMode.MODE_PASSIVE:
            trackEvent(taskId, evt, "transfer_mode_passive");
            dict.put("mode", "passive");
            break;
          case TransferMode.MODE_SERVER_IP:
            trackEvent(taskId, evt, "transfer_mode_server");
            dict.put("mode", "server");
            break;
        }
      }
      if (networkType != null) {
        trackEvent(taskId, evt, "transfer_network_" + networkType);
        dict.put("network", networkType);
      }
      if (req != null) {
        trackProperties(taskId, dict);
      }
    }
  }

  /**
   * Execute pre-established session to retreive data
   * @param session request
   * @throws TransferException thrown when transfer is failed
   */
  protected void executeRequest(TransferSession session) throws TransferException {

    // Runs before every server call, so each attempt of runWithRetries may wait for a network
    // again.
    waitForNetwork();

    boolean new_files = false;

    try {

      notifyEvent(10, 2572); // PREPARING_REQUEST_MODE

      ConnectionInfo ci = ConnectionInfo.fromContext(getContext());
      networkType = ci.networkType;

      // A cancel on the task or the session wins; otherwise "complete" is sent once
      // allFilesComplete sees every entry finished, and "transfer" before that.
      String action = !cancelled.get() && !session.cancelled ? (allFilesComplete() ? "complete" : "transfer") : "cancel";

      // The return value only decides whether the file list is broadcast; the next step depends on
      // session.state afterwards.
      new_files = performRequest(session, action, ci);

      notifyEvent(10, 2573); // PREPARING_UPDATED_MODE

      if (new_files) {
        super.dispatchEvent(10, 2574, this.files); // PREPARING_UPDATED_FILE_LIST
      }
    } catch (IOException e) {
      throw new TransferException(515, e.getMessage());
    } catch (JSONException e) { // bad response from server
      throw new TransferException(514, e.getMessage());
    } catch (TransferException e) { // general transfer error
      throw e;
    } catch (Exception e) { // generic exception
      DocumentUtil.logException(e);
      throw new TransferException(0, e.getMessage());
    }

    // Only the "transfer" state goes on to upload; any other state returns normally and
    // runWithRetries ends its loop on it.
    final String state = session.state;
    if ("complete".equals(state)) {
      return;
    }
    if (!"transfer".equals(state)) {
      return;
    }

    // A "transfer" state with no file list is reported as a bad server response, code 514.
    if (files == null) {
      throw new TransferException(514, null);
    }

    // For a direct session the secondary session's progress is set to 50 * 1024 during transferAll
    // and put back to 0 in finally, even when the transfer throws.
    if (session.direct) {
      secondaryRequest.setProgress(50 * 1024);
      getClass().getName();
    }
    try {
      transferAll(session);
    } catch (MalformedURLException e) {
      throw new TransferException(523, e.getMessage());
    } catch (IOException e) {
      DocumentUtil.logException(e);
      getClass().getName();
      new StringBuilder("transfer ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
      final Throwable cause = e.getCause();
      if (cause != null) {
        getClass().getName();
        new StringBuilder("cause ").append(cause.getClass().getSimpleName()).append(": ").append(cause.getMessage());
      }
      throw new TransferException(522, e.getMessage());
    } catch (TransferException e) {
      throw e;
    } catch (Exception e) { // general exception
      DocumentUtil.logException(e);
      throw new TransferException(0, e.getMessage());
    } finally {
      if (session.direct) {
        secondaryRequest.setProgress(0);
        getClass().getName();
      }
    }
  }

  /**
   * Perform request
   * @param session request
   * @param state action to perform
   * @param ci connection info
   * @throws IOException Network failure
   * @throws JSONException Bad response from server
   * @throws TransferException Transfer failure
   * @return true if file list is changed
   */
  protected abstract boolean performRequest(TransferSession session, String state, ConnectionInfo ci) throws TransferException, IOException, JSONException;

  /**
   * Transfer all files in file list
   * @param session request
   * @throws TransferException Transfer failure
   * @throws IOException Network failure
   */
  protected void transferAll(TransferSession session) throws TransferException, IOException {
    BatchTransfer transferHandle = session.transferHandle;
    // A fresh listener per call, so the 100 ms throttle clock starts over on each pass.
    transferHandle.setListener(new ProgressListener2(session));
    URL url = null;
    try {
      for (int i = 0; i < files.length && !cancelled.get(); i++) {
        final FileEntry file = files[i];
        // A file counts as sent only when the session's sent count equals the remote size at the
        // same index; missing or short arrays mean not sent.
        boolean fileNotSent = session.sentBytes == null
          || i >= session.sentBytes.length
          || session.remoteFiles == null
          || i >= session.remoteFiles.length
          || session.sentBytes[i] != session.remoteFiles[i].size;

        // A file is skipped only when those counts match and the local entry is finished;
        // otherwise it is queued again at the server's offset, with a negative offset treated as
        // 0.
        boolean skip_file = !fileNotSent && file.finished;
        if (!skip_file) {
          final TransferSession.RemoteFile remoteFile = session.getRemoteFile(i);
          url = new URL(remoteFile.url);
          // Registered before transferFile so the listener can map callbacks for this URL to index
          // i.
          urlIndexes.put(url, i);
          long sentBytes = Math.max(remoteFile.sentBytes, 0);
          transferFile(transferHandle, url, file, sentBytes);
        } else {
          getClass().getName();
          new StringBuilder("Skip file: ").append(file.uri.toString());
        }
      }
      // The loop only queues files; execute runs them one at a time unless the session allows
      // parallel transfer.
      transferHandle.execute(!session.parallel ? 1 : session.parallelNumber);
    } catch (ConnectException e) {
      // In active mode the host and port of the last queued URL go on the session's blacklist
      // before rethrowing; a URL without a port uses the protocol default, e.g. 80 for http.
      if (session.mode == TransferMode.MODE_ACTIVE) {
        int port = url.getPort();
        if (port < 0) {
          port = url.getDefaultPort();
        }
        session.blackList.add(url.getHost() + ":" + port);
      }
      throw e;
    }
  }

  /**
   * Transfer single file
   * @param transferHandle helper class to handle transfer
   * @param url      target upload address
   * @param file     file to transfer
   * @param sentBytes bytes that have already been sent
   * @throws IOException Network failure
   */
  protected abstract void transferFile(BaseTransfer transferHandle, URL url, FileEntry file, long sentBytes) throws IOException;

  /**
   * This method will be called when all data of a single file has transferred
   * @param file file to complete
   * @throws FileNotFoundException file is not found
   */
  protected abstract void onFileComplete(FileEntry file) throws FileNotFoundException;

  /**
   * Handles both sessions when the hybrid strategy is used
   * @param primary primary session
   * @param secondary secondary session
   */
  protected abstract boolean syncRequests(TransferSession primary, TransferSession secondary);

  /**
   * Request with retry
   * @param session current active session
   * @return true if succeeded
   */
  protected final boolean runWithRetries(TransferSession session) {

    String state = null;

    // retryCount counts failed attempts: failures 1 to 9 each delay and retry, while the tenth
    // failure, or any failure with noRetry set, reports the error and stops. A successful pass
    // still in "transfer" loops again without counting.
    for (int retryCount = 1; !cancelled.get(); ) {
      try {
        executeRequest(session);
        state = session.state;
        if (!"transfer".equals(state)) {
          break;
        }
      } catch (TransferException e) {
        DocumentUtil.logException(e);
        if (e.getMessage() != null) {
          getClass().getName();
          e.getMessage();
        }
        boolean noRetry = session.noRetry || retryCount >= 10;
        // A failure not caused by cancellation sends error event 2 and tries to report "fail" to
        // the server; during cancellation "cancel" is sent, with USER_CANCELED only when the task
        // itself was cancelled. Errors while reporting are ignored.
        if (!cancelled.get() && !session.cancelled) {
          if (!noRetry) {
            delayRetry();
            retryCount ++;
            continue;
          }
          notifyEvent(2, e.code);
          try {
            session.updateState("fail", getErrorCode(e.code), ConnectionInfo.fromContext(getContext()));
          } catch (Exception ex) {
            // can not report error
          }
        } else {
          try {
            if (cancelled.get()) {
              session.sendState("cancel", "USER_CANCELED");
              break;
            }
            session.sendState("cancel", null);
          } catch (Exception ex) {
            // can not report error
          }
        }
        break;
      }
    }
    // True only when the last state read is "complete"; after a failure it stays the last state
    // read before it, or null.
    return "complete".equals(state);
  }

  @Override
  public Object getProperty(int property) {
    switch (property) {
      case 256:
        return requestKey;
      case 257:
        // Returns an empty array rather than null before a file list is known.
        return files != null ? files : new FileEntry[0];
      case 258:
        // Falls back from sessionKey to the primary and then the secondary session's peer device
        // id.
        if (sessionKey != null) {
          return sessionKey;
        } else if (primaryRequest != null && primaryRequest.peerDeviceId != null) {
          return primaryRequest.peerDeviceId;
        } else if (secondaryRequest != null && secondaryRequest.peerDeviceId != null) {
          return secondaryRequest.peerDeviceId;
        } else {
          return null;
        }
      case 259:
        return transferredBytes;
      case 260:
        return strategy;
    }
    return super.getProperty(property);
  }

  /**
   * A cancelled task or "cancel" state gives 258, "complete" gives 257, and null, "fail" or any
   * other state gives 259.
   */
  void reportFinalState(String state) {
    if (cancelled.get()) {
      notifyEvent(1, 258);
    } else if (state == null || state.equals("fail")) {
      notifyEvent(1, 259);
    } else if (state.equals("complete")) {
      notifyEvent(1, 257);
    } else if (state.equals("cancel")) {
      notifyEvent(1, 258);
    } else {
      notifyEvent(1, 259);
    }
  }

  @Override
  protected void initialize() throws TransferException {
    // PREPARING_REQUEST_KEY is sent only after a network is seen or the wait ends.
    waitForNetwork();

    notifyEvent(10, 2570); // PREPARING_REQUEST_KEY

    super.initialize();

    // Both sessions are built from the same requestKey after super.initialize; only the primary is
    // marked direct.
    primaryRequest = createRequest(requestKey);
    primaryRequest.direct = true;

    secondaryRequest = createRequest(requestKey);

    for (TransferSession request : new TransferSession[] { primaryRequest, secondaryRequest }) {
      request.profile = profile;
      request.setAuth(new ClientSettings(clientConfig.name, clientConfig.version));
      request.parallel = ready;

      // A malformed serverAddress is logged and leaves that session's serverUrl unchanged.
      if (serverAddress != null) {
        getClass().getName();
        new StringBuilder("Set server: ").append(serverAddress);
        String s = serverAddress;
        try {
          request.serverUrl = new URL(s);
        } catch (MalformedURLException e) {
          Log.e(request.getClass().getName(), "Wrong url: " + s);
        }
      }
    }
    if (requestKey != null) {
      super.dispatchEvent(10, 2571, requestKey); // PREPARING_UPDATED_KEY
    }
  }

  @Override
  protected final void startTransfer() throws TransferException, IOException, JSONException {
    doTransfer();
  }

  @Override
  public void run() {

    // Cleared first so that if initialize fails before creating sessions, the check below stops
    // run instead of reusing sessions from an earlier run.
    primaryRequest = null;
    secondaryRequest = null;

    try {
      initialize();
    } catch (TransferException e) {
      final int status;
      // A cancel during initialize reports only the cancel result; other failures also send error
      // event 2 with the exception's code.
      if (cancelled.get()) {
        status = 258;
      } else {
        notifyEvent(2, e.code);
        status = 259;
      }
      notifyEvent(1, status);
    }

    if (primaryRequest == null && secondaryRequest == null) {
      return;
    }

    ConnectionInfo ci = ConnectionInfo.fromContext(getContext());
    TransferSession request = null;
    // Hybrid runs only off mobile networks, and syncRequests receives the secondary session first.
    // The primary decides the result only when it has a handle and reached "complete".
    if (strategy == TransferStrategy.HYBRID && !"mobile".equals(ci.networkType)) {
      syncRequests(secondaryRequest, primaryRequest);

      if (primaryRequest.transferHandle != null && "complete".equals(primaryRequest.state)) {
        request = primaryRequest;
      } else {
        request = secondaryRequest;
        // A failed secondary session adds error event 524 before the final result.
        if (request.failed) {
          notifyEvent(2, 524);
        }
      }
    } else {
      // Only the secondary session runs on this path, and the final state is read from the session
      // itself.
      request = secondaryRequest;
      runWithRetries(request);
      if (request.failed) {
        notifyEvent(2, 524);
      }
    }

    reportFinalState(request.state);
  }
}
