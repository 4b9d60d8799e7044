package com.fenbemex.activities;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;
import com.lordalor.transfer.TaskBase;
import com.lordalor.transfer.TransferTask;

/**
 * Writes what a link-sharing task reports into the activity's log: the key, each finished file,
 * errors and the result; the result also enables the buttons again.
 */
final class LordaLorActivity$2 implements TaskBase.Listener {
  private final LordaLorActivity activity;

  LordaLorActivity$2(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onEvent(TaskBase task, int event, int status, Object data) {
    final String line;
    if (event == 10 && status == 2571) { // PREPARING_UPDATED_KEY
      line = ResourceHelper.getText(R.string.key) + ": " + data;
    } else if (event == 100 && status == 25605) { // TRANSFERRING_END_FILE
      TransferTask.FileEntry file = (TransferTask.FileEntry) data;
      line = file.name + " (" + SizeUtils.formatSize(file.getTransferred()) + ")";
    } else if (event == 2) {
      line = task.getStatusMessage(status);
    } else if (event == 1) {
      line = ResourceHelper.getText(status == 257 ? R.string.done : status == 258 ? R.string.canceled : R.string.operation_failed);
    } else {
      return;
    }
    final boolean finished = event == 1;
    activity.runOnUiThread(() -> {
      activity.appendLog(line);
      if (finished) {
        activity.onTaskFinished();
      }
    });
  }
}
