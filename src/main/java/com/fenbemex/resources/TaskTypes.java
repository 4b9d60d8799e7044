package com.fenbemex.resources;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;

import app.charset.Charsets;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.StreamUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.OperationProgressHandler;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.provider.ArchiveContainer;
import com.fenbemex.provider.ArchiveFileSystem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.services.OperationService;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import crypto.AesCrypt;
import crypto.CryptoHelper;
import errors.AuthException2;
import zip.io.ArchiveOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The file operations of the app: copy (1), move (2), delete (3) and rename (4), numbered as
 * ResourceHelper's progress and completed messages number them. A task is added for the chosen
 * items, gets its destination when the user pastes (or at once for delete and rename), and runs on
 * QueueHelper's pool. Progress, name clashes and results go to the UI through itemCallback.
 */
public final class TaskTypes {
    /** Task names as Tasker intents give them; the index is the task type. */
    private static final String[] NAMES = { "", "COPY", "MOVE", "DELETE", "RENAME", "EXTRACT", "ARCHIVE", "ENCRYPT",
            "DECRYPT", "BACKUP", "RESTORE", "CONVERT" };
    /** Answers to a name clash, numbered as FileExistsDialog numbers its options. */
    private static final String[] MODES = { "CANCEL", "RESUME", "OVERWRITE", "SKIP", "KEEP_BOTH", "NEW_NAME" };

    /** The screen's side: progress dialog, clash prompts and the grids to update. */
    public Callbacks itemCallback = new OperationProgressHandler();
    /** Set while OperationService runs; tasks then show a progress notification. */
    public OperationService service;
    final QueueHelper queue = new QueueHelper();
    private Activity attached;

    /**
     * What the browse screen does for the running tasks. OperationProgressHandler is the one
     * implementation; the short names at the end are the forms other callers use.
     */
    public interface Callbacks {
        /** The answer to a prompt: the clash choice and its "remember" box, or a typed name. */
        interface ResultCallback {
            void onResult(Object... results);
        }

        void attach(BrowseActivity activity);

        void cancelOperation();

        void onShowDialog(OperationTask task, boolean show);

        void onProgressUpdate(OperationTask task, long total, long current, float speed, String message);

        void onPathChanged(OperationTask task, String source, String target);

        void onMessage(OperationTask task, String message);

        void onTaskUpdate(OperationTask task);

        void onButtonsChanged();

        void onItemAdded(FileInfo item);

        void onItemRemoved(FileInfo item);

        /** type: the task type; paths: the source paths of a move or delete. */
        void onOperationFinished(int page, boolean isMove, boolean refresh, String header, String message, int type,
                Set<String> paths);

        /** False while another clash question is still open. */
        boolean askOverwrite(FileInfo source, FileInfo target, int type, ResultCallback callback);

        /** Asks for a new name for the item. */
        void deliverResult(FileInfo item, ResultCallback callback);

        FileInfo[] getItems();

        void releaseGrid(PageGridView grid);

        default void onAdded(FileInfo item) {
            onItemAdded(item);
        }

        default void onItem(FileInfo item) {
            onItemAdded(item);
        }

        default void onRemoved(FileInfo item) {
            onItemRemoved(item);
        }

        default void removeItem(FileInfo item) {
            onItemRemoved(item);
        }

        default void update(int page, boolean isMove, boolean refresh, String header, String message, int type,
                Set<String> paths) {
            onOperationFinished(page, isMove, refresh, header, message, type, paths);
        }

        default void onItemPrompt(FileInfo item, ResultCallback callback) {
            deliverResult(item, callback);
        }

        default void apply(PageGridView grid) {
            releaseGrid(grid);
        }
    }

    /** Told when the item in the way of source is known. */
    public interface ConflictCallback {
        void onItemsChosen(FileInfo source, FileInfo existing);
    }

    /** Told when a dialog is done. */
    public interface DoneCallback {
        void onDone();
    }

    /** Where a clashing item is written instead: its path, a free name beside it, or "" to skip it. */
    public static final class ExistsResult {
        public String path;
    }

    public static final class OperationTask implements Runnable {
        public final TaskTypes owner;
        /** The task's number; taskId is the same, as the progress dialog names it. */
        public final int id, taskId;
        /** The kind of operation; mode is the same, as the archive dialogs name it. */
        public final int type, mode;
        final Set<FileInfo> files;
        public Properties properties;
        public String targetPath;
        CloudService targetProvider;
        String password;
        ArchiveDialog.ArchiveSettings settings;
        Activity activity;

        public int parentId, origin;
        public boolean silent, background, autoClose, expanded, resumable = true;
        /** 0 asks on each clash; otherwise the answer to use, as parseMode gives it. */
        public int conflictMode;
        public int localResult, remoteResult;
        public boolean localChecked, remoteChecked;
        public volatile String currentPath, targetName;

        public volatile boolean paused;
        public final AtomicBoolean pauseFlag = new AtomicBoolean();
        volatile boolean started, running, finished, cancelled;

