package arsc.model.table;

import net.dongliu.apk.parser.struct.resource.ResourceMapEntry;

/**
 * Stand-in for a map entry (array, style, attribute) of the app's resource table reader: the
 * values of its items.
 */
public final class ResArray extends ResEntry {
	public final ResItem[] items;

	ResArray(ResourceMapEntry entry) {
		super(entry);
		this.items = itemsOf(entry);
	}
}
