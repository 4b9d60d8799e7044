package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadow.api.Shadow;

/**
 * Android's part for the app's services, which Robolectric only records. run() (Start calls it while it settles after
 * each step, as do the tests that use services) runs on the main thread what the app asked for since: one
 * ServiceController per service class, created on first use; startService gives onStartCommand, bindService
 * the connection onBind's binder, stopService or stopSelf and the last unbind onDestroy, as Android does.
 * As the shadow of ContextImpl (robolectric.properties) it keeps binds and unbinds for run(), where Robolectric
 * would answer a bind at once without a service and without a binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Services extends ShadowContextImpl {

	private static final List<Object[]> asked = new ArrayList<>();
	private static final Map<Class<?>, ServiceController<?>> controllers = new LinkedHashMap<>();
	private static final Map<Class<?>, IBinder> binders = new HashMap<>();
	private static final Map<ServiceConnection, Class<?>> connections = new LinkedHashMap<>();
	private static final Set<Class<?>> started = new HashSet<>();
	private static Application app;
	private static int startId;

	@Implementation
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		synchronized (asked) {
			asked.add(new Object[] { new Intent(service), connection });
		}
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		synchronized (asked) {
			asked.add(new Object[] { null, connection });
		}
	}

	/** The running service of that class, created (as Android does for a tile or a bind) if it is not. */
	public static Service get(Class<?> type) {
		newProcess();
		return controller(new Intent(RuntimeEnvironment.getApplication(), type)).get();
	}

	/** The services the app started, bound, unbound and stopped since the last call. */
	public static void run() {
		newProcess();
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		for (boolean more = true; more;) {
			more = false;
			for (Intent intent; (intent = shadow.getNextStartedService()) != null; more = true) {
				started.add(type(intent));
				controller(intent).withIntent(intent).startCommand(0, ++startId);
			}
			List<Object[]> requests;
			synchronized (asked) {
				requests = new ArrayList<>(asked);
				asked.clear();
			}
			for (Object[] request : requests) {
				more = true;
				ServiceConnection connection = (ServiceConnection) request[1];
				if (request[0] != null) {
					Intent intent = (Intent) request[0];
					Class<?> type = type(intent);
					Service service = controller(intent).get();
					if (!binders.containsKey(type)) {
						binders.put(type, service.onBind(intent));
					}
					connections.put(connection, type);
					connection.onServiceConnected(new ComponentName(app, type), binders.get(type));
				} else if (connections.containsKey(connection)) {
					Class<?> type = connections.remove(connection);
					if (!connections.containsValue(type)) {
						controllers.get(type).get().onUnbind(new Intent(app, type));
						binders.remove(type);
						destroyIfIdle(type);
					}
				}
			}
			for (Intent intent; (intent = shadow.getNextStoppedService()) != null; more = true) {
				started.remove(type(intent));
				destroyIfIdle(type(intent));
			}
			for (Class<?> type : new ArrayList<>(controllers.keySet())) {
				Object shadowed = Shadow.extract(controllers.get(type).get());
				if (shadowed instanceof ShadowService && ((ShadowService) shadowed).isStoppedBySelf() && started.remove(type)) {
					destroyIfIdle(type);
					more = true;
				}
			}
		}
	}

	private static void destroyIfIdle(Class<?> type) {
		if (controllers.containsKey(type) && !started.contains(type) && !connections.containsValue(type)) {
			controllers.remove(type).destroy();
		}
	}

	private static Class<?> type(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}

	/** A new test: Robolectric made a new application, the last one's services are gone. */
	private static void newProcess() {
		if (app != RuntimeEnvironment.getApplication()) {
			app = RuntimeEnvironment.getApplication();
			controllers.clear();
			binders.clear();
			connections.clear();
			started.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<?> controller(Intent intent) {
		Class<?> type = type(intent);
		if (!controllers.containsKey(type)) {
			controllers.put(type, Robolectric.buildService((Class<? extends Service>) type, intent).create());
		}
		return controllers.get(type);
	}
}
