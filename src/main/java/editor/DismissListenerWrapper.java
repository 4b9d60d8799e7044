/*
 * Adapts a CompletionTextView.DismissListener to the PopupWindow.OnDismissListener type that
 * setOnDismissListener hands to the popup; wrap creates one instance per call.
 */
package editor;

import android.widget.PopupWindow;

final class DismissListenerWrapper implements PopupWindow.OnDismissListener {
  private final CompletionTextView.DismissListener listener;

 private DismissListenerWrapper(CompletionTextView.DismissListener listener){
this.listener = listener;
}

  static PopupWindow.OnDismissListener wrap(final CompletionTextView.DismissListener listener) {
    return new DismissListenerWrapper(listener);
  }

  @Override
  public void onDismiss() {
  }
}
