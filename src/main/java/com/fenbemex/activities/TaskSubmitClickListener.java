/*
 * Builds a scheduled file task from the form's action type, source paths, destination and conflict
 * mode, and stores it in the activity's task list. It then registers a daily repeating alarm that
 * sends the same values to the app's BroadcastReceiver. When pendingTask is set, that task is
 * replaced: it leaves the list, and its alarm is cancelled if the time changed.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.CommonUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.BroadcastReceiver;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class TaskSubmitClickListener implements View.OnClickListener {
    private final PreferenceActivity activity;
    private final AtomicLong counter;
    private final MiCombo modeCombo;
    private final MiEditText sourceField;
    private final MiEditText destField;
    private final MiCombo overwriteCombo;
    /**
     * pendingTask is the stored task being edited; it is null when the form creates a new task.
     */
    private final PreferenceActivity.AutoTask pendingTask;

    TaskSubmitClickListener(PreferenceActivity activity, AtomicLong counter, MiCombo modeCombo,
                            MiEditText sourceField, MiEditText destField, MiCombo overwriteCombo, PreferenceActivity.AutoTask pendingTask) {
        this.activity = activity;
        this.counter = counter;
        this.modeCombo = modeCombo;
        this.sourceField = sourceField;
        this.destField = destField;
        this.overwriteCombo = overwriteCombo;
        this.pendingTask = pendingTask;
    }

    @Override
    public final void onClick(View view) {
        PreferenceActivity activity = this.activity;
        AtomicLong counter = this.counter;
        MiCombo modeCombo = this.modeCombo;
        MiEditText sourceField = this.sourceField;
        MiEditText destField = this.destField;
        MiCombo overwriteCombo = this.overwriteCombo;
        PreferenceActivity.AutoTask pendingTask = this.pendingTask;
        // The time is read once, so the task, the alarm start and the PendingIntent request code
        // all use the same value.
        long time = counter.get();
        // Mode index 1 maps to TaskTypes.nameOf(2) and index 2 to nameOf(6). Any other index,
        // including 0 and -1, falls to nameOf(1).
        int actionIndex = modeCombo.getSelectedIndex();
        String actionType;
        switch (actionIndex) {
            case 1:
                actionType = TaskTypes.nameOf(2);
                break;
            case 2:
                actionType = TaskTypes.nameOf(6);
                break;
            default:
                actionType = TaskTypes.nameOf(1);
                break;
        }
        // String.valueOf turns a null text into "null" instead of throwing.
        String rawSrc = String.valueOf(sourceField.getText());
        // Sources are split on newlines; the raw text is also kept and passed to the task.
        ArrayList<String> srcList = AppUtils.splitString(rawSrc, '\n', 0, 0);
        String dst = String.valueOf(destField.getText());
        int overwriteIndex = overwriteCombo.getSelectedIndex();
        // Overwrite index 1 gives KEEP_BOTH and index 2 gives SKIP; every other index keeps
        // OVERWRITE.
        String overwrite = "OVERWRITE";
        switch (overwriteIndex) {
            case 1:
                overwrite = "KEEP_BOTH";
                break;
            case 2:
                overwrite = "SKIP";
                break;
        }

        PreferenceActivity.AutoTask task = activity.new AutoTask("com.fenbemex.ACTION_TASK", time, actionType, rawSrc, srcList, dst, overwrite);
        // Removing the new task first drops any stored task that AutoTask.equals treats as equal.
        // Adding it below then keeps a single entry for it.
        activity.getTasks().remove(task);
        if (pendingTask != null) {
            // The edited task is removed as well, so editing replaces it rather than adding a
            // second entry.
            activity.getTasks().remove(pendingTask);
        }
        activity.getTasks().add(task);
        // The task list is saved before the alarm is registered.
        activity.saveTasks();
        Context context = CommonUtils.appContext;
        Intent intent = new Intent(context, BroadcastReceiver.class);
        // Delivery is limited to the app's own package in addition to the explicit receiver class.
        intent.setPackage(AppImpl.getAppPackageName());
        intent.setAction("com.fenbemex.ACTION_TASK");
        intent.putExtra("task", actionType);
        // A single source travels as a String extra and several as a string list extra, both under
        // "src". The receiver has to accept either type.
        if (srcList.size() == 1) {
            intent.putExtra("src", srcList.get(0));
        } else {
            intent.putStringArrayListExtra("src", srcList);
        }
        intent.putExtra("dst", dst);
        intent.putExtra("mode", overwrite);
        // Repeat the task once a day from the chosen time
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An edited task moved to another time drops the alarm kept under its old time.
        if (pendingTask != null && pendingTask.time != time) {
            // The old alarm is matched by rebuilding its PendingIntent with the old time's request
            // code. Intent matching ignores extras, so the new extras do not stop the match. The
            // request code folds the 64-bit time into an int: for time 0x100000002, 0x100000002 ^
            // 0x1 = 0x100000003, which casts to 3.
            alarmManager.cancel(PendingIntent.getBroadcast(context, (int) (pendingTask.time ^ (pendingTask.time >>> 32)), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // 86400000 ms is 24 hours. The request code is taken from the task time, so each task keeps
        // its own PendingIntent and only a task with the same time replaces this alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 86400000L, PendingIntent.getBroadcast(context, (int) (time ^ (time >>> 32)), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
