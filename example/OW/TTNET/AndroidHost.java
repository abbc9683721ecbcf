/*
 * Plays the part of Android that Robolectric leaves out, for the start example and the tests: it
 * creates the service that the app starts and lists it as running, destroys it when the app stops
 * it, and fires the alarm that the app scheduled.
 */
package OW.TTNET;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	ServiceController<My_OWGJ_server1> service;
	private int startId;

	MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Carries out the services that the app started or stopped. */
	void serve() {
		ShadowApplication shadow = shadowOf(app);
		for (Intent intent; (intent = shadow.getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(My_OWGJ_server1.class, intent).create();
				listRunning(true);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		while (shadow.getNextStoppedService() != null) {
			if (service != null) {
				service.destroy();
				service = null;
				listRunning(false);
			}
		}
	}

	/** What ActivityManager.getRunningServices lists: the service, or nothing. */
	void listRunning(boolean running) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, My_OWGJ_server1.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/**
	 * Fires the scheduled alarm once, lets its broadcast reach the receivers and waits for the
	 * query it may start. False when no alarm is scheduled.
	 */
	boolean fireAlarm() throws InterruptedException {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("WorkThread2")) {
				thread.join();
			}
		}
		serve();
		return true;
	}
}
