/*
 * Builds and shows the dialog used when an entry already exists at the destination, filling in
 * both the found and the incoming entry. It then hides the overwrite, resume, keep-both and
 * new-name buttons according to sharing support, remote flags, names, paths and sizes. The dialog
 * is kept as host.operation. The choice reaches the callback through OverwriteChoiceListener, and
 * dismissal clears host.items.
 */
package com.fenbemex;

import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.dialog.FileExistsDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.SmbFileSystem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;

final class OverwriteDialogTask implements Runnable {
    private final OperationProgressHandler host;
    private final int mode;
    private final FileInfo source;
    private final FileInfo target;
    private final TaskTypes.Callbacks.ResultCallback callback;

    OverwriteDialogTask(OperationProgressHandler host, int mode, FileInfo source, FileInfo target, TaskTypes.Callbacks.ResultCallback callback) {
        this.host = host;
        this.mode = mode;
        this.source = source;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        int mode = this.mode;
        FileInfo source = this.source;
        FileInfo target = this.target;
        TaskTypes.Callbacks.ResultCallback callback = this.callback;
        
            host.operation = new FileExistsDialog(host.activity);
            // mode becomes the preselected option. Mode 2 with identical paths later hides the
            // keep-both and new-name buttons.
            host.operation.selectedOption = mode;
            
            FileExistsDialog dialog = host.operation;
            String overwriteDir = NavigationHub.getPathTitle(source.getParentPath(), false);
            String foundDir = NavigationHub.getPathTitle(target.getParentPath(), false);

            dialog.setTextById(R.id.name_found, target.getName());
            dialog.setTextById(R.id.path_found, foundDir);

            if (target.remote) {
                // Remote entries show no date or size line.
                dialog.findViewById(R.id.info_found).setVisibility(View.GONE);
            } else {
                // Local entries show size through formatDateTimeFull and extraSize through
                // formatSize, on two lines.
                dialog.setTextById(R.id.info_found, ResourceHelper.formatDateTimeFull(target.size) + "\n" + SizeUtils.formatSize(target.extraSize))
                        .setTextColor(Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"));
            }

            AppImpl.iconProvider.getThumbnail((ImageView) dialog.findViewById(R.id.icon_found), target);

            dialog.setTextById(R.id.path_overwrite, AppUtils.joinPath(overwriteDir, source.getName()));

            if (source.remote) {
                dialog.findViewById(R.id.info_overwrite).setVisibility(View.GONE);
            } else {
                dialog.setTextById(R.id.info_overwrite, ResourceHelper.formatDateTimeFull(source.size) + "\n" + SizeUtils.formatSize(source.extraSize))
                        .setTextColor(Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"));
            }

            boolean sameNamePath = target.path.equals(source.path);
            boolean sameNameOnly = target.getName().equals(source.getName());
            boolean targetSharesFiles = target.provider.supportsSharing();
            boolean sourceSharesFiles = source.provider.supportsSharing();

            DebugLog.logDebugTag(">>>>", sourceSharesFiles + " > " + source.path);

            // Overwrite and resume are hidden when both paths are equal. They are also hidden when
            // the source provider does not share and exactly one side is remote.
            if (((!sourceSharesFiles && target.remote != source.remote) || sameNamePath)) {
                dialog.overwriteButton.setVisibility(View.GONE);
                if (dialog.resumeButton.getVisibility() != View.GONE) {
                    dialog.resumeButton.setVisibility(View.GONE);
                }
            }

            // Resume stays visible only if all of these hold: the names match, neither side is
            // remote, the target provider does not share, the target's extraSize is smaller than
            // the source's, and the target is not an SMB share using useSmb2. For example, local
            // same-name files with 100 against 300 keep it, while 300 against 300 hides it.
            if (!sameNameOnly && dialog.resumeButton.getVisibility() != View.GONE) {
                dialog.resumeButton.setVisibility(View.GONE);
            }

            if ((targetSharesFiles || target.remote || source.remote || target.extraSize >= source.extraSize) && dialog.resumeButton.getVisibility() != View.GONE) {
                dialog.resumeButton.setVisibility(View.GONE);
            }

            if (target.provider instanceof SmbFileSystem && ((SmbFileSystem) target.provider).useSmb2 && dialog.resumeButton.getVisibility() != View.GONE) {
                dialog.resumeButton.setVisibility(View.GONE);
            }

            if (targetSharesFiles || (sameNamePath && dialog.selectedOption == 2)) {
                dialog.keepBothButton.setVisibility(View.GONE);
                dialog.newNameButton.setVisibility(View.GONE);
            }

            // The title reads folder_exists for a remote target and file_exists otherwise.
            dialog.setTextResource(R.id.dialog_title, target.remote ? R.string.folder_exists : R.string.file_exists);

            // Remote non-sharing targets say merge, others say replace.
            if (dialog.overwriteButton.getVisibility() == View.VISIBLE) {
                // The description is formatted with an empty name argument and ends in a colon.
                dialog.setTextById(R.id.overwrite_descr, (new StringBuilder()).append(target.remote && !targetSharesFiles ? ResourceHelper.getString2(R.string.merge_x_with, new Object[]{""}) : ResourceHelper.getString2(R.string.replace_x_with, new Object[]{""})).append(":").toString());
            }

            if (dialog.resumeButton.getVisibility() == View.VISIBLE) {
                dialog.setTextResource(R.id.resume_text, R.string.resume);
                dialog.setTextResource(R.id.resume_desc_text, R.string.resume_desc);
            }

            // Both listeners are attached before show, so they are in place from the dialog's
            // first appearance.
            host.operation.listener = new OverwriteChoiceListener(host, callback);
            
            host.operation.setOnDismissListener(new DialogClearDismissListener(host));
            host.operation.show();
        }
}
