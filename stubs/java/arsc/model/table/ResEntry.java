package arsc.model.table;

import arsc.model.ResValue;

import net.dongliu.apk.parser.struct.resource.ResourceEntry;
import net.dongliu.apk.parser.struct.resource.ResourceMapEntry;
import net.dongliu.apk.parser.struct.resource.ResourceTableMap;

/**
 * Stand-in for a resource entry of the app's resource table reader, over apk-parser's
 * ResourceEntry: its key and value, and the table its references are resolved in.
 */
public class ResEntry {
	public final String key;
	public final ResValue value;
	public ResTable table;

	ResEntry(ResourceEntry entry) {
		this.key = entry.getKey();
		this.value = ResValue.of(entry.getValue());
	}

	/** A map entry (array, style, attribute...) becomes a ResArray of its items. */
	static ResEntry of(ResourceEntry entry) {
		if (entry == null) {
			return null;
		}
		return entry instanceof ResourceMapEntry ? new ResArray((ResourceMapEntry) entry) : new ResEntry(entry);
	}

	static ResItem[] itemsOf(ResourceMapEntry entry) {
		final ResourceTableMap[] maps = entry.getResourceTableMaps();
		final ResItem[] items = new ResItem[maps != null ? maps.length : 0];
		for (int i = 0; i < items.length; i++) {
			items[i] = new ResItem(ResValue.of(maps[i].getResValue()), maps[i].getNameRef());
		}
		return items;
	}
}
