package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;

import com.fenbemex.fileinfo.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for intents, activity starts, the clipboard and a few platform calls.
 */
public final class IntentUtils {

	/**
	 * The URI an intent opens: its data, or for a send intent its stream extra.
	 */
	public static Uri getUri(Intent intent) {
		if (intent == null) {
			return null;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		return uri;
	}

	public static Uri getIntentUri(Intent intent) {
		return getUri(intent);
	}

	public static Uri getDataUri(Intent intent) {
		return getUri(intent);
	}

	public static Uri getData(Intent intent) {
		return getUri(intent);
	}

	/**
	 * The folder picked with ACTION_OPEN_DOCUMENT_TREE.
	 */
	public static Uri getTreeUri(Intent result) {
		return result == null ? null : result.getData();
	}

	public static boolean hasExtra(Intent intent, String key) {
		return intent != null && intent.getExtras() != null && intent.getExtras().containsKey(key);
	}

	/**
	 * Sets the data and, when given, the type; read permission is granted for content URIs. An item
	 * also goes along as the "real_path" extra that the viewers read.
	 */
	public static void setUriData(Intent intent, FileInfo item, Uri uri, String mime) {
		if (mime != null) {
			intent.setDataAndType(uri, mime);
		} else {
			intent.setData(uri);
		}
		grantRead(intent, uri);
		if (item != null) {
			intent.putExtra("real_path", item.path);
		}
	}

	public static void fill(Intent intent, FileInfo item, Uri uri, String mime) {
		setUriData(intent, item, uri, mime);
	}

	public static void fillIntent(Intent intent, FileInfo item, Uri uri, String mime) {
		setUriData(intent, item, uri, mime);
	}

	public static void setIntentData(Intent intent, FileInfo item, Uri uri, String mime) {
		setUriData(intent, item, uri, mime);
	}

	public static void attachFile(Intent intent, FileInfo item, Uri uri, String mime) {
		setUriData(intent, item, uri, mime);
	}

	/**
	 * Puts the URI in the stream extra of a send intent, with the type.
	 */
	public static void setStream(Intent intent, FileInfo item, Uri uri, String mime) {
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (mime != null) {
			intent.setType(mime);
		}
		grantRead(intent, uri);
		if (item != null) {
			intent.putExtra("real_path", item.path);
		}
	}

	public static void addStreamUris(Intent intent, ArrayList<Uri> uris) {
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	/**
	 * Lists the URIs in the intent's clip data too, so the read grant covers every stream.
	 */
	public static void setClipData(Intent intent, CharSequence label, List<Uri> uris) {
		ClipData clip = null;
		for (Uri uri : uris) {
			if (uri == null) {
				continue;
			}
			if (clip == null) {
				clip = new ClipData(label, new String[] { intent.getType() != null ? intent.getType() : "*/*" }, new ClipData.Item(uri));
			} else {
				clip.addItem(new ClipData.Item(uri));
			}
		}
		if (clip != null) {
			intent.setClipData(clip);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	private static void grantRead(Intent intent, Uri uri) {
		if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 * Starts the activity; outside an activity it starts in a new task.
	 */
	public static void startIntent(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Intent intent) {
		startIntent(context, intent);
	}

	public static void launch(Context context, Intent intent) {
		startIntent(context, intent);
	}

	public static void startInstallerIntent(Context context, Intent intent) {
		startIntent(context, intent);
	}

	/**
	 * Like startIntent, but a missing target is logged instead of thrown; returns whether it started.
	 */
	public static boolean startActivitySafely(Context context, Intent intent) {
		try {
			startIntent(context, intent);
			return true;
		} catch (Throwable e) {
			DebugLog.logErrorTag("IntentUtils", PathUtils.describeError(e));
			return false;
		}
	}

	public static void startForResult(Context context, Intent intent, int requestCode) {
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		startForResult(activity, intent, requestCode);
	}

	public static void copyToClipboard(CharSequence text) {
		ClipboardManager cm = (ClipboardManager) CommonUtils.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * The first clip item as text, or its HTML when html is true; null for an empty clipboard.
	 */
	public static CharSequence getClipboardText(boolean html) {
		ClipboardManager cm = (ClipboardManager) CommonUtils.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		ClipData.Item item = clip.getItemAt(0);
		return html ? item.coerceToHtmlText(CommonUtils.appContext) : item.coerceToText(CommonUtils.appContext);
	}

	public static boolean isCtrlPressed(KeyEvent event) {
		return event.isCtrlPressed();
	}

	public static int getSystemUiVisibility(Activity activity) {
		return activity.getWindow().getDecorView().getSystemUiVisibility();
	}

	public static void setSystemUiVisibility(Activity activity, int flags) {
		activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	public static BitmapDrawable toDrawable(Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(CommonUtils.appContext.getResources(), bitmap);
	}

	public static InputStream toStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public static void setDataSource(MediaPlayer player, Context context, Uri uri) throws IOException {
		player.setDataSource(context, uri);
	}
}
