package arsc.model.table;

/**
 * Stand-in for a resource type ("string", "color", ...) of the app's resource table reader.
 */
public final class ResType {
	public final String name;

	ResType(String name) {
		this.name = name;
	}
}