        // Progress and notification state, as QueueHelper reads it
        public Future<?> future;
        public Object notification;
        public int waiting;
        public String title = "", subtitle = "";
        public volatile long total, done, lastDone;
        long startTime, lastUpdate;
        boolean dialogShown, showProgress;
        int failures;
        String lastError, answerName;

        OperationTask(TaskTypes owner, int id, int type, Set<FileInfo> files) {
            this.owner = owner;
            this.id = this.taskId = id;
            this.type = this.mode = type;
            this.files = files;
        }

        public final Set<FileInfo> getFiles() {
            return files;
        }

        public final boolean isCancelled() {
            return cancelled;
        }

        public final boolean isFinished() {
            return finished;
        }

        public final boolean isRunning() {
            return started && !finished;
        }

        public final void cancel() {
            cancelled = true;
            resume();
            synchronized (this) {
                waiting = 0;
                notifyAll();
                // Still queued: it will not begin now.
                if (started && !running) {
                    finished = true;
                }
            }
            if (future != null) {
                future.cancel(true);
            }
        }

        public final void stop() {
            cancel();
        }

        public final void pause() {
            if (!resumable) {
                return;
            }
            paused = true;
            pauseFlag.set(true);
            owner.itemCallback.onTaskUpdate(this);
        }

        public final void resume() {
            paused = false;
            synchronized (pauseFlag) {
                pauseFlag.set(false);
                pauseFlag.notifyAll();
            }
            owner.itemCallback.onTaskUpdate(this);
        }

        /**
         * Lets the task go on after a prompt was answered. Only the first answer counts: the name
         * dialog reports the typed name and then, on its dismissal, the old one.
         */
        public final void refresh() {
            synchronized (this) {
                if (waiting > 0) {
                    answerName = targetName;
                    waiting = 0;
                    notifyAll();
                }
            }
        }

