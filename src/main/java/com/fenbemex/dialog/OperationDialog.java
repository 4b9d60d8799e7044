/*
 * Shows the progress of a file operation through public views and fields that calling code updates
 * directly, such as speed, time, source and target, along with timestamps, names and a pending
 * count. The dialog switches between two modes: a progress box with an OK button, or a spinner.
 * show always opens it in spinner mode with cleared texts, and dismiss stops the spinner. Its
 * visibility is recorded in an activity-wide flag, which show also checks.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiPlayPauseView;
import com.fenbemex.widgets.MiProgressBar;

public final class OperationDialog extends FormDialog {

	public TextView descriptionView;
	public TextView currentFileView;
	public MiProgressBar progressBar;
	public TextView progressTextView;
	public TextView speedView;
	public TextView timeView;
	public TextView fromView;
	public TextView toView;
	public MiPlayPauseView pauseButton;
	public MiCircleView loadingView;
	public LinearLayout progressBox;
	public long lastUpdate;
	public int operationType;
	public String sourceName;
	public String targetName;
	public int pendingCount = 0;
	private boolean paused = false;


	@Override
	public boolean isShowBlocked() {
		// Returns the activity-wide flag that onVisibilityChanged writes, so both methods share
		// one source of truth.
		return activity.operationDialogVisible;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		activity.operationDialogVisible = visible;
	}

	/**
	 * Must run before any other method, since each of them dereferences the views bound here; the
	 * constructor calls it first.
	 */
	public void buildLayout() {

		setContentView(R.layout.dialog_operation);

		setTitleRes(R.string.file_operation);

		progressBox = (LinearLayout) findViewById(R.id.operation_progress_box);

		int color = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");

		descriptionView = (TextView) findViewById(R.id.operation_descr);
		currentFileView = (TextView) findViewById(R.id.operation_current);
		progressBar = (MiProgressBar) findViewById(R.id.operation_progress_bar);
		progressBar.setDrawables(Theme.getDrawable(R.drawable.progress_track, true), Theme.getDrawable(R.drawable.progress_front, false));

		progressTextView = (TextView) findViewById(R.id.operation_progress);
		progressTextView.setTextColor(color);

		speedView = (TextView) findViewById(R.id.operation_speed);
		speedView.setTextColor(color);

		timeView = (TextView) findViewById(R.id.operation_time);
		timeView.setTextColor(color);

		fromView = (TextView) findViewById(R.id.operation_from);
		fromView.setTextColor(color);

		toView = (TextView) findViewById(R.id.operation_to);
		toView.setTextColor(color);

		pauseButton = (MiPlayPauseView) findViewById(R.id.operation_pause);
		loadingView = (MiCircleView) findViewById(R.id.loading_progress);

		setTextResource(R.id.operation_from_text, R.string.from);
		setTextResource(R.id.operation_to_text, R.string.to);

		setOkText(ResourceHelper.getText(R.string.background));
		setCancelTextRes(R.string.abort);

	}

	/**
	 * Passing true shows the progress box and OK button and hides and stops the spinner; passing
	 * false hides them and shows and starts the spinner.
	 */
	public void showLoading(boolean show) {
		progressBox.setVisibility(show ? View.VISIBLE : View.GONE);
		setOkVisible(show);
		loadingView.setVisibility(show ? View.GONE : View.VISIBLE);
		if (show) {
			loadingView.stop();
		} else {
			loadingView.start();
		}
	}

	public OperationDialog(Context c) {
		super(c, false);
		buildLayout();
	}

	@Override
	public void dismiss() {
		// Stops the spinner that show started before the dialog is closed.
		loadingView.stop();
		super.dismiss();
	}

	public void setPaused(boolean pause) {
		// pauseButton is updated only on an actual change, so repeated calls with the same value
		// do nothing.
		if (paused != pause) {
			paused = pause;
			pauseButton.setState(pause, true);
		}
	}

	@Override
	public void show() {
		// Skips showing while the flag reports the dialog already visible, unless forceShow
		// overrides it.
		if (activity.operationDialogVisible && !forceShow) {
			return;
		}
		// Callers must call showLoading(true) to reveal the progress box once real progress is
		// known.
		showLoading(false);
		loadingView.setText("");
		speedView.setText("");
		timeView.setText("");
		super.show();
	}

}
