/*
 * Click listener that, on each click, calls FileOpener.open with the activity and with a view,
 * FileInfo, password array, name and extras map captured at construction.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import com.fenbemex.fileinfo.FileInfo;

import java.util.Map;

final class SelectionClickListener implements View.OnClickListener {
  private final char[] password;
  private final View view;
  private final FileInfo item;
  private final String name;
  private final Map extras;
  private final Activity activity;

  SelectionClickListener(View view, FileInfo fileInfo, char[] password, String path, Map stringMap, Activity activity) {
    this.view = view;
    this.item = fileInfo;
    this.password = password;
    this.name = path;
    this.extras = stringMap;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Passes the view given at construction, not the one that was clicked.
    FileOpener.open(this.view, item, password, name, extras, activity);
  }
}
