/*
 * Handles automation intents by their action name: starting or stopping the FTP, HTTP or TCP
 * server, running files in the background, and queuing file tasks or copies. File paths come from
 * the "src" extras through parseSelection. Tasks are registered, configured, given a destination
 * and started through runTask. Any failure, including an unknown action, is only logged and never
 * reaches the caller.
 */
package com.fenbemex.resources;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;
import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.TCPServerService;
import com.fenbemex.services.WifiDirectHelper;
import errors.UnsupportedActionException;
import network.NetworkAddressProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TaskerActions {

    /**
     * A "src" string list takes precedence over a single "src" string. Each entry is turned into a
     * file URI, any content URI is resolved, and the result is mapped back to a path before it is
     * looked up. The LinkedHashSet keeps intent order and drops entries equal to earlier ones.
     */
    private static Set<FileInfo> parseSelection(Intent i) throws Exception {
        Thread t = Thread.currentThread();
        Set<FileInfo> s = new LinkedHashSet<>();
        ArrayList<String> l = i.getStringArrayListExtra("src");
        if (l != null && l.size() > 0) {
            for (String u : l) {
                // The interrupt check runs between entries so a long list can be abandoned; it
                // throws rather than returning a partial set.
                if (t.isInterrupted()) {
                    throw new InterruptedException();
                }
                u = UriUtils.uriToPath(AppUtils.resolveContentUri(UriUtils.toFileUri(u)));
                DebugLog.logDebugFormat("Tasker", "FILE", new Object[]{u});
                s.add(FileOperations.findInfo(u));
            }
        } else {
            String u2 = AppUtils.normalizePath(i.getStringExtra("src"));
            if (!TextUtils.isEmpty(u2)) {
                u2 = UriUtils.uriToPath(AppUtils.resolveContentUri(UriUtils.toFileUri(u2)));
                DebugLog.logDebugFormat("Tasker", "FILE", new Object[]{u2});
                s.add(FileOperations.findInfo(u2));
            }
        }
        // An empty or missing "src" is an error, so callers always get at least one file.
        if (s.size() == 0) {
            throw new Exception("No file!");
        }
        return s;
    }

    /**
     * Tasks must be configured in this order: register, flag as background, silent and
     * auto-closing, set the conflict mode, set the destination and only then start.
     */
    private static void runTask(int action, Set<FileInfo> selection, String dst, String mode) {
        CloudService fs = ArchiveResolver.resolve(dst, true);
        int taskId = AppImpl.taskManager.addTask(selection, action, null, false);
        TaskTypes.OperationTask task = AppImpl.taskManager.getTask(taskId);
        task.background = true;
        task.silent = true;
        task.autoClose = true;
        task.origin = 2;
        try {
            // An empty mode keeps the task's default conflict mode.
            if (!TextUtils.isEmpty(mode)) {
                task.conflictMode = TaskTypes.parseMode(mode);
            }
        } catch (Throwable th) {
            DebugLog.logErrorFormat("Tasker", "MODE", PathUtils.getErrorMessage(th));
            // A mode string that fails to parse is logged, and conflict mode 4 is used instead of
            // aborting the task.
            task.conflictMode = 4;
        }
        AppImpl.taskManager.setDestination(task.id, dst, fs, null, null, null, null);
        AppImpl.taskManager.startTask(task, true);
    }

    public static void handleAction(Intent intent, String action) {
        try {
            if ("com.fenbemex.ACTION_SERVER".equalsIgnoreCase(action)) {
                String path = intent.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    path = AppUtils.normalizePath(path);
                }
                // A missing type becomes the text "null" and matches no server, so nothing
                // happens.
                String type = ("" + intent.getStringExtra("type")).trim();
                String on = intent.getStringExtra("on");
                // "true", "1" and "yes" mean on, with case ignored except for "1". Any other value
                // that is present means off.
                boolean isOn = "true".equalsIgnoreCase(on) || "1".equals(on)
                        || "yes".equalsIgnoreCase(on);
                boolean isOff = on != null && !isOn;
                DebugLog.logInfoTag("Tasker", "Type: " + type + "\nPath: " + path + "\nOn: "
                        + on);
                if ("ftp".equalsIgnoreCase(type)) {
                    boolean running = FTPServerService.isServerRunning();
                    // Nothing is done when the server is already in the requested state: on while
                    // running or off while stopped. For example, on="yes" with FTP already running
                    // skips the toggle.
                    if ((!isOn || !running)
                            && (!isOff || running)) {
                        Context context = CommonUtils.appContext;
                        // without an "on" extra the current state is toggled
                        boolean stopServer = on != null ? !isOn : FTPServerService.isServerRunning();
                        NavigationHub.toggleService(context, FTPServerService.class, 0, 132465, stopServer,
                                NetworkAddressProvider.isWifiConnected(), path, 0);
                    }
                    return;
                }
                if ("http".equalsIgnoreCase(type)) {
                    boolean running = HTTPServerService.isRunning();
                    if ((!isOn || !running)
                            && (!isOff || running)) {
                        Context context = CommonUtils.appContext;
                        boolean stopServer = on != null ? !isOn : HTTPServerService.isRunning();
                        NavigationHub.toggleService(context, HTTPServerService.class, 1, 132466, stopServer,
                                NetworkAddressProvider.isWifiConnected(), path, 0);
                    }
                    return;
                }
                if ("tcp".equalsIgnoreCase(type)) {
                    boolean running = TCPServerService.isRunning();
                    if ((!isOn || !running)
                            && (!isOff || running)) {
                        Context context = CommonUtils.appContext;
                        boolean stopServer = on != null ? !isOn : TCPServerService.isRunning();
                        // TCP also counts as connected on SDK 14 and later when a Wi-Fi Direct
                        // interface exists, not only when Wi-Fi is connected.
                        boolean connected = NetworkAddressProvider.isWifiConnected()
                                || AndroidVersion.atLeastSdk14() && WifiDirectHelper.hasP2pInterface();
                        NavigationHub.toggleService(context, TCPServerService.class, 4, 132464, stopServer,
                                connected, path, 0);
                    }
                }
                return;
            }
            if ("com.fenbemex.ACTION_EXEC".equalsIgnoreCase(action)) {
                // Every selected path is passed to NavigationHub.runInBackground in turn, in
                // intent order.
                for (FileInfo info : parseSelection(intent)) {
                    NavigationHub.runInBackground(info.path);
                }
                return;
            }
            if ("com.fenbemex.ACTION_TASK".equalsIgnoreCase(action)) {
                // The task name is trimmed and upper-cased before parsing, so matching ignores
                // case.
                int act = TaskTypes.parseTask(("" + intent.getStringExtra("task"))
                        .trim().toUpperCase());
                String dst = AppUtils.normalizePath(intent.getStringExtra("dst"));
                String mode = ("" + intent.getStringExtra("mode")).trim();
                DebugLog.logInfoTag("Tasker", "SRC: "
                        + parseSelection(intent).iterator().next() + "\nDST: " + dst + "\nMODE: "
                        + mode);
                runTask(act, parseSelection(intent), dst, mode);
                return;
            }
            // Any other action is rejected by throwing an exception, which the catch below logs.
            if (!"com.fenbemex.ACTION_COPY".equalsIgnoreCase(action)) {
                throw new UnsupportedActionException();
            }
            String dst2 = AppUtils.normalizePath(intent.getStringExtra("dst"));
            String mode2 = ("" + intent.getStringExtra("mode")).trim();
            Set selection = parseSelection(intent);
            DebugLog.logInfoTag("Tasker", "SRC: " + selection.iterator().next() + "\nDST: " + dst2
                    + "\nMODE: " + mode2);
            // A copy is a task with action code 1, using the same "dst" and "mode" extras as
            // ACTION_TASK.
            runTask(1, selection, dst2, mode2);
        } catch (Throwable th) {
            // Every failure ends here, including parse errors, an empty selection and unsupported
            // actions; it is logged and not rethrown.
            DebugLog.logErrorTag(
                    "Tasker",
                    PathUtils.describeError(th));
        }
    }

}
