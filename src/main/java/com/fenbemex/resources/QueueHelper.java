/*
 * Tracks background operation tasks, runs them on a fixed-size thread pool that is built on first
 * use, and keeps their Android progress notifications in step. Tasks live in a synchronized list
 * and are looked up by id. submit() hands a task to the pool and records its Future in a shared
 * set, and beforeExecute() empties that set as workers pick tasks up, so the set holds only work
 * still waiting. cancel() and togglePause() find a task by id and drive both the task and its
 * notification buttons. The static notification methods work either on a Notification.Builder
 * through NotificationHelper lines and actions, or on a plain Notification's custom content view,
 * and post each notification under the task id.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;
import app.util.NotificationHelper.NotificationAction;
import app.util.NotificationHelper.NotificationLine;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.TaskTypes.OperationTask;
import com.fenbemex.services.OperationService;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class QueueHelper {
    /**
     * Source for the values handed out through threadIds; it starts at 0, so the first value is 1.
     */
    final AtomicInteger idCounter;
    public final List<OperationTask> tasks;
    /**
     * Futures that were submitted but not yet started by a worker; every access locks the set
     * itself, including compound steps such as submit-then-add.
     */
    final Set<Future<?>> futures;
    final ThreadLocal<Integer> threadIds;
    /**
     * Null until the first submit, and replaced by submit whenever it has shut down.
     */
    private ThreadPoolExecutor executor;
    /**
     * Read only when a TaskExecutor is built, so a change applies to the next pool, not the
     * running one.
     */
    int poolSize;

    QueueHelper() {
        this.idCounter = new AtomicInteger(0);
        this.threadIds = new ThreadIdCounter();
        this.tasks = Collections.synchronizedList(new ArrayList<OperationTask>());
        this.futures = Collections.synchronizedSet(new HashSet<Future<?>>());
        this.poolSize = 2;
    }

    /**
     * The future is dropped from the set before the task is told to cancel, so isQueued is already
     * false by then; an unknown id does nothing.
     */
    public final synchronized void cancel(final int i) {
        final OperationTask operationTask = this.findTask(i);
        if (operationTask != null) {
            synchronized (this.futures) {
                this.futures.remove(operationTask.future);
            }
            operationTask.cancel();
        }
    }

    /**
     * shutdownNow interrupts running workers and drops queued work; a later submit then finds the
     * pool shut down and builds a fresh one.
     */
    final void shutdown() {
        try {
            if (this.executor != null) {
                this.executor.shutdownNow();
            }
        } catch (Exception ex) {
            DebugLog.logErrorTag("QueueHelper", "Shutdown error!");
        }
    }

    // Every get() hands out the next value of the shared counter.
    final class ThreadIdCounter extends ThreadLocal {
        @Override
        public final Object get() {
            return idCounter.incrementAndGet();
        }
    }

    /**
     * Core and maximum size are both poolSize and the queue is unbounded, so tasks beyond poolSize
     * wait in FIFO order instead of starting new threads.
     */
    final class TaskExecutor extends ThreadPoolExecutor {
        @Override
        protected final void afterExecute(final Runnable runnable, final Throwable t) {
            super.afterExecute(runnable, t);
        }

        @Override
        protected final void beforeExecute(final Thread thread, final Runnable runnable) {
            super.beforeExecute(thread, runnable);
            if (runnable instanceof Future<?>) {
                synchronized (QueueHelper.this.futures) {
                    QueueHelper.this.futures.remove(runnable);
                }
            } else {
                DebugLog.logErrorTag("QueueHelper", "Runnable is not instance of Future");
            }
        }

        TaskExecutor() {
            super(poolSize, poolSize, 1L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }

    final void submit(final OperationTask operationTask) {
        // A pool that is shutting down cannot take new work, so submit waits up to 10 seconds for
        // it. On interrupt the pool is forgotten so a new one is built below, and after a timeout
        // it is still shut down and is replaced as well.
        if (this.executor != null && this.executor.isTerminating()) {
            DebugLog.logDebugTag("QueueHelper", "Thread pool is terminating, why?!!");
            try {
                executor.awaitTermination(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                this.executor = null;
            }
        }
        if (this.executor == null || this.executor.isShutdown() || this.executor.isTerminated()) {
            // Entries left from the old pool will never be started by the new one, so they are
            // cleared to keep isQueued from reporting them.
            synchronized (this.futures) {
                this.futures.clear();
            }
            this.executor = new TaskExecutor();
        }
        // submit and add run under the same lock that beforeExecute takes. A worker that picks the
        // task up at once therefore blocks until the future is recorded and assigned. Without
        // that, its remove could run first and leave a started task marked as queued.
        synchronized (this.futures) {
            operationTask.future = this.executor.submit(operationTask);
            this.futures.add(operationTask.future);
        }
    }

    /**
     * The notification is redrawn for the state the task is about to enter, then the task flips. A
     * paused task gets the pause button (built with paused false) and is resumed, and a running
     * one gets the resume button and is paused. Finished tasks and unknown ids are ignored, and
     * without a service or notification only the task state changes.
     */
    final synchronized void togglePause(final OperationService service, final int i) {
        final OperationTask operationTask = this.findTask(i);
        if (operationTask != null && !operationTask.isFinished()) {
            if (service != null && operationTask.notification != null) {
                if (NotificationHelper.isNotificationBuilder(operationTask.notification)) {
                    NotificationHelper.setActions(operationTask.notification, pauseResumeAction(service, operationTask.id, !operationTask.paused), stopAction(service, operationTask.id));
                } else if (operationTask.paused) {
                    ((Notification) operationTask.notification).contentView.setImageViewBitmap(R.id.notification_pause_resume, Theme.loadBitmap(R.drawable.ntf_pause));
                } else {
                    ((Notification) operationTask.notification).contentView.setImageViewBitmap(R.id.notification_pause_resume, Theme.loadBitmap(R.drawable.ntf_resume));
                }
                NotificationHelper.updateNotification(operationTask.id, operationTask.notification);
            }
            if (operationTask.paused) {
                operationTask.resume();
            } else {
                operationTask.pause();
            }
        }
    }

    /**
     * True only between submit and a worker starting the task, unless cancel or a pool rebuild
     * removes it first.
     */
    public final boolean isQueued(final Future<?> future) {
        synchronized (this.futures) {
            return this.futures.contains(future);
        }
    }

    /**
     * Counts waiting plus running tasks, e.g. 3 queued and 2 active give 5; both counts are
     * snapshots that can change while read, and the result is 0 before the first submit.
     */
    final synchronized int getLoad() {
        int n = 0;
        if (this.executor != null) {
            n = this.executor.getQueue().size() + this.executor.getActiveCount();
        }
        return n;
    }

    /**
     * Returns tasks of the given type whose waiting count is zero or below; the result is a copy, safe to
     * use after the lock is released.
     */
    final List<OperationTask> getPendingTasks(final int type) {
        final ArrayList<OperationTask> list = new ArrayList<OperationTask>();
        synchronized (this.tasks) {
            for (final OperationTask operationTask : this.tasks) {
                if (operationTask.type == type && operationTask.waiting <= 0) {
                    list.add(operationTask);
                }
            }
        }
        return list;
    }

    final boolean removeTask(final OperationTask operationTask) {
        synchronized (this.tasks) {
            return this.tasks.remove(operationTask);
        }
    }

    /**
     * Iterates while holding the list lock; callers cancel and togglePause also hold this
     * object's lock. Returns null when no id matches.
     */
    final OperationTask findTask(final int id) {
        OperationTask operationTask = null;
        synchronized (this.tasks) {
            for (final OperationTask operationTask2 : this.tasks) {
                if (operationTask2.id == id) {
                    operationTask = operationTask2;
                    break;
                }
            }
        }
        return operationTask;
    }

    final void addTask(final OperationTask operationTask) {
        synchronized (this.tasks) {
            this.tasks.add(operationTask);
        }
    }

    /**
     * paused selects the button that is shown: true gives the resume icon and label, false gives
     * the pause ones.
     */
    private static NotificationAction pauseResumeAction(final OperationService operationService, final int taskId, final boolean paused) {
        final Intent intent = new Intent(operationService, OperationService.class);
        intent.setAction("action_thread_pause_resume");
        intent.putExtra("thread_id", taskId);
        // Request code is the task id, so each task gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras.
        return new NotificationAction(paused ? R.drawable.ntf_resume : R.drawable.ntf_pause, ResourceHelper.getText(paused ? R.string.resume : R.string.pause), PendingIntent.getService(operationService, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * This uses the same task id as request code as the pause/resume intent, and the two stay
     * distinct PendingIntents because their intent actions differ.
     */
    private static NotificationAction stopAction(final OperationService operationService, final int taskId) {
        final Intent intent = new Intent(operationService, OperationService.class);
        intent.setAction("action_thread_stop");
        intent.putExtra("thread_id", taskId);
        return new NotificationAction(R.drawable.ntf_cancel, ResourceHelper.getText(R.string.abort), PendingIntent.getService(operationService, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Any earlier notification for this id is cancelled and a new one is built. Tapping its body
     * opens BrowseActivity with the task's operation-dialog action, through a one-shot
     * PendingIntent keyed by the task id.
     */
    static void showProgressNotification(final OperationService operationService, final OperationTask operationTask) {
        if (operationTask.isFinished()) {
            return;
        }
        NotificationHelper.cancelNotification(operationTask.id);
        final String title = operationTask.title;
        final Intent intent = new Intent(operationService, BrowseActivity.class);
        intent.setAction("action_thread_operation_dialog");
        intent.putExtra("thread_id", operationTask.id);
        operationTask.notification = NotificationHelper.buildNotification(operationService, R.drawable.notification_task, title, title, null, null, false, true, false, PendingIntent.getActivity(operationService, operationTask.id, intent, PendingIntent.FLAG_ONE_SHOT), R.layout.notification_progress);
        // Builder notifications get a text line and action buttons. On SDK 11 and later, the
        // custom view's own pause/resume and stop images are wired to the service. Below that, the
        // pause button is hidden and the stop slot only shows the task icon, with no click intent.
        if (NotificationHelper.isNotificationBuilder(operationTask.notification)) {
            updateActions(operationService, operationTask);
        } else if (AndroidVersion.atLeastSdk11()) {
            final Intent intent2 = new Intent(operationService, OperationService.class);
            intent2.setAction("action_thread_pause_resume");
            intent2.putExtra("thread_id", operationTask.id);
            ((Notification) operationTask.notification).contentView.setViewVisibility(R.id.notification_pause_resume, View.VISIBLE);
            ((Notification) operationTask.notification).contentView.setImageViewBitmap(R.id.notification_pause_resume, Theme.loadBitmap(operationTask.paused ? R.drawable.ntf_resume : R.drawable.ntf_pause));
            ((Notification) operationTask.notification).contentView.setOnClickPendingIntent(R.id.notification_pause_resume, PendingIntent.getService(operationService, operationTask.id, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
            final Intent intent3 = new Intent(operationService, OperationService.class);
            intent3.setAction("action_thread_stop");
            intent3.putExtra("thread_id", operationTask.id);
            ((Notification) operationTask.notification).contentView.setImageViewBitmap(R.id.notification_stop, Theme.loadBitmap(R.drawable.ntf_stop));
            ((Notification) operationTask.notification).contentView.setOnClickPendingIntent(R.id.notification_stop, PendingIntent.getService(operationService, operationTask.id, intent3, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            ((Notification) operationTask.notification).contentView.setViewVisibility(R.id.notification_pause_resume, View.GONE);
            ((Notification) operationTask.notification).contentView.setImageViewBitmap(R.id.notification_stop, Theme.loadBitmap(R.drawable.notification_task));
        }
        // Draws the current percentage; nothing is shown here unless done has moved past lastDone
        // by at least one whole percent.
        updateProgress(operationService, operationTask);
    }

    /**
     * Does nothing for a task that never got a progress notification. Otherwise the progress one
     * is replaced under the same id by a done or failed one, e.g. text "Copied" on task 7 reads
     * "#7:  Copied". Tapping it opens BrowseActivity.
     */
    static void showResultNotification(final String title, final String text, final OperationTask operationTask, final boolean failed) {
        if (operationTask.notification == null) {
            return;
        }
        NotificationHelper.cancelNotification(operationTask.id);
        NotificationHelper.updateNotification(operationTask.id, NotificationHelper.buildNotification(CommonUtils.appContext, failed ? R.drawable.notification_task_failed : R.drawable.notification_task_done, "", title, "#" + operationTask.id + ":  " + text, null, true, false, failed, PendingIntent.getActivity(CommonUtils.appContext, 0, new Intent(CommonUtils.appContext, BrowseActivity.class), PendingIntent.FLAG_ONE_SHOT)));
    }

    @TargetApi(16)
    static void updateProgress(final OperationService operationService, final OperationTask operationTask) {
        if (operationTask == null || operationTask.isFinished()) {
            return;
        }
        if (operationTask.notification == null) {
            return;
        }
        // A non-positive total leaves no percentage to compute and would divide by zero.
        if (operationTask.total <= 0L) {
            return;
        }
        // done is multiplied as a long before dividing, so large counts don't overflow before the
        // cast. Example: done 450 of total 1000 gives 45; if lastDone was 440, its 44 is lower, so
        // the notification is redrawn.
        final int n = (int) (operationTask.done * 100L / operationTask.total);
        // Only refresh when the percentage has moved past the last reported one.
        if ((int) (operationTask.lastDone * 100L / operationTask.total) >= n) {
            return;
        }
        if (NotificationHelper.isNotificationBuilder(operationTask.notification)) {
            updateActions(operationService, operationTask);
            ((Notification.Builder) operationTask.notification).setProgress(100, n, false);
        } else if (((Notification) operationTask.notification).contentView != null) {
            // The pause/resume image is visible only for resumable tasks, and the percent label
            // shows at least 1%.
            if (operationTask.resumable) {
                ((Notification) operationTask.notification).contentView.setViewVisibility(R.id.notification_pause_resume, View.VISIBLE);
            } else {
                ((Notification) operationTask.notification).contentView.setViewVisibility(R.id.notification_pause_resume, View.GONE);
            }
            ((Notification) operationTask.notification).contentView.setProgressBar(R.id.notification_progress, 100, n, false);
            ((Notification) operationTask.notification).contentView.setTextViewText(R.id.notification_percent, Math.max(1, n) + "%");
        } else {
            DebugLog.logDebugTag("QueueHelper", "contentView is null, why?!!");
        }
        // Reposting under the task id makes the shown notification pick up the changed progress
        // and views.
        NotificationHelper.updateNotification(operationTask.id, operationTask.notification);
    }

    /**
     * Sets the task's one text line, e.g. "#4" with "45%  subtitle", or "..." while total is 0. It
     * then rebuilds the buttons only when their count is off: a non-resumable task needs just stop
     * (1 button), and a resumable one needs pause/resume plus stop (2).
     */
    private static void updateActions(final OperationService operationService, final OperationTask operationTask) {
        String progressText;
        if (operationTask.total == 0L) {
            progressText = "...";
        } else {
            progressText = (int) (operationTask.done * 100L / operationTask.total) + "%  " + operationTask.subtitle;
        }
        boolean stopOnly = false;
        if (TaskTypes.isMediaType(operationTask.type)) {
            NotificationHelper.setLines(operationTask.notification, new NotificationLine("#" + operationTask.id, progressText));
        } else {
            NotificationHelper.setLines(operationTask.notification, new NotificationLine("#" + operationTask.id, progressText));
        }
        final List lines = NotificationHelper.getActions(operationTask.notification);
        int size;
        if (lines == null) {
            size = 0;
        } else {
            size = lines.size();
        }
        // A resumable task that already holds two buttons is left alone, so the pause/resume face
        // it shows is the one togglePause set, not a fresh read of the paused flag.
        if (!operationTask.resumable && size != 1) {
            stopOnly = true;
        }
        if (stopOnly) {
            NotificationHelper.setActions(operationTask.notification, stopAction(operationService, operationTask.id));
        } else if (operationTask.resumable && size != 2) {
            NotificationHelper.setActions(operationTask.notification, pauseResumeAction(operationService, operationTask.id, operationTask.paused), stopAction(operationService, operationTask.id));
        }
    }
}
