/*
 * Runs after a directory load fails and turns the error into UI. It first puts the grid back into
 * an idle state, using the loader's view, counts and activity. It then picks a response by error
 * type: a key prompt for encrypted files, a certificate-trust prompt, a reload or toast for denied
 * access, a pattern-or-password unlock, an encrypted-volume key prompt, or login handling. The
 * types are tested in order, so if an error matches several, the first one wins. Every error is
 * logged, and a toast appears only when a branch leaves message text.
 */
package com.fenbemex;

import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.BrowseActivity$7;
import com.fenbemex.activities.BrowseActivity$8;
import com.fenbemex.activities.ClearSelectionClickListener;
import com.fenbemex.activities.ConfirmInputClickListener;
import com.fenbemex.activities.DisableAndOpenClickListener;
import com.fenbemex.activities.DisableAndOpenFolderClickListener;
import com.fenbemex.activities.LoginClickListener;
import com.fenbemex.activities.ThreadedInputClickListener;
import com.fenbemex.activities.ValidatingInputClickListener;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.EncFsExplorer;
import com.fenbemex.provider.HttpOptionsProvider;
import com.fenbemex.provider.SmbFileSystem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.widgets.PatternLockView;

import errors.AccessDeniedException;
import errors.AuthException2;
import errors.NotMountedException;
import errors.FileException;
import errors.LockedException;
import javax.net.ssl.SSLException;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

/**
 * Error handler task
 */
final class TaskErrorHandler implements Runnable {
    /**
     * The loader whose failure is handled; it supplies the worker thread, view, activity, path and
     * counts read below.
     */
    private final DirectoryLoader task;
    private final Throwable error;

    TaskErrorHandler(DirectoryLoader task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        // An interrupted worker leaves everything untouched: no grid reset, no dialog and no log.
        if (task.worker.isInterrupted()) {
            return;
        }

        // This reset runs for every error, before any dialog: the selection is cleared, the view
        // is updated with the loader's counts, the refresh indicator stops and the empty message
        // follows the item count.
        task.view.getIAdapter().selection.clear();
        task.activity.navigation.updateView(task.view, task.counts, true);
        task.activity.updateGrid(task.view, false);
        task.view.setRefreshing2(false);
        task.view.setShowEmptyMessage(task.view.getCount() == 0);

        FormDialog dialog;
        // Set only by the SMB/HTTP wrong-login case and by the fallback branch; it decides whether
        // the toast at the end appears.
        String errorMsg = null;

        if (error instanceof FileException) {
            // Error - open encrypted file
            BrowseActivity activity = task.activity;
            PageGridView targetView = task.view;
            String filePath = task.path;
            
            dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.encrypted), null)
                    .addLengthLimitedInput(R.string.enter_key, 129, 200, true);
            