        @Override
        public final void run() {
            owner.runTask(this);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Names and kinds

    public static String nameOf(int type) {
        return type > 0 && type < NAMES.length ? NAMES[type] : "";
    }

    public static int parseTask(String name) {
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown task: " + name);
    }

    public static int parseMode(String name) {
        for (int i = 1; i < MODES.length; i++) {
            if (MODES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown mode: " + name);
    }

    public static boolean isCopyOrMove(int type) {
        return type == 1 || type == 2;
    }

    /** Delete and rename count items; the other operations count bytes. */
    public static boolean usesByteUnits(int type) {
        return type != 3 && type != 4;
    }

    /** Convert, the one operation that transcodes media. */
    static boolean isMediaType(int type) {
        return type == 11;
    }

    public static Set<FileInfo> getFiles(OperationTask task) {
        return task.getFiles();
    }

    public static FileInfo getFirstFile(OperationTask task) {
        return task.files.isEmpty() ? null : task.files.iterator().next();
    }

    // ------------------------------------------------------------------------------------------
    // The list of tasks

    /** Adds a task of the type for the items and returns its id; it runs once it has a destination. */
    public final int addTask(Set items, int type, Properties properties, boolean silent) {
        OperationTask task = new OperationTask(this, queue.threadIds.get(), type,
                new LinkedHashSet<FileInfo>((Set<FileInfo>) items));
        task.properties = properties;
        task.silent = silent;
        queue.addTask(task);
        return task.id;
    }

    final int applySelection(Set items, int type, boolean silent) {
        return addTask(items, type, null, silent);
    }

    public final OperationTask getTask(int id) {
        return queue.findTask(id);
    }

    /** The newest task of the type that is not running, such as the one waiting for its paste. */
    public final OperationTask findTask(int type) {
        synchronized (queue.tasks) {
            for (int i = queue.tasks.size() - 1; i >= 0; i--) {
                OperationTask task = queue.tasks.get(i);
                if (task.type == type && !task.isRunning()) {
                    return task;
                }
            }
        }
        return null;
    }

    public final boolean isBusy() {
        synchronized (queue.tasks) {
            for (OperationTask task : queue.tasks) {
                if (task.isRunning()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void setDestination(int id, String path, CloudService provider, String password,
            ArchiveDialog.ArchiveSettings settings, Activity activity, Properties properties) {
        OperationTask task = getTask(id);
        if (task == null) {
            return;
        }
        task.targetPath = path;
        task.targetProvider = provider;
        task.password = password;
        task.settings = settings;
        task.activity = activity;
        if (properties != null) {
            task.properties = properties;
        }
    }

    /** Starts the newest waiting task of the type on the path. */
    public final void execute(int type, String path, CloudService provider, String password,
            ArchiveDialog.ArchiveSettings settings, Properties properties, Activity activity) {
        OperationTask task = findTask(type);
        if (task == null) {
            DebugLog.logErrorTag("TaskTypes", "No task of type " + type);
            return;
        }
        setDestination(task.id, path, provider, password, settings, activity, properties);
        startTask(task, true);
    }

    public final void runOperation(int type, String path, CloudService provider, String password,
            ArchiveDialog.ArchiveSettings settings, Properties properties, Activity activity) {
        execute(type, path, provider, password, settings, properties, activity);
    }

    /** Queues the task; a finished task runs again (a second paste). */
    public final void startTask(OperationTask task, boolean showProgress) {
        if (task == null || task.isRunning()) {
            return;
        }
        task.cancelled = task.finished = task.dialogShown = task.paused = false;
        task.pauseFlag.set(false);
        task.total = task.done = task.lastDone = 0;
        task.waiting = task.failures = 0;
        task.lastError = null;
        task.showProgress = showProgress && !task.background;
        task.title = ResourceHelper.getProgressMessage(task.type, ResourceHelper.formatItemCount(countItems(task.files)));
        task.started = true;
        final Activity screen = task.activity != null ? task.activity : BrowseActivity.getCurrent();
        // A task started off the UI thread (an automation action) is attached to the screen there.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            attachTo(screen);
        } else {
            AppImpl.uiHandler.post(() -> attachTo(screen));
        }
        if (!task.background) {
            try {
                CommonUtils.appContext.startService(new Intent(CommonUtils.appContext, OperationService.class));
            } catch (Throwable e) {
                DebugLog.logErrorTag("TaskTypes", PathUtils.describeError(e));
            }
        }
        queue.submit(task);
    }

    /**
     * Puts the task on the pool unless it is already there or has ended: a late answer (the rename
     * prompt's dismiss reports the old name after its OK) must not run it again.
     */
    final void queueTask(OperationTask task) {
        if (!task.isFinished() && (task.future == null || task.future.isDone())) {
            queue.submit(task);
        }
    }

    public final void cancelTask(OperationTask task, boolean remove) {
        if (task == null) {
            return;
        }
        task.cancel();
        if (remove) {
            queue.removeTask(task);
        }
    }

    public final void cancel(int id) {
        queue.cancel(id);
    }

    public final void togglePause(OperationService service, int id) {
        if (service != null) {
            this.service = service;
        }
        queue.togglePause(service, id);
    }

    /** Pauses the running tasks of the type, or lets them go on when paused. */
    public final void resumeTask(OperationService service, int type) {
        List<OperationTask> tasks;
        synchronized (queue.tasks) {
            tasks = new ArrayList<OperationTask>(queue.tasks);
        }
        for (OperationTask task : tasks) {
            if (task.type == type && task.isRunning()) {
                togglePause(service, task.id);
            }
        }
    }

    /** Makes a link named name in dir that points at target. */
    public final FileInfo resolveItem(String dir, String target, String name) {
        FileInfo link = RootHelper.getInstance().createSymlink(AppUtils.joinPath(dir, name), target);
        if (link != null) {
            itemCallback.onItemAdded(link);
        }
        return link;
    }

    /** A tap on a running task's notification (QueueHelper's intent) brings back its progress dialog. */
    public final void showTaskDialog(Activity activity, Intent intent) {
        OperationTask task = intent == null || !"action_thread_operation_dialog".equals(intent.getAction()) ? null
                : getTask(intent.getIntExtra("thread_id", -1));
        if (task == null || !task.isRunning()) {
            return;
        }
        attachTo(activity);
        task.dialogShown = true;
        itemCallback.onShowDialog(task, true);
    }

    private void attachTo(Activity activity) {
        if (attached != null && attached != activity && attached.isFinishing()) {
            attached = null;
            itemCallback.attach(null);
        }
        if (activity instanceof BrowseActivity && activity != attached) {
            attached = activity;
            itemCallback.attach((BrowseActivity) activity);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Progress

    final void updateProgress(long progress, OperationTask task, boolean force) {
        task.done += progress;
        long now = System.currentTimeMillis();
        if (!force && now - task.lastUpdate < 100) {
            return;
        }
        task.lastUpdate = now;
        showDialogIfDue(task, now);
        long elapsed = now - task.startTime;
        float speed = elapsed > 0 ? task.done * 1000F / elapsed : 0;
        itemCallback.onProgressUpdate(task, task.total, task.done, speed, task.title);
        if (service != null) {
            QueueHelper.updateProgress(service, task);
            task.lastDone = task.done;
        }
    }

    final void updateTarget(OperationTask task, String source, String target) {
        task.subtitle = PathUtils.getFileName(source);
        itemCallback.onPathChanged(task, source, target);
    }

    /** Silent tasks show the dialog only once they run longer than a second. */
    private void showDialogIfDue(OperationTask task, long now) {
        if (!task.dialogShown && task.showProgress && (!task.silent || now - task.startTime > 1000)) {
            task.dialogShown = true;
            itemCallback.onShowDialog(task, true);
        }
    }

    static void applyPause(AtomicBoolean pauseFlag, boolean directory) throws InterruptedException {
        // A folder is only made or listed; the pause holds at its next file.
        if (directory) {
            return;
        }
        synchronized (pauseFlag) {
            while (pauseFlag.get()) {
                pauseFlag.wait();
            }
        }
    }

    private static void checkCancelled(OperationTask task) throws InterruptedException {
        if (task.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Name clashes

    /**
     * item is about to be written at path. With nothing there, result.path is path and 0 is
     * returned. Otherwise the task's standing answer is used, or the user is asked: result.path
     * then holds where to write (path itself to resume or overwrite, a free name to keep both, a
     * typed name) or "" to skip, and the choice is returned.
     */
    static int resolveExisting(TaskTypes owner, FileInfo item, String path, OperationTask task, ExistsResult result) {
        result.path = path;
        try {
            while (true) {
                FileInfo existing = FileOperations.findInfo(result.path);
                if (existing == null) {
                    return 0;
                }
                int choice = owner.choose(task, item, existing);
                // The item itself is in the way (a copy into its own folder): it is never written over.
                if ((choice == 1 || choice == 2) && existing.path.equals(item.path)) {
                    choice = 4;
                }
                switch (choice) {
                case 1:
                case 2:
                    return choice;
                case 4:
                    result.path = freeName(result.path);
                    return choice;
                case 5:
                    if (TextUtils.isEmpty(task.answerName)) {
                        result.path = "";
                        return 3;
                    }
                    result.path = AppUtils.joinPath(AppUtils.getParentPath(result.path), task.answerName);
                    // The typed name is checked again.
                    break;
                case 0:
                    task.cancel();
                    result.path = "";
                    return 0;
                default:
                    result.path = "";
                    return 3;
                }
            }
        } catch (InterruptedException e) {
            task.cancel();
            result.path = "";
            return 0;
        }
    }

    private int choose(OperationTask task, FileInfo item, FileInfo existing) throws InterruptedException {
        int choice;
        if (task.conflictMode > 0) {
            choice = task.conflictMode;
        } else if (item.remote ? task.remoteChecked : task.localChecked) {
            choice = item.remote ? task.remoteResult : task.localResult;
        } else if (task.background || (attached == null && itemCallback instanceof OperationProgressHandler)) {
            // Nobody to ask (the screen's handler asks on the attached screen): ConflictListener keeps
            // both of a folder or of files of one size; what it leaves unmatched is skipped, as the prompt's default.
            resolveConflict(item, task, 3);
            new ConflictListener(task).onItemsChosen(item, existing);
            choice = item.remote ? task.remoteResult : task.localResult;
        } else {
            // PromptResultListener stores the answer and, for a new name, asks it as well.
            task.answerName = null;
            waitForAnswer(task, () -> itemCallback.askOverwrite(item, existing, task.type,
                    new PromptResultListener(this, item, task)));
            return item.remote ? task.remoteResult : task.localResult;
        }
        if (choice == 5) {
            task.answerName = null;
            waitForAnswer(task, () -> {
                itemCallback.onItemPrompt(item, new NameResultListener(this, task));
                return true;
            });
        }
        return choice;
    }

    /** Asks (again while the clash dialog is busy) and holds the task until refresh or cancel. */
    private void waitForAnswer(OperationTask task, BooleanSupplier ask) throws InterruptedException {
        synchronized (task) {
            task.waiting = 1;
        }
        NotificationHelper.cancelNotification(task.id);
        while (!ask.getAsBoolean()) {
            checkCancelled(task);
            Thread.sleep(300);
        }
        synchronized (task) {
            while (task.waiting > 0 && !task.isCancelled()) {
                task.wait();
            }
        }
        checkCancelled(task);
    }

    /** Answers the open clash question of the task for items like source, as the user would. */
    final boolean resolveConflict(FileInfo source, OperationTask task, int choice) {
        if (source.remote) {
            task.remoteResult = choice;
        } else {
            task.localResult = choice;
        }
        synchronized (task) {
            boolean waiting = task.waiting > 0;
            task.refresh();
            return waiting;
        }
    }

    private static String freeName(String path) {
        for (int i = 1;; i++) {
            String candidate = PathUtils.buildIndexedName(path, i, null);
            if (FileOperations.findInfo(candidate) == null) {
                return candidate;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Running

    final void runTask(OperationTask task) {
        synchronized (task) {
            if (task.cancelled) {
                task.finished = true;
                return;
            }
            task.running = true;
        }
        task.startTime = System.currentTimeMillis();
        Point counts = new Point();
        Set<String> paths = new HashSet<String>();
        String error = null;
        try {
            showDialogIfDue(task, task.startTime);
            if (service != null) {
                QueueHelper.showProgressNotification(service, task);
            }
            switch (task.type) {
            case 1:
            case 2:
                copyOrMove(task, counts, paths);
                break;
            case 3:
                delete(task, counts, paths);
                break;
            case 4:
                rename(task, counts);
                break;
            case 5:
                extract(task, counts);
                break;
            case 6:
                archive(task, counts);
                break;
            case 7:
            case 8:
                crypt(task, counts, paths);
                break;
            default:
                throw AbstractFileSystem.notSupported();
            }
            updateProgress(0, task, true);
            if (task.failures > 0) {
                error = ResourceHelper.getText(R.string.failed) + (task.lastError != null ? ": " + task.lastError : "");
            }
        } catch (Throwable e) {
            DebugLog.logErrorTag("TaskTypes", PathUtils.describeError(e));
            error = e instanceof InterruptedException || task.isCancelled()
                    ? ResourceHelper.getText(R.string.operation_aborted)
                    : PathUtils.getErrorMessage(e);
        } finally {
            task.running = false;
            task.finished = true;
            finish(task, counts, paths, error);
        }
    }

    private void finish(OperationTask task, Point counts, Set<String> paths, String error) {
        String done = ResourceHelper.getCompletedMessage(task.type, ResourceHelper.formatItemCount(counts));
        if (task.dialogShown) {
            itemCallback.onShowDialog(task, false);
        }
        itemCallback.onOperationFinished(-1, task.type == 2, false, error != null ? done : null,
                error != null ? error : done, task.type, paths);
        if (task.notification != null) {
            if (task.autoClose && error == null) {
                NotificationHelper.cancelNotification(task.id);
            } else {
                QueueHelper.showResultNotification(done, error != null ? error : task.title, task, error != null);
            }
        }
        if (service != null && !isBusy()) {
            service.stopSelf();
            service = null;
        }
    }

    private static Point countItems(Set<FileInfo> files) {
        Point counts = new Point();
        for (FileInfo file : files) {
            if (file.remote) {
                counts.y++;
            } else {
                counts.x++;
            }
        }
        return counts;
    }

    private static void count(Point counts, FileInfo item) {
        if (item.remote) {
            counts.y++;
        } else {
            counts.x++;
        }
    }

    private void failed(OperationTask task, FileInfo item, String why) {
        task.failures++;
        task.lastError = item.getName();
        DebugLog.logErrorTag("TaskTypes", why + ": " + item.path);
    }

    /** Sizes the work: bytes of all files below the items, or the count of items. */
    private void measure(OperationTask task) {
        List<FileInfo> all = new ArrayList<FileInfo>();
        for (FileInfo file : task.files) {
            FileOperations.collectMatches(file.provider, file, all, true, null);
        }
        long total = 0;
        for (FileInfo item : all) {
            total += usesByteUnits(task.type) ? (item.remote ? 0 : item.extraSize) : 1;
        }
        task.total = total;
    }

    // Copy and move

    private void copyOrMove(OperationTask task, Point counts, Set<String> paths) throws Exception {
        boolean move = task.type == 2;
        if (task.targetProvider == null) {
            task.targetProvider = ArchiveResolver.resolve(task.targetPath, true);
        }
        measure(task);
        for (FileInfo src : task.files) {
            checkCancelled(task);
            if (src.remote && Storages.isPathInside(task.targetPath, src.path)) {
                failed(task, src, "Into itself");
                continue;
            }
            String dstPath = AppUtils.joinPath(task.targetPath, src.getName());
            if (move && dstPath.equals(src.path)) {
                continue;
            }
            if (copyItem(task, src, dstPath, move) != null) {
                count(counts, src);
                if (move) {
                    paths.add(src.path);
                }
            }
        }
    }

    /** Copies (or moves) src to dstPath, a folder with all it holds; null when skipped or failed. */
    final FileInfo copyItem(OperationTask task, FileInfo src, String dstPath, boolean move) throws Exception {
        checkCancelled(task);
        CloudService dst = task.targetProvider;
        task.currentPath = src.path;
        updateTarget(task, src.path, dstPath);
        ExistsResult result = new ExistsResult();
        int choice = resolveExisting(this, src, dstPath, task, result);
        checkCancelled(task);
        if (TextUtils.isEmpty(result.path)) {
            return null;
        }
        dstPath = result.path;

        // On one provider a move is a rename, unless folders are to be merged.
        if (move && src.provider == dst && !(src.remote && choice == 2)) {
            if (!src.remote) {
                applyPause(task.pauseFlag, false);
            }
            if (choice == 2) {
                deleteExisting(dstPath);
            }
            FileInfo moved = src.provider.renameItem(src, dstPath, new TaskTypes$13(this, task));
            if (moved != null) {
                itemCallback.onItemRemoved(src);
                itemCallback.onItemAdded(moved);
                updateProgress(src.remote ? 0 : src.extraSize, task, false);
                return moved;
            }
        }

        if (src.remote) {
            FileInfo dir = choice == 2 ? FileOperations.findInfo(dstPath) : dst.getItemByPath(dstPath, null);
            if (dir == null) {
                failed(task, src, "No folder");
                return null;
            }
            itemCallback.onItemAdded(dir);
            if (AppImpl.settings.isRootMode() && src.provider == dst) {
                // The shell copies each child with all it holds.
                if (move) {
                    src.provider.findItem(src.path, new TaskTypes$9(this, new File(dstPath)));
                } else {
                    src.provider.findItem(src.path, new TaskTypes$8(this, new File(dstPath)));
                }
            } else {
                Storages.CopyPlan plan = new Storages.CopyPlan(false, src, dstPath, src.provider);
                src.provider.findItem(src.path, new TaskTypes$5(this, src.path, task, plan));
            }
            checkCancelled(task);
            // A folder that still holds skipped items stays.
            if (move && src.delete()) {
                itemCallback.onItemRemoved(src);
            }
            return dir;
        }

        applyPause(task.pauseFlag, false);
        checkCancelled(task);
        // transferItem reads the item through the target's own file system, which reads files of
        // the device; an archive's (or a volume's) entries, and a server's or cloud's items, are
        // read through theirs.
        FileInfo copy = src.provider == dst || !src.provider.isVirtual() && !dst.isVirtual() && PathUtils.isLocalPath(src.path)
                && PathUtils.isLocalPath(dstPath)
                ? dst.transferItem(src, dstPath, choice != 1, new TaskTypes$12(this, src, task, dst), task.properties)
                : dst.uploadFile(src.provider instanceof ArchiveContainer ? ((ArchiveContainer) src.provider).itemSource(src)
                        : StreamChunker.of(offset -> StreamChunker.newChunk(src.openStream(offset), src.extraSize, src.size)),
                        dstPath, new TaskTypes$12(this, src, task, dst), task.properties);
        if (copy == null) {
            failed(task, src, "Not copied");
            return null;
        }
        itemCallback.onItemAdded(copy);
        if (move) {
            if (src.delete()) {
                itemCallback.onItemRemoved(src);
            } else {
                failed(task, src, "Source not deleted");
            }
        }
        return copy;
    }

    /** One child of the folder at path, listed while its folder is copied as the plan says. */
    static void processChild(TaskTypes owner, FileInfo item, String path, OperationTask task, Storages.CopyPlan plan) {
        try {
            String target = plan.targetPath + item.path.substring(path.length());
            owner.copyItem(task, item, target, task.type == 2);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void deleteExisting(String path) {
        FileInfo existing = FileOperations.findInfo(path);
        if (existing != null && existing.deleteRecursively()) {
            itemCallback.onItemRemoved(existing);
        }
    }

    // Extract and archive

    /**
     * Unpacks each archive into the target folder, or into a folder of the archive's name there as
     * extractModeKey says (0, a separate folder): a zip through its own file system, the other
     * formats by copying out of the add-on's container.
     */
    private void extract(OperationTask task, Point counts) throws Exception {
        boolean separate = task.properties == null
                || "0".equals(task.properties.getProperty(SettingKeys.extractModeKey, "0"));
        if (task.targetProvider == null) {
            task.targetProvider = ArchiveResolver.resolve(task.targetPath, true);
        }
        measure(task);
        for (FileInfo src : task.files) {
            checkCancelled(task);
            CloudService archive = ArchiveResolver.resolve(src.path, true);
            if (!TextUtils.isEmpty(task.password)) {
                archive.removeItem(task.password);
            }
            String dir = separate ? AppUtils.joinPath(task.targetPath, AppUtils.stripExtension(src.getName())) : task.targetPath;
            updateTarget(task, src.path, dir);
            FileInfo folder = task.targetProvider.getItemByPath(dir, null);
            if (separate) {
                itemCallback.onItemAdded(folder);
            }
            if (archive instanceof ArchiveFileSystem) {
                // Entry paths start with "/".
                ((ArchiveFileSystem) archive).downloadFile(dir,
                        new TaskTypes$6(this, task, task.total, src, dir, archive, task.targetProvider), false, false, 0);
            } else {
                for (FileInfo entry : archive.listFolder(src.path)) {
                    copyItem(task, entry, AppUtils.joinPath(dir, entry.getName()), false);
                }
            }
            count(counts, src);
        }
    }

    /**
     * Packs the items into the archive the dialog named, in the target folder. Zip is written here;
     * the add-on's formats are not.
     */
    private void archive(OperationTask task, Point counts) throws Exception {
        if (task.settings.format != 0) {
            throw AbstractFileSystem.notSupported();
        }
        ExistsResult result = new ExistsResult();
        String target = AppUtils.joinPath(task.targetPath, task.settings.outputName);
        resolveExisting(this, FileInfo.create(ArchiveResolver.resolve(target, false), target, false), target, task, result);
        if (TextUtils.isEmpty(result.path)) {
            return;
        }
        measure(task);
        updateTarget(task, getFirstFile(task).path, result.path);
        FileOperations.startTransfer(result.path, new ArrayList<FileInfo>(task.files), task.settings, new TaskTypes$13(this, task));
        ArchiveResolver.removeCache(result.path);
        itemCallback.onItemAdded(FileOperations.findInfo(result.path));
        // A split archive's full volumes are name.z01, name.z02, ...
        FileInfo volume;
        for (int i = 1; (volume = FileOperations.findInfo(ArchiveOutputStream.volumePath(result.path, i))) != null; i++) {
            itemCallback.onItemAdded(volume);
        }
        for (FileInfo file : task.files) {
            count(counts, file);
        }
    }

    // Encrypt and decrypt

    /**
     * Writes each file as an AES Crypt file (7) or as the content of one (8) into the target
     * folder, for decrypt into a folder of the output's name there as extractModeKey says (0, a
     * separate folder). Unless the file name is kept, encrypt adds the extension and decrypt takes
     * it off. A wrong key ends the task before anything is written.
     */
    private void crypt(OperationTask task, Point counts, Set<String> paths) throws Exception {
        Properties props = task.properties;
        boolean encrypt = task.type == 7;
        String key = CryptoHelper.decode(props.getProperty("key"), Charsets.UTF8);
        String extension = "." + props.getProperty("extension");
        boolean keepName = Boolean.parseBoolean(props.getProperty("filename"));
        boolean separate = !encrypt && "0".equals(props.getProperty(SettingKeys.extractModeKey));
        CloudService dst = task.targetProvider != null ? task.targetProvider : ArchiveResolver.resolve(task.targetPath, true);
        measure(task);
        for (FileInfo src : task.files) {
            checkCancelled(task);
            if (src.remote) {
                failed(task, src, "Not a file");
                continue;
            }
            String name = src.getName();
            if (!keepName && encrypt) {
                name += extension;
            } else if (!keepName && name.toLowerCase().endsWith(extension)) {
                name = name.substring(0, name.length() - extension.length());
            }
            InputStream in = src.openStream(0);
            InputStream out;
            try {
                out = encrypt ? AesCrypt.encrypt(in, key) : AesCrypt.decrypt(in, key);
            } catch (IOException e) {
                CommonUtils.closeQuietly(in);
                throw e instanceof AuthException2 ? new AuthException2(ResourceHelper.getText(R.string.wrong_key)) : e;
            }
            String dir = separate ? AppUtils.joinPath(task.targetPath, AppUtils.stripExtension(name)) : task.targetPath;
            if (separate) {
                itemCallback.onItemAdded(dst.getItemByPath(dir, null));
            }
            ExistsResult result = new ExistsResult();
            resolveExisting(this, src, AppUtils.joinPath(dir, name), task, result);
            if (TextUtils.isEmpty(result.path)) {
                CommonUtils.closeQuietly(out);
                continue;
            }
            updateTarget(task, src.path, result.path);
            FileInfo copy;
            try {
                copy = dst.uploadFile(StreamChunker.of(offset -> StreamChunker.newChunk(out, src.extraSize, src.size)),
                        result.path, new TaskTypes$12(this, src, task, dst), props);
            } catch (Throwable e) {
                // A content that fails its check leaves no output.
                FileInfo partial = FileOperations.findInfo(result.path);
                if (partial != null) {
                    partial.delete();
                }
                throw e;
            } finally {
                CommonUtils.closeQuietly(out);
            }
            if (copy == null) {
                failed(task, src, "Not written");
                continue;
            }
            itemCallback.onItemAdded(copy);
            count(counts, src);
            if (Boolean.parseBoolean(props.getProperty("delete_source")) && src.delete()) {
                itemCallback.onItemRemoved(src);
                paths.add(src.path);
            }
        }
    }

    // Delete

    private static boolean isLink(FileInfo item) {
        // FileInfo.symlink marks a local (or legacy network) path, not a link: the path itself is checked.
        if (item.hasAlias()) {
            return true;
        }
        try {
            File file = new File(item.path);
            return file.isAbsolute() && file.getParentFile() != null
                    && !file.getCanonicalFile().equals(new File(file.getParentFile().getCanonicalFile(), file.getName()));
        } catch (IOException e) {
            return false;
        }
    }

    private void delete(OperationTask task, Point counts, Set<String> paths) throws Exception {
        Properties props = task.properties;
        int deleteMode = CommonUtils.parseInt(props != null
                ? props.getProperty(SettingKeys.deleteModeKey, SettingKeys.deleteModeValue)
                : SettingKeys.deleteModeValue);
        if (deleteMode == 1) {
            recycle(task, counts, paths);
            return;
        }
        measure(task);
        for (FileInfo item : task.files) {
            checkCancelled(task);
            updateTarget(task, item.path, null);
            // Fast: the folders hold nothing, so each goes at once.
            boolean gone = deleteMode == 3 ? item.delete() : deleteTree(task, item, deleteMode == 2);
            if (gone) {
                count(counts, item);
                paths.add(item.path);
                itemCallback.onItemRemoved(item);
            } else {
                failed(task, item, "Not deleted");
            }
        }
    }

    /** Deletes the children first (a link goes alone); shred overwrites each file before it goes. */
    private boolean deleteTree(OperationTask task, FileInfo item, boolean shred) throws Exception {
        boolean all = true;
        if (item.remote && !isLink(item)) {
            for (FileInfo child : item.provider.listFolder(item.path)) {
                checkCancelled(task);
                all &= deleteTree(task, child, shred);
            }
        }
        applyPause(task.pauseFlag, item.remote);
        checkCancelled(task);
        boolean gone = all && (shred && !item.remote
                ? item.provider.removeEntry(item, 2, new TaskTypes$13(this, task), false)
                : item.delete());
        updateProgress(1, task, false);
        return gone;
    }

    /**
     * Moves the items into a batch folder "<time>.3" in the recycle folder of their storage, one
     * numbered folder each, and writes the batch's data file, which RecycleHelper reads to list and
     * restore them.
     */
    private void recycle(OperationTask task, Point counts, Set<String> paths) throws Exception {
        task.total = task.files.size();
        long time = System.currentTimeMillis();
        Map<String, List<FileInfo>> byRoot = new LinkedHashMap<String, List<FileInfo>>();
        for (FileInfo item : task.files) {
            String root = Storages.getRecycleDir(AppImpl.storages.getStorageForPath(item.path));
            if (root == null) {
                failed(task, item, "No recycle folder");
                continue;
            }
            if (!byRoot.containsKey(root)) {
                byRoot.put(root, new ArrayList<FileInfo>());
            }
            byRoot.get(root).add(item);
        }
        for (Map.Entry<String, List<FileInfo>> entry : byRoot.entrySet()) {
            String batchPath = entry.getKey() + "/" + time + ".3";
            CloudService provider = entry.getValue().get(0).provider;
            provider.getItemByPath(entry.getKey(), null);
            provider.getItemByPath(batchPath, null);
            StringBuilder records = new StringBuilder();
            int slot = 0;
            for (FileInfo item : entry.getValue()) {
                checkCancelled(task);
                applyPause(task.pauseFlag, false);
                updateTarget(task, item.path, batchPath);
                String slotPath = batchPath + "/" + slot;
                FileInfo moved = provider.getItemByPath(slotPath, null) == null ? null
                        : item.provider.renameItem(item, slotPath + "/" + item.getName(), new TaskTypes$13(this, task));
                updateProgress(1, task, false);
                if (moved == null) {
                    failed(task, item, "Not recycled");
                    continue;
                }
                records.append(slot).append('|').append(item.remote ? "1" : "0").append('|').append(item.extraSize)
                        .append('|').append(item.size).append('|').append(item.path).append('\n');
                slot++;
                count(counts, item);
                paths.add(item.path);
                itemCallback.onItemRemoved(item);
            }
            if (slot == 0) {
                FileInfo.create(provider, batchPath, true).deleteRecursively();
                continue;
            }
            StreamUtils.writeBytes(FileInfo.create(provider, batchPath + "/data", false).openOutputStream(false),
                    records.toString().getBytes());
        }
    }

    // Rename

    /** Names each item as RenameHelper builds it from the dialog's properties, numbered as its preview shows. */
    private void rename(OperationTask task, Point counts) throws Exception {
        Properties props = task.properties;
        if (props == null) {
            throw AbstractFileSystem.notSupported();
        }
        boolean batch = "true".equals(props.getProperty(SettingKeys.batchKey, "false"));
        boolean tokens = "true".equals(props.getProperty(SettingKeys.patternKey, "false"));
        int renameMode = Integer.parseInt(props.getProperty(SettingKeys.renameModeKey, SettingKeys.regexValue));
        AtomicInteger index = new AtomicInteger(CommonUtils.parseInt(props.getProperty(SettingKeys.startKey, "1")));
        String format = props.getProperty(SettingKeys.renameFormatKey, null);
        List<String> used = new ArrayList<String>();
        task.total = task.files.size();
        for (FileInfo item : task.files) {
            checkCancelled(task);
            applyPause(task.pauseFlag, false);
            String name = RenameHelper.buildNewName(item, batch, tokens, props, renameMode);
            updateProgress(1, task, false);
            if (name == null) {
                continue;
            }
            // Full-name mode always numbers; the others number a name given twice.
            String newName = renameMode == 1 ? null : name;
            while (newName == null || used.contains(newName)) {
                newName = PathUtils.buildIndexedNameFromPath(name, index.getAndIncrement(), format);
            }
            used.add(newName);
            String target = AppUtils.joinPath(item.getParentPath(), newName);
            if (target.equals(item.path)) {
                continue;
            }
            updateTarget(task, item.path, target);
            // A change of letter case only finds the item itself in the way.
            if (!target.equalsIgnoreCase(item.path)) {
                ExistsResult result = new ExistsResult();
                int choice = resolveExisting(this, item, target, task, result);
                checkCancelled(task);
                if (TextUtils.isEmpty(result.path)) {
                    continue;
                }
                if (choice == 2) {
                    deleteExisting(result.path);
                }
                newName = PathUtils.getFileName(result.path);
            }
            FileInfo renamed = item.provider.createFolder(item, newName);
            if (renamed == null) {
                failed(task, item, "Not renamed");
                continue;
            }
            count(counts, item);
            itemCallback.onItemRemoved(item);
            itemCallback.onItemAdded(renamed);
        }
    }

    // rethrows checked exceptions from methods that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
