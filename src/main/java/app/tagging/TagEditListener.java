/*
 * Starts an online tag search from the tag editor. It reads the title, artist and album fields,
 * falling back to the file name when title and artist are both blank. Each term is cleaned with
 * TagHelper.sanitizeTitle, then a ScannerDialog runs TagScanner with those terms plus false and
 * the current time, and passes results to TagHelper$2 with the editor and artwork view.
 */
package app.tagging;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.scanner.TagScanner;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;

import java.util.Set;

public final class TagEditListener implements View.OnClickListener {

	private final FormDialog editor;
	private final MiImageView artworkView;
	private final Set selectedItems;
	private final TagHelper owner;

	public TagEditListener(final TagHelper owner, final Set selectedItems, final FormDialog editor, final MiImageView artworkView) {
		super();
		this.owner = owner;
		this.selectedItems = selectedItems;
		this.editor = editor;
		this.artworkView = artworkView;
	}

	@Override
	public final void onClick(final View v) {
		final TagHelper owner = this.owner;
		final Set selectedItems = this.selectedItems;
		final FormDialog editor = this.editor;
		final MiImageView artworkView = this.artworkView;

		final EditText tiTxt = (EditText) FormDialog.findViewFromGrandparent(v, R.string.meta_title);
		final EditText arTxt = (EditText) FormDialog.findViewFromGrandparent(v, R.string.meta_artist);
		final EditText alTxt = (EditText) FormDialog.findViewFromGrandparent(v, R.string.meta_album);
		// Only the first selected item is used; an empty set makes next() throw
		// NoSuchElementException.
		final FileInfo item = (FileInfo) selectedItems.iterator().next();
		final String ti = (tiTxt.getText() + "").trim();
		final String ar = (arTxt.getText() + "").trim();
		final String al = (alTxt.getText() + "").trim();

		// without title and artist, search by the file name
		final String[] params = new String[3];
		if (TextUtils.isEmpty(ti) && TextUtils.isEmpty(ar)) {
			// Strips a leading track-number prefix: for example, "07 - Intro" becomes "Intro".
			// Names that do not start with digits, a space, a dash and a space stay unchanged.
			// Artist and album stay null here, even if an album was typed.
			params[0] = item.getName().replaceAll("^\\d+\\s\\-\\s(.*)", "$1");
		} else {
			params[0] = ti;
			params[1] = ar;
			params[2] = al;
		}

		params[0] = TagHelper.sanitizeTitle(params[0]);
		params[1] = TagHelper.sanitizeTitle(params[1]);
		params[2] = TagHelper.sanitizeTitle(params[2]);

		final ScannerDialog mySd = new ScannerDialog(editor.activity, ResourceHelper.getText(R.string.search), ResourceHelper.getText(R.string.not_found), new Class[]{TagScanner.class}, false, new TagHelper$2(owner, editor, artworkView), new Object[]{params, Boolean.FALSE,
				System.currentTimeMillis()});
		mySd.show();
	}
}
