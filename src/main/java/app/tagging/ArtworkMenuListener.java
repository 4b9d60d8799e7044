package app.tagging;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;

import java.util.Arrays;

/**
 * Opens a browser for a jpeg, jpg or png file to use as cover art, with Remove and, if artwork is
 * present, Export buttons.
 */
public final class ArtworkMenuListener implements View.OnClickListener {

	private final Activity activity;
	private final FileInfo item;
	private final TagHelper owner;

	public ArtworkMenuListener(final TagHelper owner, final Activity a, final FileInfo item) {
		this.owner = owner;
		this.activity = a;
		this.item = item;
	}

	@Override
	public final void onClick(final View v) {
		final TagHelper owner = this.owner;
		final Activity a = this.activity;
		final FileInfo item = this.item;
		final BrowseDialog d = new BrowseDialog(a, ResourceHelper.getText(R.string.path), Storages.getExternalStoragePath(), false, false, Arrays.asList("jpeg", "jpg", "png"));
		d.selectionListener = new TagHelper$1(owner, v, d);
		d.addRow(0);
		d.addButton(R.string.remove, new ClearCoverListener(owner, d, v));
		// Export is offered only when the tag already holds artwork.
		if (owner.tagInfo.cover != null) {
			d.addButton(R.string.export, new ArtworkDownloadListener(owner, d, item));
		}
		// The row container is cleared after the extra row and buttons are added, before the
		// dialog is shown.
		d.rowContainer = null;
		d.setOkVisible(false).showForced();
	}
}
