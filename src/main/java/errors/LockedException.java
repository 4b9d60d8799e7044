package errors;

import java.io.IOException;

/**
 * The app is locked and needs its key; the message is the path to open once unlocked.
 */
public class LockedException extends IOException {
	public LockedException(String path) {
		super(path);
	}
}
