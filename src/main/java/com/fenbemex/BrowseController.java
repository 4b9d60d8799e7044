/*
 * Routes a file operation chosen in the browser by its task type. Some types start at once through
 * the task manager. Types 1 and 5 first probe the file on a worker thread. The archive,
 * encrypt/decrypt and convert types first show a dialog whose listener starts the task later.
 * Before any of this, a path that has a locked-folder record and lies under no unlocked key is
 * refused with a toast.
 */
package com.fenbemex;

import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.WorkerThread;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveContainer;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.NestedRadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class BrowseController {
	
	final BrowseActivity activity;
	final Handler handler;

	BrowseController(BrowseActivity activity,
			Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Starts the task on the current BrowseActivity with dos as its second path; runTaskQuiet
	 * passes null there instead.
	 */
	static void runTask(int taskType, String uno, CloudService b, String dos, Properties extra) {
		AppImpl.taskManager.execute(taskType, uno, b, dos, null, extra, BrowseActivity.getCurrent());
	}

	static void runTaskQuiet(int taskType, String uno, CloudService c, Properties extra) {
		AppImpl.taskManager.execute(taskType, uno, c, null, null, extra, BrowseActivity.getCurrent());
	}

	static void runEncryptedTask(int taskType, String uno, CloudService c, Properties extra) {
		runTaskQuiet(taskType, uno, c, extra);
	}

	final void dispatch(
			int taskType,
			final String path,
			final CloudService provider,
			final Properties extra) {

		// Access is denied only when both conditions hold: no unlocked key covers path and the
		// database has a record for it. A path with no record always passes.
		if (!AppImpl.isRestricted(path) && AppImpl.database.findUri(path) != null) {
			AppUtils.showToast(activity, R.string.access_denied, Toast.LENGTH_SHORT);
			return;
		}

		// A type with no registered task ends here with a failure toast.
		final TaskTypes.OperationTask task = AppImpl.taskManager.findTask(taskType);

		if (task == null) {
			DebugLog.logErrorTag("ExecuteUtil", "Task not exists!");
			AppUtils.showToast(activity, R.string.failed, Toast.LENGTH_SHORT);
			return;
		}

		// Task types not listed in the cases below are found but do nothing.
		switch (task.type) {
			case 1:
			case 5: {
				// TaskStarter calls exists and getAuthToken on a provider on this worker thread,
				// then posts its result back to the UI thread.
				new WorkerThread(new TaskStarter(this, task, activity, path, provider)).start();
				break;
			}

			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 12: {
				// execute finds the task again by its type.
				runTaskQuiet(task.type, path, provider, extra);
				break;
			}

			case 6: {
				final Set<FileInfo> files = TaskTypes.getFiles(task);
				final FileInfo infoUno = files.iterator().next();
				// The archive is named after the folder when several files are picked and after
				// the single file otherwise. files must hold at least one item, since next() is
				// called on it. The dialog flag is true only for a single local file.
				final String base_name = files.size() > 1 ? NavigationHub.getDisplayName(path) : AppUtils.getItemName(infoUno);
				ArchiveDialog d = new ArchiveDialog(activity,
						base_name,
						infoUno.extension,
						files.size() == 1 && !infoUno.remote,
						Storages.isLocalOrNetwork(path));
				d.callback = new DialogResultListener(this, task, path, provider);
				d.cancelListener = DisableViewClickListener.INSTANCE;
				d.show();
				break;
			}

			case 7:
			case 8: {
				// The hint states 6 to 32 characters; this filter sets only the upper limit of 32.
				final InputFilter[] filters = {
						new InputFilter.LengthFilter(32) 
					};


				final FormDialog dialog = new AlertDialog(activity, ResourceHelper.getText(task.type == 7 ? R.string.encrypt : R.string.decrypt), null);
				dialog.addTextRow(R.string.decrypt, "AESCrypt", false);

				// Only decrypt asks where the output goes; for encrypt creationMode is null, and
				// the OK listener receives it that way.
				final NestedRadioGroup creationMode = task.type == 8 ? dialog.addRadioGroup("DECRYPT", null, true,
						new int[] {
								R.string.separate_folder,
								R.string.current_folder 
							}) : null;

				dialog.addTextInputWithWrap(R.string.enter_key, ResourceHelper.getText(R.string.enter_key) + " (" + ResourceHelper.getString2(R.string.chars_count, new Object[] {"6~32"}) + ")", true,
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null, filters, null, -1, -1, true, true, null);

				// Encrypt adds a second field for repeating the key; decrypt has just one.
				if (task.type == 7) {
					dialog.addTextInputWithWrap(R.string.reenter, ResourceHelper.getText(R.string.reenter), true,
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null, filters, null, -1, -1, false, true, null);
				}

				dialog.addCheckBoxWithListener(R.string.filename, EmptyCheckedChangeListener.INSTANCE);
				dialog.addCheckBoxWithListener(R.string.delete_source, EmptyCheckedChangeListenerAlt.INSTANCE);

				dialog.okListener = new EncryptOptionsClickListener(this, task, creationMode, dialog, path, provider);

				final FormDialog shown = dialog.setCancelVisible(true);
				// The dialog stays open on OK, so the listener can check the input and close the
				// dialog itself.
				shown.dismissOnOk = false;
				shown.show();
				break;
			}

			case 11: {
				final FileInfo infoUno = TaskTypes.getFirstFile(task);

				final ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(R.string.convert), null);
				final MiEditText passView = dialog.addEditText(R.string.enter_pass, ResourceHelper.getText(R.string.enter_pass), true);
				final MiEditText passKeyView = dialog.addEditText(R.string.enter_key_pass, ResourceHelper.getText(R.string.enter_key_pass), false);
				String extensions;

				dialog.addView(dialog.createKeyValueText(45, ResourceHelper.getText(R.string.to) + ":", false,
						-1, SizeUtils.size3));
				final String from = infoUno.extension.toLowerCase();
				// Picks the target formats by source type. A CBR can only become CBZ and needs no
				// passwords. A keystore can become the other keystore types and asks for both
				// passwords. Any other archive can become zip, 7z, tar or wim, minus its own type,
				// with only the password field.
				switch (from.toUpperCase()) {
					case "CBR":
						extensions = "cbz";
						passView.setVisibility(View.GONE);
						passKeyView.setVisibility(View.GONE);
						break;

					case "JKS":
					case "BKS":
					case "PKCS12":
					case "UBER":
						// The source type, with a leading comma, is cut out of the keystore list;
						// e.g. jks removes ",jks".
						extensions = MimeTypes.getKeystoreExtensions().replace(("," + from).toLowerCase(), "");
						break;

					default:
						StringBuilder builder = new StringBuilder(",zip,7z,tar,wim,");
						// The archive's own type is taken out of the list, e.g. zip removes ",zip".
						extensions = builder.toString().replace("," + ArchiveContainer.resolveType(from) + ",", ",");
						passKeyView.setVisibility(View.GONE);
						break;
				}
				final List<ListItem> items = new ArrayList<>();
				final String[] extList = AppUtils.splitString(extensions, ',');
				for (String ext : extList) {
					items.add(new ListItem(ext.toUpperCase()));
				}
				
				// OK and Cancel are hidden below, so picking a row is the only way forward;
				// BrowseController$2 reads the password fields at that moment.
				dialog.setList(items, new BrowseController$2(this, items, passView, passKeyView, from, dialog, task, path, provider), false);

				final FormDialog shown = dialog.setOkVisible(false).setCancelVisible(false);
				shown.dismissOnOk = false;
				shown.show();
				break;
			}
		}
	}

}
