package arsc.model.table;

import net.dongliu.apk.parser.struct.resource.ResourcePackage;
import net.dongliu.apk.parser.struct.resource.Type;
import net.dongliu.apk.parser.struct.resource.TypeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a package of the app's resource table reader, over apk-parser's ResourcePackage:
 * its types by id and each type's configurations.
 */
public final class ResPackage {
	private final ResourcePackage pack;
	public final Map<Short, TypeSpec> typeIds;

	ResPackage(ResourcePackage pack) {
		this.pack = pack;
		this.typeIds = pack.getTypeSpecMap();
	}

	public ResType getType(short id) {
		final TypeSpec spec = pack.getTypeSpec(id);
		return spec != null ? new ResType(spec.getName()) : null;
	}

	public List<ResConfig> getConfigs(short id) {
		final List<ResConfig> configs = new ArrayList<ResConfig>();
		final List<Type> types = pack.getTypes(id);
		if (types != null) {
			for (Type type : types) {
				configs.add(new ResConfig(type));
			}
		}
		return configs;
	}
}
