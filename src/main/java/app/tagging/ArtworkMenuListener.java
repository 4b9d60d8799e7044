/*
 * Opens an image picker for a tag's artwork: a file browser rooted at external storage that
 * accepts jpeg, jpg and png files. It has a remove button always and an export button only when
 * the tag already has a cover.
 */
package app.tagging;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;

import java.util.Arrays;

public final class ArtworkMenuListener implements View.OnClickListener {

	private final Activity activity;
	private final FileInfo item;
	private final TagHelper owner;

	public ArtworkMenuListener(final TagHelper owner, final Activity activity, final FileInfo item) {
		this.owner = owner;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onClick(final View v) {
		final TagHelper owner = this.owner;
		final FileInfo item = this.item;
		final BrowseDialog dialog = new BrowseDialog(activity, ResourceHelper.getText(R.string.path), Storages.getExternalStoragePath(), false, false, Arrays.asList("jpeg", "jpg", "png"));
		// A picked file is handled by TagHelper$1, which receives the owner, the clicked view and
		// the dialog.
		dialog.selectionListener = new TagHelper$1(owner, v, dialog);
		dialog.addRow(0);
		dialog.addButton(R.string.remove, new ClearCoverListener(owner, dialog, v));
		if (owner.tagInfo.cover != null) {
			dialog.addButton(R.string.export, new ArtworkDownloadListener(owner, dialog, item));
		}
		// The row container is cleared after the buttons are added to row 0, and OK is hidden,
		// leaving file selection and the added buttons as the only actions.
		dialog.rowContainer = null;
		dialog.setOkVisible(false).showForced();
	}
}
