package editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One open document of the code editor: the editing view with what the activity keeps about the
 * file (its id on a cloud service, whether it is new, a temp copy or can be written back, whether
 * its charset was detected) and the state of the background jobs working on it.
 */
public class EventListener extends CompletionTextView {
	/** The charset was detected, not picked. */
	public boolean autoCharset;
	/** The file's id where its service names files by id. */
	public String realId;
	/** A file that does not exist yet: saving it asks where. */
	public boolean isNew;
	/** Written where it is (content the provider cannot rename next to). */
	public boolean temp;
	/** Saved back through the file's service. */
	public boolean writable;
	public final Progress progress = new Progress();

	/**
	 * Background jobs running on the document (saving, searching, highlighting); the listener
	 * hears on the UI thread whenever one starts or ends.
	 */
	public static final class Progress {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private int running;
		private Runnable listener;

		public void setListener(Runnable listener) {
			this.listener = listener;
		}

		public synchronized void start() {
			running++;
			changed();
		}

		public synchronized void finish() {
			if (running > 0) {
				running--;
			}
			changed();
		}

		public synchronized boolean isRunning() {
			return running > 0;
		}

		private void changed() {
			if (listener != null) {
				handler.post(listener);
			}
		}
	}

	public EventListener(Context context, EditorProps props, long screenDensity, KeyHandler keyHandler, String suggestionDbPath) {
		super(context, props, screenDensity, keyHandler, suggestionDbPath);
	}
}
