/*
 * Drives the hang-on loop end to end. Each test starts it through MainActivity with a countdown
 * and a server address, lets AndroidHost create the service, fires one scheduled alarm, and checks
 * three things: the saved comma-separated data, notification 13, and whether an alarm is still
 * scheduled. Replies come from GameServer on a free loopback port; the failure test uses a raw
 * socket that drops each connection instead.
 */
package OW.TTNET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartReceiverTest {
	private final AndroidHost host = new AndroidHost();
	private MainActivity activity;

	/** Hangs on with the countdown "minutes,seconds,counter" against webUrl and fires one alarm. */
	private String afterOneAlarm(String countdown, String webUrl) throws Exception {
		activity = host.launch();
		// Fields 6 to 8 of the saved data are the countdown, and field 11 is the server address;
		// the stop tests read field 10 as the state.
		activity.Start_Back_GJ("alice,pw1,20261219,100,10,0," + countdown + ",5,1," + webUrl);
		host.serve();
		// Fails the test if starting left no alarm scheduled, so the data read below reflects
		// exactly one firing.
		assertTrue(host.fireAlarm());
		return activity.GET_Data("");
	}

	private String afterOneAlarm(String countdown, HttpServer server) throws Exception {
		try {
			return afterOneAlarm(countdown, "127.0.0.1:" + server.getAddress().getPort());
		} finally {
			// Stopped even when the alarm assertion fails, so no server outlives its test.
			server.stop(0);
		}
	}

	private String notification13() {
		NotificationManager notifications = (NotificationManager) host.app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(notifications).getNotification(13)).getContentTitle().toString();
	}

	@Test
	public void secondsBelowZeroTakeAMinuteAndCountTheWrap() throws Exception {
		// The countdown 2,0,0 is expected to become 1,59,1: one minute less, seconds at 59 and the
		// counter up from 0 to 1.
		assertEquals("alice,pw1,20261219,100,10,0,1,59,1,5,1,127.0.0.1:1",
				afterOneAlarm("2,0,0", "127.0.0.1:1"));
	}

	@Test
	public void stoppedServiceIsRestarted() throws Exception {
		afterOneAlarm("9,0,0", "127.0.0.1:1");
		// Removes the service the way Android might, without the app asking, so the next alarm
		// must find it gone and start it again.
		host.service.destroy();
		host.service = null;
		host.listRunning(false);
		assertTrue(host.fireAlarm());
		assertTrue(ShadowToast.showedToast("服务重启！"));
		assertNotNull(host.service);
	}

	@Test
	public void sessionEndReplyStoresDpAndStops() throws Exception {
		assertEquals("alice,pw1,20261219,110,10,30,0,-1,0,12,1,127.0.0.1:",
				afterOneAlarm("0,0,0", GameServer.start(0, "1,12,30")).replaceAll(":\\d+$", ":"));
		assertEquals("挂机中止！获得DP：30", notification13());
		assertNull(host.alarms.peekNextScheduledAlarm());
	}

	@Test
	public void thirdWrapQueriesAndCodeZeroUpdatesDpOnly() throws Exception {
		assertEquals("alice,pw1,20261219,110,10,30,1,59,0,5,1,127.0.0.1:",
				afterOneAlarm("2,0,2", GameServer.start(0, "0,12,30")).replaceAll(":\\d+$", ":"));
		assertNotNull(host.alarms.peekNextScheduledAlarm());
	}

	@Test
	public void codeFourStoresStateTwoAndStops() throws Exception {
		assertEquals("2", afterOneAlarm("0,0,0", GameServer.start(0, "4")).split(",")[10]);
		assertNull(host.alarms.peekNextScheduledAlarm());
	}

	@Test
	public void codeFiveStoresStateThreeAndStops() throws Exception {
		assertEquals("3", afterOneAlarm("0,0,0", GameServer.start(0, "5")).split(",")[10]);
		assertNull(host.alarms.peekNextScheduledAlarm());
	}

	@Test
	public void failedQueryIsTriedOnceMoreThenStops() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Accepts each connection and closes it at once, counting it; once the socket closes,
			// accept throws and the thread ends.
			new Thread(() -> {
				while (true) {
					try (Socket dropped = server.accept()) {
						tries.incrementAndGet();
					} catch (Exception closed) {
						return;
					}
				}
			}).start();
			String data = afterOneAlarm("0,0,0", "127.0.0.1:" + server.getLocalPort());
			assertEquals("2", data.split(",")[10]);
		}
		// fireAlarm joined the query thread, so both tries have happened by the time this runs.
		assertEquals(2, tries.get());
		assertEquals("挂机中止！获得DP：0", notification13());
		assertNull(host.alarms.peekNextScheduledAlarm());
	}
}
