package errors;

import java.io.IOException;

/**
 * An encrypted storage is not mounted yet: its explorer needs the password.
 */
public class NotMountedException extends IOException {
	public final Object explorer;

	public NotMountedException(Object explorer, String path) {
		super(path);
		this.explorer = explorer;
	}
}
