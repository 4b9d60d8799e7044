package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.IntentUtils;
import app.util.UriUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the start of a file as a hex dump: one row per 16 bytes with the offset, the bytes in hex
 * and the bytes as text. HexLoadTask reads the file and builds the rows off the UI thread.
 */
public class HexViewerActivity extends FenbemexActivity {
	private static final int BYTES_PER_ROW = 16;

	/**
	 * Ends each dump row. HexLoadTask turns it into a line separator after masking unprintable
	 * characters; a row's text column holds at most 16 characters between '|', so a run of 17
	 * '~' is only ever a row end.
	 */
	final String lineBreakRegex = "~{17}";
	private static final String ROW_END = "~~~~~~~~~~~~~~~~~";

	MiListView listView;
	FileInfo fileInfo;
	private MiCircleView loadingView;
	private TextView emptyView;
	private WorkerThread loadThread;

	final class HexAdapter extends ArrayAdapter<String> {

		HexAdapter(Context context, List<String> rows) {
			super(context, -1, rows);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(getContext());
				row.setTypeface(Typeface.MONOSPACE);
				row.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);
				row.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
				row.setSingleLine(true);
				row.setPadding(SizeUtils.size10, SizeUtils.size5, SizeUtils.size10, SizeUtils.size5);
			}
			row.setText(getItem(position));
			return row;
		}
	}

	/**
	 * "00000010  48 65 6c 6c 6f 0a ...  |Hello.|" rows, each closed by the row end marker. Bytes
	 * are turned into characters one to one (ISO-8859-1); HexLoadTask masks the unprintable ones.
	 */
	final String formatDump(byte[] data) {
		StringBuilder out = new StringBuilder(data.length * 5);
		for (int rowStart = 0; rowStart < data.length; rowStart += BYTES_PER_ROW) {
			int rowEnd = Math.min(data.length, rowStart + BYTES_PER_ROW);
			out.append(String.format(Locale.US, "%08x ", rowStart));
			for (int i = rowStart; i < rowStart + BYTES_PER_ROW; i++) {
				if (i < rowEnd) {
					out.append(String.format(Locale.US, " %02x", data[i] & 0xff));
				} else {
					out.append("   ");
				}
			}
			out.append("  |");
			for (int i = rowStart; i < rowEnd; i++) {
				out.append((char) (data[i] & 0xff));
			}
			out.append('|').append(ROW_END);
		}
		return out.toString();
	}

	final void setLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (loading) {
			loadingView.start();
		} else {
			loadingView.stop();
		}
		emptyView.setVisibility(!loading && listView.getAdapter() != null && listView.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
	}

	final void toggleBar() {
		exitViewer();
	}

	private void exitViewer() {
		if (loadThread != null && !loadThread.isInterrupted()) {
			loadThread.interrupt();
		}
		finish();
	}

	final void showOverflowMenu() {
		if (fileInfo == null) {
			return;
		}
		List<ListItem> items = new ArrayList<>();
		items.add(new ListItem(R.string.details, null, ResourceHelper.getText(R.string.details) + "\u2026"));
		helper.setAdapter(new MenuItemAdapter<>(this, items, R.dimen.popup_item_height, 0), 0);
		helper.setOnItemClickListener((parent, view, position, id) -> {
			helper.popup.dismiss();
			new AlertDialog(this, ResourceHelper.getText(R.string.details), null)
					.addTextRow(R.string.path, ResourceHelper.getText(R.string.path) + ": " + fileInfo.path, false)
					.addTextRow(R.string.size, ResourceHelper.getText(R.string.size) + ": " + fileInfo.length(), false)
					.setCancelVisible(false)
					.show();
		});
		helper.show(findViewById(R.id.overflow));
	}

	/**
	 * Rows are only read: a tap on one changes nothing.
	 */
	static void handleItemClick() {
	}

	private void load(Uri data) {
		if (loadThread != null && !loadThread.isInterrupted()) {
			loadThread.interrupt();
		}
		listView.setAdapter(null);
		if (data == null) {
			setLoading(false);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		String path = UriUtils.toPath(AppUtils.resolveContentUri(data));
		((TextView) findViewById(R.id.title)).setText(path.substring(path.lastIndexOf('/') + 1));
		setLoading(true);
		loadThread = new WorkerThread(new HexLoadTask(this, path));
		loadThread.start();
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.page_font_viewer);

		listView = (MiListView) findViewById(R.id.list);
		listView.setOnItemClickListener(HexItemClickListener.INSTANCE);
		loadingView = (MiCircleView) findViewById(R.id.loading_view);
		emptyView = (TextView) findViewById(R.id.dialog_empty_view);
		emptyView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		emptyView.setText(ResourceHelper.getText(R.string.no_item));

		HexClickListener clickListener = new HexClickListener(this);
		setupToggle(false, clickListener, R.string.exit);
		ImageView overflow = (ImageView) findViewById(R.id.overflow);
		overflow.setTag(ResourceHelper.getText(R.string.menu));
		ViewTinter.tint(overflow, Theme.getMainBarButton());
		overflow.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
		overflow.setScaleType(ImageView.ScaleType.CENTER);
		overflow.setOnClickListener(clickListener);
		overflow.setOnLongClickListener(longClickListener);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(Theme.titleFont);
		title.setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));

		load(IntentUtils.getDataUri(getIntent()));
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load(IntentUtils.getDataUri(intent));
	}

	@Override
	protected void onDestroy() {
		loadingView.stop();
		if (loadThread != null && !loadThread.isInterrupted()) {
			loadThread.interrupt();
		}
		super.onDestroy();
	}
}
