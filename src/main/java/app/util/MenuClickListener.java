/*
 * Click listener that holds an activity, a map of extras, a FileInfo, a password array and a name,
 * and on each click forwards them with the clicked view to FileOpener.openAction. The password
 * array is kept by reference, not copied.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import com.fenbemex.fileinfo.FileInfo;

import java.util.Map;

final class MenuClickListener implements View.OnClickListener {
  private final char[] password;
  private final FileInfo item;
  private final String name;
  private final Map extras;
  private final Activity activity;

  MenuClickListener(Activity activity, Map extras, FileInfo item, char[] password, String name) {
    this.activity = activity;
    this.extras = extras;
    this.item = item;
    this.password = password;
    this.name = name;
  }

  @Override
  public final void onClick(View view) {
    FileOpener.openAction(activity, extras, item, password, name, view);
  }
}
