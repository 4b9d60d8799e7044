// Stand-in for the animation back-port's Property (android.compat.anim.lib.util): a named value of a
// target that an ObjectAnimator reads and writes, like android.util.Property.
package android.compat.anim.lib.util;

public abstract class Property<T, V> {

	private final Class<V> type;
	private final String name;

	public Property(Class<V> type, String name) {
		this.type = type;
		this.name = name;
	}

	public abstract V get(T object);

	public void set(T object, V value) {
		throw new UnsupportedOperationException("Property " + name + " is read-only");
	}

	/** The framework property that hands get and set on to this one. */
	public final android.util.Property<T, V> toFramework() {
		return new android.util.Property<T, V>(type, name) {
			@Override
			public V get(T object) {
				return Property.this.get(object);
			}

			@Override
			public void set(T object, V value) {
				Property.this.set(object, value);
			}
		};
	}
}
