/*
 * Checks what the running service holds after Start_Back_GJ and AndroidHost.serve: one repeating
 * wake-up alarm, notification 13, a start toast, a held wake lock and a foreground notification.
 * It also checks that Stop_Back_GJ releases the wake lock.
 */
package OW.TTNET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class My_OWGJ_server1Test {
	private final AndroidHost host = new AndroidHost();

	@Test
	public void runningServiceKeepsAlarmNotificationAndWakeLock() {
		MainActivity activity = host.launch();
		activity.Start_Back_GJ(MainActivityTest.DATA);
		host.serve();
		// Exactly one alarm is scheduled, so peekNextScheduledAlarm below returns that one.
		assertEquals(1, host.alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = host.alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(1005, alarm.interval);
		assertEquals("MYOCGALARMRECEIVER", shadowOf(alarm.operation).getSavedIntent().getAction());
		NotificationManager notifications = (NotificationManager) host.app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("决斗之王 OW 挂机中 ...",
				shadowOf(shadowOf(notifications).getNotification(13)).getContentTitle());
		assertTrue(ShadowToast.showedToast("挂机服务启动成功！"));
		// Kept for the check after stopping, since getLatestWakeLock only gives the most recent
		// lock.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		My_OWGJ_server1 service = host.service.get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
		// A later start with a fresh intent must still ask for its intent to be redelivered.
		assertEquals(Service.START_REDELIVER_INTENT,
				service.onStartCommand(new Intent(host.app, My_OWGJ_server1.class), 0, 9));

		activity.Stop_Back_GJ("");
		// serve carries out the queued stop and destroys the service, which must release the lock.
		host.serve();
		assertFalse(wakeLock.isHeld());
	}
}
