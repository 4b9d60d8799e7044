package arsc.model;

import arsc.model.table.ResTable;

import net.dongliu.apk.parser.struct.ResourceValue;

import java.util.Locale;

/**
 * Stand-in for a resource value of the app's resource table reader, over apk-parser's
 * ResourceValue.
 */
public class ResValue {
	protected final ResourceValue value;

	protected ResValue(ResourceValue value) {
		this.value = value;
	}

	/** The value of apk-parser's value; null for none. */
	public static ResValue of(ResourceValue value) {
		if (value == null) {
			return null;
		}
		return value instanceof ResourceValue.ReferenceResourceValue ? new ResReference(value) : new ResValue(value);
	}

	/**
	 * The value as text; a reference that the table can't resolve gives "resourceId:0x...".
	 */
	public String resolve(ResTable table, Locale locale) {
		return value.toStringValue(table != null ? table.table : null, locale != null ? locale : Locale.getDefault());
	}

	/** A reference to another resource. */
	public static final class ResReference extends ResValue {
		ResReference(ResourceValue value) {
			super(value);
		}

		public long getResourceId() {
			return ((ResourceValue.ReferenceResourceValue) value).getReferenceResourceId();
		}
	}
}
