package arsc.model.table;

import net.dongliu.apk.parser.struct.resource.ResourcePackage;
import net.dongliu.apk.parser.struct.resource.ResourceTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the resource table of the app's reader, over apk-parser's ResourceTable: its
 * packages by id, and the entries of a resource id.
 */
public final class ResTable {
	public final ResourceTable table;
	public final Map<Short, ResPackage> packages = new LinkedHashMap<Short, ResPackage>();

	public ResTable(ResourceTable table) {
		this.table = table;
		// apk-parser keeps its packages by id; ids run from 1 (the system's) up to 0xff.
		for (short id = 0; id <= 0xff; id++) {
			final ResourcePackage pack = table.getPackage(id);
			if (pack != null) {
				packages.put(id, new ResPackage(pack));
			}
		}
	}

	/** Every entry, in any configuration, of the given resource id. */
	public List<Match> findEntries(long resId) {
		final List<Match> matches = new ArrayList<Match>();
		for (ResourceTable.Resource r : table.getResourcesById(resId)) {
			final ResEntry entry = ResEntry.of(r.getResourceEntry());
			if (entry != null) {
				entry.table = this;
				matches.add(new Match(new ResType(r.getTypeSpec().getName()), entry));
			}
		}
		return matches;
	}

	/** One entry of a resource id, with the type it is of. */
	public static final class Match {
		public final ResType type;
		public final ResEntry entry;

		Match(ResType type, ResEntry entry) {
			this.type = type;
			this.entry = entry;
		}
	}
}
