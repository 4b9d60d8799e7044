/*
 * Click listener that captures an activity, a selected set, a key, a FormDialog, a name, an
 * ArgsPredicate and four boolean flags, and on each click passes them with the clicked view to
 * FileOpener.openAction. It keeps no mutable state, so one instance can serve repeated clicks with
 * the same arguments.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.FormDialog;

import java.util.Set;

final class ActionClickListener implements View.OnClickListener {
  private final Activity activity;
  private final Set selected;
  private final String tag;
  private final FormDialog option;
  private final String name;
  private final SettingKeys.ArgsPredicate action;
  private final boolean flagG;
  private final boolean flagH;
  private final boolean flagI;
  private final boolean flagJ;
  
  ActionClickListener(Activity activity, Set selected, String key, FormDialog option, String name, SettingKeys.ArgsPredicate action, boolean flagG, boolean flagH, boolean flagI, boolean flagJ) {
    this.activity = activity;
    this.selected = selected;
    this.tag = key;
    this.option = option;
    this.name = name;
    this.action = action;
    this.flagG = flagG;
    this.flagH = flagH;
    this.flagI = flagI;
    this.flagJ = flagJ;
  }

  @Override
  public final void onClick(View view) {
    FileOpener.openAction(activity, selected, tag, option, name, action, flagG, flagH, this.flagI, this.flagJ, view);
  }
}