            dialog.okListener = new ConfirmInputClickListener(activity, targetView, filePath, dialog);
            // Cancel goes to the activity's static handler. Touching outside does not dismiss the
            // prompt.
            dialog.cancelListener = BrowseActivity::onUnlockCancelled;
            dialog.setCanceledOnTouchOutside(false);
            dialog = dialog.setOkTextRes(R.string.ok).setCancelTextRes(R.string.cancel);
            // With dismissOnOk false, pressing OK does not close the dialog by itself.
            dialog.dismissOnOk = false;
            dialog.show();
        } else if (error instanceof SSLException) {
            // Error - trust certificate
            BrowseActivity activity = task.activity;
            String targetPath = task.path;
            // The profile is looked up by the storage root of the failed path. Without a profile,
            // no trust prompt is offered, only a failure toast.
            UriRecord serverProfile = AppImpl.serverProfiles.getProfile(Storages.toRootUri(targetPath), 14);
            
            if (serverProfile != null) {
                dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.error), ResourceHelper.getText(R.string.ssl_not_trusted))
                        .addCheckBoxWithListener(R.string.remember, (CompoundButton.OnCheckedChangeListener) null);
                // OK hands the path, the profile and the listener's value to trustCertificate; the
                // checkbox has no change listener of its own.
                dialog.okListener = value -> BrowseActivity.trustCertificate(targetPath, serverProfile, value);
                dialog.show();
            } else {
                AppUtils.showToast(activity, R.string.failed);
            }
        } else if (error instanceof AccessDeniedException) {
            // Error - access denied / retry
            BrowseActivity activity = task.activity;
            PageGridView targetView = task.view;
            boolean retryable = ((AccessDeniedException)error).retryable;
            
            // A retryable denial quietly reloads the grid when navigation exists. Otherwise a
            // short toast reports it.
            if (activity.navigation != null && retryable) {
                activity.navigation.reloadView(targetView);
            } else {
                AppUtils.showToast(activity, R.string.access_denied, Toast.LENGTH_SHORT);
            }
        } else if (error instanceof LockedException) {
            // Error - unlock with password
            BrowseActivity activity = task.activity;
            PageGridView targetView = task.view;
            // For this error, the path to unlock comes from the exception message, not from the
            // loader.
            String targetPath = error.getMessage();
            // An empty main password means none is set yet, so the input asks for a new key and
            // the title reads enter_key instead of unlock.
            boolean isNewPassword = TextUtils.isEmpty(AppImpl.settings.getMainPassword());
            
            PatternLockView lockView = new PatternLockView(activity);
            int inputResId = isNewPassword ? R.string.enter_new_key : R.string.enter_key;
            
            dialog = new AlertDialog(activity, ResourceHelper.getText(isNewPassword ? R.string.enter_key : R.string.unlock), null);
            dialog.setCanceledOnTouchOutside(false);
            FormDialog buttons = dialog.setOkTextRes(R.string.ok).setCancelTextRes(R.string.cancel);
            buttons.dismissOnOk = false;
            
            final FormDialog formDialog = buttons.addViewWithMargin(lockView, -1, SizeUtils.size10 * 20, 0)
                    .addLengthLimitedInput(inputResId, 129, 100, false);
            
            // The input was created with inputResId as its id, so findViewById locates it by that
            // same resource id.
            final EditText passwordInput = (EditText)formDialog.findViewById(inputResId);
            
            lockView.setOnPatternListener(new BrowseActivity$7(
                    activity, passwordInput, isNewPassword, lockView, targetView, targetPath, formDialog));
            
            // OK validates the typed input. Close and cancel each take their own route with the
            // grid and path, through the two Disable listeners.
            formDialog.okListener = new ValidatingInputClickListener(activity, inputResId, targetView, targetPath, formDialog);
            formDialog.closeListener = new DisableAndOpenClickListener(activity, targetView, targetPath);
            formDialog.cancelListener = new DisableAndOpenFolderClickListener(activity, targetView, targetPath);
            formDialog.show();
        } else if (error instanceof NotMountedException) {
            // Error - open encrypted explorer
            BrowseActivity activity = task.activity;
            PageGridView targetView = task.view;
            // The error carries the explorer to unlock. The cast means any explorer type other
            // than EncFsExplorer throws ClassCastException here.
            EncFsExplorer explorer = (EncFsExplorer)((NotMountedException)error).explorer;
            
            AlertDialog alertDialog = new AlertDialog(activity, ResourceHelper.getText(R.string.encrypted), ResourceHelper.getText(R.string.encfs));
            alertDialog.addLengthLimitedInput(R.string.enter_key, 129, 200, true);
            // The key goes to ThreadedInputClickListener with the explorer and grid. Cancel calls
            // unlockEncrypted with the listener's value.
            alertDialog.okListener = new ThreadedInputClickListener(activity, explorer, targetView, alertDialog);
            alertDialog.cancelListener = value -> BrowseActivity.unlockEncrypted(targetView, value);
            alertDialog.dismissOnOk = false;
            alertDialog.show();
        } else if (error instanceof AuthException2) {
            // Error - access denied / login required
            boolean loginRequired = ((AuthException2)error).loginRequired;
            
            // When login is required, an informational prompt is shown, and its OK only clears the
            // grid's selection.
            if (loginRequired) {
                BrowseActivity activity = task.activity;
                PageGridView targetView = task.view;
                
                dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.login),
                        ResourceHelper.getText(R.string.login_prompt));
                dialog.okListener = new ClearSelectionClickListener(activity, targetView);
                dialog = dialog.setOkTextRes(R.string.ok);
                dialog.show();
            } else {
                BrowseActivity activity = task.activity;
                String targetPath = task.path;
                UriRecord serverProfile = AppImpl.serverProfiles.getProfile(Storages.toRootUri(targetPath), 14);
                CloudService explorer = ArchiveResolver.resolve(targetPath, true);
                
                // SMB and HTTP-options storages reopen their server profile item instead of
                // showing a login form; refused at that item itself, the login is wrong.
                if (explorer instanceof SmbFileSystem || explorer instanceof HttpOptionsProvider) {
                    if (serverProfile == null || targetPath.equals(serverProfile.uri.toString() + serverProfile.getRemotePath())) {
                        errorMsg = ResourceHelper.getText(R.string.wrong_user_pass);
                    } else {
                        activity.navigation.openItem(NavigationHub.createItem(serverProfile, null, false, true, true,
                                ResourceHelper.getText(R.string.free)));
                    }
                } else if (explorer.getSettings() != null) {
                    // Ask for login with an optional lock
                    AlertDialog formDialog = new AlertDialog(activity, ResourceHelper.getText(R.string.login), null);
                    PatternLockView lockView = new PatternLockView(activity);
                    // The pattern view sits above an optional text lock field. The field is found
                    // by the R.string.lock id used to create it, and BrowseActivity$8 connects the
                    // pattern to it.
                    formDialog.addViewWithMargin(lockView, -1, SizeUtils.size10 * 20, 0)
                            .addTextInputWithWrap(R.string.lock, ResourceHelper.getText(R.string.lock) + " (" + 
                                    ResourceHelper.getText(R.string.optional) + ")", true,
                                    129, null,
                                    new InputFilter[]{new InputFilter.LengthFilter(200)}, null, -1, -1, false, true, null);
                    
                    final EditText passwordInput = (EditText)formDialog.findViewById(R.string.lock);
                    lockView.setOnPatternListener(new BrowseActivity$8(activity, passwordInput));
                    formDialog.okListener = new LoginClickListener(activity, passwordInput, explorer, serverProfile);
                    // The OK button reads next. LoginClickListener gets the lock field, the
                    // explorer and the profile, which may be null.
                    dialog = formDialog.setOkTextRes(R.string.next);
                    dialog.show();
                } else {
                    // Explorers without settings get only a toast.
                    AppUtils.showToast(activity, R.string.login_prompt);
                }
            }
        } else {
            // Any other error type becomes message text from DirectoryLoader and is shown as a
            // toast below.
            errorMsg = DirectoryLoader.errorMessage(error);
        }

        // Logged for every handled error, including those answered with a dialog.
        DebugLog.logErrorTag("BROWSE_TASK", PathUtils.describeError(error));
        // The toast appears only for branches that set errorMsg, and an empty text is skipped.
        if (!TextUtils.isEmpty(errorMsg)) {
            AppUtils.showToast(task.activity, errorMsg, 0, true);
        }
    }
}
