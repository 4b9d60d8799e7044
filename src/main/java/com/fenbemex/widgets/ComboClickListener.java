/*
 * Opens the combo's dropdown, anchored at the combo, when the attached view is clicked.
 */
package com.fenbemex.widgets;

import android.view.View;

final class ComboClickListener implements View.OnClickListener {

 private final MiCombo combo;

 ComboClickListener(MiCombo combofield) {
  combo=combofield;
 }

 @Override
 public void onClick(View view) {
  combo.dropdown.showAt(combo);
 }
}
