/*
 * Links a compound button to a second checkbox: checking the first also checks the second and
 * disables it, and unchecking clears it and re-enables it. With a null checkbox nothing happens.
 */
package app.tagging;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckBoxLinker implements CompoundButton.OnCheckedChangeListener {
    private final CheckBox checkBox;

    public CheckBoxLinker(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (this.checkBox != null) {
            this.checkBox.setChecked(isChecked);
            this.checkBox.setEnabled(!isChecked);
        }
    }
}
