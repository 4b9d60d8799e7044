/*
 * Progress action that captures the arguments of one FileOpener.open call at construction and
 * makes that call when execute runs. The ProgressListener handed to execute is not passed on, so
 * the open call reports nothing through it.
 */
package app.util;

import android.app.Activity;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.List;

final class BackgroundTask implements ProgressDialogHelper.ProgressAction {
  private final Activity activity;
  private final FileOpener.Callback callback;
  /**
   * Both char arrays are stored by reference, not copied, so later changes the caller makes to
   * them are seen by the open call.
   */
  private final char[] secretA;
  private final int kind;
  private final int flags;
  private final char[] secretB;
  private final int mode;
  private final FileInfo item;
  private final String label;
  private final String title;
  private final List files;
  private final String path;
  private final String tag;
  private final FormDialog option;
  
  BackgroundTask(String title, int mode, String path, String label, int kind, List files, FileInfo item, char[] secretA, char[] secretB, String extraP, Activity activity, FileOpener.Callback callback, FormDialog option) {
    this.title = title;
    this.mode = mode;
    this.path = path;
    this.label = label;
    this.kind = kind;
    this.files = files;
    this.flags= 3;
    this.item = item;
    this.secretA = secretA;
    this.secretB = secretB;
    // extraP is kept as tag and passed to open right after secretB.
    this.tag = extraP;
    this.activity = activity;
    this.callback = callback;
    this.option = option;
  }

  @Override
  public final void execute(ProgressListener progressListener) {
    FileOpener.open(title,mode,path,label,kind,files,item,secretA,secretB,tag,activity,callback,option);
  }
}
