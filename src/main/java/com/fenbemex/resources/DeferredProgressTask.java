/*
 * Holds the arguments for one IntentHelper.prepareAndLaunch call and makes that call when a
 * ProgressDialogHelper runs it as a ProgressAction. The constructor only stores its ten values.
 * execute forwards them, adds two fixed flags, and passes on the ProgressListener it is given, so
 * the launch reports to whatever progress display the helper supplies.
 */
package com.fenbemex.resources;

import android.app.Activity;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;

import java.util.List;
import java.util.Set;

final class DeferredProgressTask implements ProgressDialogHelper.ProgressAction {
    private final Activity activity;
    private final boolean replace;
    private final Set selection;
    private final FileInfo fileInfo;
    private final boolean copy;
    private final boolean move;
    private final String target;
    private final boolean extract;
    private final List files;
    private final boolean showProgress;

    DeferredProgressTask(Activity activity, boolean flag, Set collection, FileInfo fileInfo, boolean copy, boolean move, String target, boolean extract, List list, boolean showProgress) {
        super();
        this.activity = activity;
        this.replace = flag;
        this.selection = collection;
        this.fileInfo = fileInfo;
        this.copy = copy;
        this.move = move;
        this.target = target;
        this.extract = extract;
        this.files = list;
        this.showProgress = showProgress;
    }

    @Override
    public final void execute(ProgressListener listener) {
        // The literal true and false sit between move and target in the argument list. Every other
        // value comes from the constructor, in the order it was given.
        IntentHelper.prepareAndLaunch(this.activity, this.replace, this.selection, this.fileInfo, this.copy, this.move, true, false, this.target, this.extract, this.files, this.showProgress, listener);
    }
}
