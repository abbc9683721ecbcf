/*
 * The start: does the Unity game's part under Robolectric. It launches MainActivity, then calls
 * the lines "METHOD ARG" of the file that -Dcalls names (a public one-String method of
 * MainActivity, showNotification, or "alarm N" to fire the scheduled alarm N times), while
 * AndroidHost plays Android's part. It prints each message to Unity, toast, notification and
 * returned value.
 */
package OW.TTNET;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs under Robolectric's JUnit runner so the app gets an emulated Android. The single test reads
 * its script from the file named by the system property calls, which must be set or Paths.get
 * fails on null.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final AndroidHost host = new AndroidHost();
	/**
	 * Counts of the Unity log entries and toasts already printed; each report prints only the
	 * entries past these indexes.
	 */
	private int unitySeen, toastsSeen;
	/**
	 * Notifications active at the last report, by id, compared by reference to spot new, reposted
	 * and cancelled ones.
	 */
	private final Map<Integer, Notification> notificationsSeen = new HashMap<>();
	/**
	 * Holds the last printed state line; it is null at first, so the first report always prints
	 * it.
	 */
	private String stateSeen;

	@Test
	public void run() throws Exception {
		MainActivity activity = host.launch();
		// Prints what launching alone produced, before any script line runs.
		report();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")),
				StandardCharsets.UTF_8)) {
			// Splits at the first space only, so "Foo a b" calls Foo with "a b"; a line with no
			// space gives a one-element array.
			String[] call = line.trim().split(" ", 2);
			// A blank line trims to "" and splits to [""], so it is skipped along with lines
			// starting with #.
			if (call[0].isEmpty() || call[0].startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			if (call[0].equals("alarm")) {
				// alarm needs a count. Each firing is reported on its own, and the loop stops
				// early once no alarm remains.
				for (int i = Integer.parseInt(call[1]); i > 0; i--) {
					if (!host.fireAlarm()) {
						System.out.println("  no alarm is scheduled");
						break;
					}
					report();
				}
				continue;
			}
			// showNotification is called as a static method with no argument. Every other name
			// must be a public method taking one String, given "" when the line has no argument.
			Object returned = call[0].equals("showNotification")
					? MainActivity.class.getMethod(call[0]).invoke(null)
					: MainActivity.class.getMethod(call[0], String.class).invoke(activity,
							call.length > 1 ? call[1] : "");
			if (returned != null) {
				System.out.println("  returned: " + returned);
			}
			// Carries out the start or stop the call asked for before reporting, so the state line
			// reflects it.
			host.serve();
			report();
		}
	}

	/** Prints what the app showed or sent since the last report. */
	private void report() {
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		// ShadowLog keeps every entry, so printing resumes at unitySeen.
		for (; unitySeen < unity.size(); unitySeen++) {
			System.out.println("  to Unity: " + unity.get(unitySeen).msg);
		}
		List<Toast> toasts = shadowOf(host.app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			// The toast text is read from the shadow's text field by reflection.
			Object shadow = Shadow.extract(toasts.get(toastsSeen));
			System.out.println("  toast: " + ReflectionHelpers.getField(shadow, "text"));
		}
		NotificationManager manager = (NotificationManager) host.app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, Notification> shown = new HashMap<>();
		for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
			shown.put(posted.getId(), posted.getNotification());
		}
		for (Map.Entry<Integer, Notification> entry : shown.entrySet()) {
			// Compared by reference: a notification posted again under the same id with a new
			// object prints again, while an unchanged one does not.
			if (notificationsSeen.get(entry.getKey()) != entry.getValue()) {
				System.out.println("  notification " + entry.getKey() + ": "
						+ shadowOf(entry.getValue()).getContentTitle() + " / "
						+ shadowOf(entry.getValue()).getContentText());
			}
		}
		for (Integer id : notificationsSeen.keySet()) {
			// An id that was active last time but is no longer active is reported as cancelled.
			if (!shown.containsKey(id)) {
				System.out.println("  notification " + id + " cancelled");
			}
		}
		notificationsSeen.clear();
		notificationsSeen.putAll(shown);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		String state = (host.service != null ? "service running" : "no service")
				+ (host.alarms.peekNextScheduledAlarm() != null ? ", alarm scheduled" : ", no alarm")
				+ (wakeLock != null && wakeLock.isHeld() ? ", wake lock held" : ", no wake lock");
		// Prints the service, alarm and wake lock summary only when it differs from the last one
		// printed.
		if (!state.equals(stateSeen)) {
			System.out.println("  " + state);
		}
		stateSeen = state;
	}
}
