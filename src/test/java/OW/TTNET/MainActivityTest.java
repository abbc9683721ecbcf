/*
 * Checks MainActivity's Unity-facing methods one at a time under Robolectric. Each test reads back
 * saved data, shared preferences, toasts, notifications and the messages logged under the Unity
 * tag. AndroidHost lists the service as running or not and carries out the services the app
 * started.
 */
package OW.TTNET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Twelve comma-separated fields in the order GET_Data returns them; the last is the server
	 * address, which ADD_Data also saves as Web_Url.
	 */
	static final String DATA = "alice,pw1,20261219,100,10,0,0,2,0,5,1,127.0.0.1:1";
	private final AndroidHost host = new AndroidHost();
	private final NotificationManager notifications = (NotificationManager) host.app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void launchReportsRunningServiceCancelsNotificationAndKeepsWifiAwake() throws Exception {
		// The service is marked running and notification 13 is posted before launch, so launch
		// must find both.
		host.listRunning(true);
		notifications.notify(13, new Notification());
		host.launch();
		assertTrue(ShadowToast.showedToast("挂机服务正在运行！"));
		assertNull(shadowOf(notifications).getNotification(13));
		assertEquals(2, Settings.System.getInt(host.app.getContentResolver(), "wifi_sleep_policy"));
	}

	@Test
	public void dataIsSavedAndReadBackInOrder() {
		MainActivity activity = host.launch();
		// With nothing saved, all twelve fields read 0.
		assertEquals("0,0,0,0,0,0,0,0,0,0,0,0", activity.GET_Data(""));
		activity.ADD_Data(DATA);
		assertEquals(DATA, activity.GET_Data(""));
		assertEquals("127.0.0.1:1", host.app.getSharedPreferences("user", 0).getString("Web_Url", null));
	}

	@Test
	public void startBackSavesDataStartsServiceAndTellsUnity() {
		MainActivity activity = host.launch();
		activity.Start_Back_GJ(DATA);
		assertEquals(DATA, activity.GET_Data(""));
		// Start_Back_GJ only queues the start; without host.serve no service is created, so the
		// test reads the queued intent.
		assertEquals(My_OWGJ_server1.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertEquals("Main Camera3 / android_messgae1 / stop_app", lastToUnity());
	}

	@Test
	public void stateGoesToUnityOnlyWhileServiceRuns() {
		MainActivity activity = host.launch();
		activity.ADD_Data(DATA);
		activity.Get_GJ_state("");
		assertEquals("Main Camera1 / Get_GJ_State / Guajistop", lastToUnity());
		// Only the running list changes between the two calls, and it alone decides whether Unity
		// gets the data or Guajistop.
		host.listRunning(true);
		activity.Get_GJ_state("");
		assertEquals("Main Camera1 / Get_GJ_State / " + DATA, lastToUnity());
	}

	@Test
	public void stopBackStopsServiceAndLeavesNoAlarm() {
		MainActivity activity = host.launch();
		activity.Start_Back_GJ(DATA);
		host.serve();
		activity.Stop_Back_GJ("");
		assertEquals(My_OWGJ_server1.class.getName(),
				shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Stopping must also leave no alarm scheduled.
		assertNull(host.alarms.peekNextScheduledAlarm());
	}

	@Test
	public void offlineNotificationShowsDp() {
		host.launch().NET_offline("30");
		assertEquals("挂机中止！获得DP：30", title(13));
	}

	@Test
	public void hangingOnNotification() {
		host.launch();
		MainActivity.showNotification();
		assertEquals("决斗之王-OW 挂机中", title(13));
	}

	private String title(int id) {
		return shadowOf(shadowOf(notifications).getNotification(id)).getContentTitle().toString();
	}

	/**
	 * The last message logged under the Unity tag; the call throws if none was logged.
	 */
	static String lastToUnity() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		return messages.get(messages.size() - 1).msg;
	}
}
