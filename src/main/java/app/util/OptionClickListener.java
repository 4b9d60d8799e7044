/*
 * Click listener that, on each click, calls FileOpener.open with the context and FormDialog given
 * at construction; the clicked view is not used.
 */
package app.util;

import android.content.Context;
import android.view.View;

import com.fenbemex.dialog.FormDialog;

final class OptionClickListener implements View.OnClickListener {
  private final Context context;
  private final FormDialog option;

  OptionClickListener(Context context, FormDialog option) {
    this.context = context;
    this.option = option;
  }

  @Override
  public final void onClick(View view) {
    FileOpener.open(context, option);
  }
}
