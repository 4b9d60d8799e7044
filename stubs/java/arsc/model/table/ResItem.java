package arsc.model.table;

import arsc.model.ResValue;

/**
 * Stand-in for one item of a map entry of the app's resource table reader.
 */
public final class ResItem {
	public final ResValue value;

	ResItem(ResValue value) {
		this.value = value;
	}
}
