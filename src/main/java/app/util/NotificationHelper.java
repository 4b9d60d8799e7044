package app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds and posts the app's status bar notifications.
 * <p>
 * From API 16 the build methods return a Notification.Builder, which callers fill further (progress,
 * actions, lines) and post as it is; below that they return a Notification whose content view is
 * the given layout. Posting accepts either. From API 26 every notification goes to one channel.
 */
public final class NotificationHelper {

	private static final String CHANNEL_ID = "fenbemex";

	/**
	 * Actions last set on each builder, since a builder does not report them.
	 */
	private static final Map<Object, List<NotificationAction>> actionsByBuilder = new WeakHashMap<>();

	public static NotificationManager getManager() {
		return (NotificationManager) CommonUtils.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * @param ticker     status bar ticker text
	 * @param title      content title
	 * @param text       content text, may be null
	 * @param subText    sub text, may be null
	 * @param autoCancel removed when tapped (results)
	 * @param ongoing    cannot be swiped away (running jobs and servers)
	 * @param alert      shown with high priority (a failed result)
	 * @param layout     content view layout used below API 16, 0 for none
	 */
	@SuppressWarnings("deprecation")
	public static Object build(Context context, int icon, String ticker, String title, String text, String subText, boolean autoCancel,
			boolean ongoing, boolean alert, PendingIntent contentIntent, int layout) {
		if (AndroidVersion.getSdkInt() >= 16) {
			Notification.Builder builder = AndroidVersion.atLeastSdk26() ? new Notification.Builder(context, ensureChannel(context))
					: new Notification.Builder(context);
			builder.setSmallIcon(icon).setWhen(System.currentTimeMillis()).setContentTitle(title).setAutoCancel(autoCancel)
					.setOngoing(ongoing);
			if (!TextUtils.isEmpty(ticker)) {
				builder.setTicker(ticker);
			}
			if (text != null) {
				builder.setContentText(text);
			}
			if (subText != null) {
				builder.setSubText(subText);
			}
			if (alert) {
				builder.setPriority(Notification.PRIORITY_HIGH);
			}
			if (contentIntent != null) {
				builder.setContentIntent(contentIntent);
			}
			return builder;
		}
		Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
		if (autoCancel) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		if (ongoing) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		notification.contentIntent = contentIntent;
		if (layout != 0) {
			notification.contentView = new RemoteViews(context.getPackageName(), layout);
		}
		return notification;
	}

	public static Object build(Context context, int icon, String ticker, String title, String text, String subText, boolean autoCancel,
			boolean ongoing, boolean alert, PendingIntent contentIntent) {
		return build(context, icon, ticker, title, text, subText, autoCancel, ongoing, alert, contentIntent, 0);
	}

	public static Object buildNotification(Context context, int icon, String ticker, String title, String text, String subText,
			boolean autoCancel, boolean ongoing, boolean alert, PendingIntent contentIntent, int layout) {
		return build(context, icon, ticker, title, text, subText, autoCancel, ongoing, alert, contentIntent, layout);
	}

	public static Object buildNotification(Context context, int icon, String ticker, String title, String text, String subText,
			boolean autoCancel, boolean ongoing, boolean alert, PendingIntent contentIntent) {
		return build(context, icon, ticker, title, text, subText, autoCancel, ongoing, alert, contentIntent, 0);
	}

	public static Object createProgressNotification(Context context, int icon, String ticker, String title, String text, String subText,
			boolean autoCancel, boolean ongoing, boolean alert, PendingIntent contentIntent, int layout) {
		return build(context, icon, ticker, title, text, subText, autoCancel, ongoing, alert, contentIntent, layout);
	}

	public static Object createNotification(Context context, int icon, String ticker, String title, String text, String subText,
			boolean autoCancel, boolean ongoing, boolean alert, PendingIntent contentIntent) {
		return build(context, icon, ticker, title, text, subText, autoCancel, ongoing, alert, contentIntent, 0);
	}

	/**
	 * Builds a plain notification with the title as ticker and posts it under the id.
	 */
	public static void show(Context context, String title, String text, String subText, boolean autoCancel, boolean ongoing, int icon,
			int id) {
		post(context, id, build(context, icon, title, title, text, subText, autoCancel, ongoing, false, null, 0));
	}

	public static boolean isBuilder(Object notification) {
		return notification instanceof Notification.Builder;
	}

	public static boolean isNotificationBuilder(Object notification) {
		return isBuilder(notification);
	}

	/**
	 * True unless the object is a Notification with a custom content view.
	 */
	public static boolean lacksContentView(Object notification) {
		return !(notification instanceof Notification) || ((Notification) notification).contentView == null;
	}

	/**
	 * Posts a builder or a notification under the id, replacing the one shown before.
	 */
	@SuppressWarnings("deprecation")
	public static void post(Context context, int id, Object notification) {
		if (notification == null) {
			return;
		}
		Notification n = notification instanceof Notification.Builder ? ((Notification.Builder) notification).getNotification()
				: (Notification) notification;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (AndroidVersion.atLeastSdk26()) {
			ensureChannel(context);
		}
		manager.notify(id, n);
	}

	public static void postNotification(Context context, int id, Object notification) {
		post(context, id, notification);
	}

	public static void notify(int id, Object notification) {
		post(CommonUtils.appContext, id, notification);
	}

	public static void show(int id, Object notification) {
		notify(id, notification);
	}

	public static void update(int id, Object notification) {
		notify(id, notification);
	}

	public static void updateNotification(int id, Object notification) {
		notify(id, notification);
	}

	public static void cancel(int id) {
		getManager().cancel(id);
	}

	public static void cancelNotification(int id) {
		cancel(id);
	}

	/**
	 * Adds action buttons to a builder.
	 */
	@TargetApi(16)
	@SuppressWarnings("deprecation")
	public static void addActions(Object builder, NotificationAction[] actions) {
		if (!isBuilder(builder) || actions == null) {
			return;
		}
		List<NotificationAction> list = actionsByBuilder.get(builder);
		if (list == null) {
			list = new ArrayList<>();
			actionsByBuilder.put(builder, list);
		}
		for (NotificationAction action : actions) {
			((Notification.Builder) builder).addAction(action.icon, action.title, action.intent);
			list.add(action);
		}
	}

	/**
	 * Replaces the action buttons of a builder.
	 */
	@TargetApi(24)
	public static void setActions(Object builder, NotificationAction... actions) {
		if (!isBuilder(builder)) {
			return;
		}
		Notification.Builder b = (Notification.Builder) builder;
		if (AndroidVersion.atLeastSdk24()) {
			Notification.Action[] list = new Notification.Action[actions.length];
			for (int i = 0; i < actions.length; i++) {
				NotificationAction a = actions[i];
				list[i] = new Notification.Action.Builder(Icon.createWithResource(CommonUtils.appContext, a.icon), a.title, a.intent).build();
			}
			b.setActions(list);
			actionsByBuilder.put(builder, new ArrayList<>(Arrays.asList(actions)));
		} else {
			try {
				((List<?>) Reflection.getFieldValue(b, "mActions")).clear();
			} catch (Throwable e) {
				DebugLog.logErrorTag("NotificationHelper", PathUtils.getErrorMessage(e));
			}
			actionsByBuilder.remove(builder);
			addActions(builder, actions);
		}
	}

	/**
	 * The actions last set on a builder, null when none were.
	 */
	public static List<NotificationAction> getActions(Object builder) {
		return actionsByBuilder.get(builder);
	}

	/**
	 * Shows the lines in the expanded (inbox) form of a builder; a line's label is set in bold
	 * before its text.
	 */
	@TargetApi(16)
	public static void setLines(Object builder, NotificationLine... lines) {
		if (!isBuilder(builder) || lines == null) {
			return;
		}
		Notification.InboxStyle style = new Notification.InboxStyle();
		for (NotificationLine line : lines) {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			if (!TextUtils.isEmpty(line.label)) {
				sb.append(line.label).append("  ");
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, line.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (line.text != null) {
				sb.append(line.text);
			}
			style.addLine(sb);
		}
		((Notification.Builder) builder).setStyle(style);
	}

	public static void addLines(Object builder, NotificationLine[] lines) {
		setLines(builder, lines);
	}

	@TargetApi(26)
	private static String ensureChannel(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager.getNotificationChannel(CHANNEL_ID) == null) {
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
		}
		return CHANNEL_ID;
	}

	/**
	 * A button of a notification.
	 */
	public static final class NotificationAction {
		public final int icon;
		public final CharSequence title;
		public final PendingIntent intent;

		public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
			this.icon = icon;
			this.title = title;
			this.intent = intent;
		}
	}

	/**
	 * A line of the expanded notification: an optional label and its text.
	 */
	public static final class NotificationLine {
		public final CharSequence label;
		public final CharSequence text;

		public NotificationLine(CharSequence label, CharSequence text) {
			this.label = label;
			this.text = text;
		}
	}
}
