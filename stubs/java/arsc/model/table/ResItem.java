package arsc.model.table;

import arsc.model.ResValue;

/**
 * Stand-in for one item of a map entry of the app's resource table reader: its value, and the id
 * of the resource that names it (an attribute's enum or flag name).
 */
public final class ResItem {
	public final ResValue value;
	public final long name;

	ResItem(ResValue value, long name) {
		this.value = value;
		this.name = name;
	}
}
