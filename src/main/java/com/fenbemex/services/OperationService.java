/*
 * Hosts the task manager's progress notifications in a service and routes their pause/resume and
 * stop taps to the task manager by thread id. onCreate registers the instance with the task
 * manager, and binding returns an empty binder that exposes no methods.
 */
package com.fenbemex.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenbemex.AppImpl;

public class OperationService extends Service {

	private IBinder binder;
	
	public final class OperationBinder extends Binder {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new OperationBinder();
		// Running tasks show their progress notification through the service.
		AppImpl.taskManager.service = this;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "action_thread_pause_resume".equals(intent.getAction())) {			
			
			// A missing thread_id extra reaches the task manager as -1.
			AppImpl.taskManager.togglePause(this, intent.getIntExtra("thread_id", -1));
			return START_STICKY;
		}
		else if (intent != null && "action_thread_stop".equals(intent.getAction())) {			
			
			AppImpl.taskManager.cancel(intent.getIntExtra("thread_id", -1));
			return START_STICKY;
		}
		
		// Null or unknown intents return START_NOT_STICKY, so the system does not recreate the
		// service for them.
		return START_NOT_STICKY;
	}
}
