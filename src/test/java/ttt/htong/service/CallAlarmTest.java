/*
 * Robolectric tests for the new-order alarm. ServiceHandler receives frames rebuilt by
 * nrData.desr, the CallAlarm thread decides when to ring, and each ring reaches the registered
 * client as a message with what 500, together with a notification and media playback. Ringing is
 * governed by shared Global settings: the Penalty delays counted from each order's REG time,
 * per-office delays, the CallShow limit and AsAlarmInDelay. Some tests drive the alarm through the
 * handler; others build a CallAlarm directly, push frames and start it. Client messages queue on
 * the paused main looper, so rings() idles it before counting.
 */
package ttt.htong.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import nn.srv.Ord;
import nn.srv.nrData;
import nn.srv.nrNew;
import nn.srv.nrOrdList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ttt.htong.gs.Global;

@RunWith(RobolectricTestRunner.class)
public class CallAlarmTest {
	/**
	 * A registration time well in the past, so any delay counted from REG has already run out;
	 * orders stamped with now() are still held by a non-zero delay.
	 */
	static final String OLD = "2026-01-01 09:00:00";

	private Context ctx;
	private ServiceHandler h;
	private NotificationManager nm;
	/**
	 * Written by the main-looper handler and read while polling, so a copy-on-write list is used.
	 */
	private final List<Integer> whats = new CopyOnWriteArrayList<Integer>();
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Global.init(ctx);
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION}) {
			am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
		}
		nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every data source reports 1000 ms of media, which lets shadow players prepare; the
		// listener keeps each player's shadow so tests can check one reached STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		h = new ServiceHandler(new GsCli2(ctx), ctx, new NotiManager(ctx, "test"));
		// A message that only sets replyTo is passed to handleMessage so the handler keeps this
		// Messenger as the client that rings are sent to.
		Message reg = Message.obtain();
		reg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> whats.add(m.what)));
		h.handleMessage(reg);
	}

	@After
	public void tearDown() {
		// Closes every live CallAlarm thread, including those the handler started, so none rings
		// into the next test.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CallAlarm) ((CallAlarm) t).close();
	}

	static String now() {
		// Same format as OLD, giving the current time as an order's REG.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
	}

	/**
	 * TO is always FROM plus "-to", so a listed order's notification reads "A -> A-to"; mOfcSeq is
	 * written only when ofc is not null.
	 */
	static String ord(int seq, String from, String reg, String ofc) {
		return "<ord><nSEQ>" + seq + "</nSEQ><FROM>" + from + "</FROM><TO>" + from + "-to</TO><REG>" + reg + "</REG>"
				+ (ofc != null ? "<mOfcSeq>" + ofc + "</mOfcSeq>" : "") + "</ord>";
	}

	private void receive(String frame) {
		h.handleRequest(nrData.desr(frame));
	}

	private void receiveNew(int seq, String reg) {
		receive("<nrNew><dataType>11</dataType>" + ord(seq, "s" + seq, reg, null) + "</nrNew>");
	}

	private void receiveState(int seq, String reason) {
		receive("<nrStateChange><dataType>17</dataType><mOrdSeq>" + seq + "</mOrdSeq><mReason>" + reason + "</mReason></nrStateChange>");
	}

	private int rings() {
		shadowOf(Looper.getMainLooper()).idle();
		int c = 0;
		// Only messages with what 500 count as rings; other client messages are ignored.
		for (int w : whats) if (w == 500) c++;
		return c;
	}

	/** Waits until the count of rings reaches n, or ms pass; the count then. */
	private int ringsAfter(int n, long ms) throws InterruptedException {
		// Returns the count even if it is below n, so ringsAfter(1, 2500) with no ring waits the
		// full 2.5 s and returns 0, which is how the tests check that nothing rang.
		long end = System.currentTimeMillis() + ms;
		while (rings() < n && System.currentTimeMillis() < end) Thread.sleep(50);
		return rings();
	}

	private String notiText() {
		// Reads only the first notification's text, and returns null when none was posted.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return null;
	}

	@Test
	public void newOrderRingsOnceWithNotificationSoundAndMessage() throws Exception {
		receiveNew(7, OLD);

		assertEquals(1, ringsAfter(1, 3000));
		// A lone nrNew shows a fixed message rather than a FROM -> TO line.
		assertEquals("신규 오더가 있습니다.", notiText());
		assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

		// Waiting a further 2.5 s still leaves one ring, so an order rings only once.
		Thread.sleep(2500);
		assertEquals(1, rings());
	}

	@Test
	public void hiddenNotificationStillRings() throws Exception {
		// The notification is suppressed, but the ring message and its sound still go out.
		Global.OfcCfg.HideNotiNewCall = true;
		receiveNew(7, OLD);
		assertEquals(1, ringsAfter(1, 3000));
		assertNull(notiText());
	}

	@Test
	public void orderListRingsWithLastShowableAndKeepsTheRest() throws Exception {
		// With a 600 s delay, B (REG now) is held while A and C are due, and the ring shows C, the
		// last showable order in list order. Lifting the delay lets B ring second.
		Global.CrCfg.Penalty.CallDelay = 600;
		receive("<nrOrdList><dataType>100</dataType><mItems length=\"3\">" + ord(1, "A", OLD, null) + ord(2, "B", now(), null)
				+ ord(3, "C", OLD, null) + "</mItems></nrOrdList>");

		assertEquals(1, ringsAfter(1, 3000));
		assertEquals("C -> C-to", notiText());

		Global.CrCfg.Penalty.CallDelay = 0;
		assertEquals(2, ringsAfter(2, 3000));
		assertEquals("B -> B-to", notiText());
	}

	@Test
	public void otherOfficeWaitsForItsOwnDelay() throws Exception {
		// Order 5 comes from office 2 with its own 600 s delay, while order 6 is from the home
		// office. Only 6 rings, and 5 stays unshowable.
		Global.Login.OfcSeq = "1";
		Global.CrCfg.Penalty.PtCallDelays.mDelays.put("2", 600);
		receive("<nrNew><dataType>11</dataType>" + ord(5, "x", now(), "2") + "</nrNew>");
		receive("<nrNew><dataType>11</dataType>" + ord(6, "y", now(), "1") + "</nrNew>");

		assertEquals(1, ringsAfter(1, 3000));
		assertFalse(Global.Data.isNewOrdShowableBySeq(5));
		assertEquals(1, ringsAfter(2, 2000));
	}

	@Test
	public void cancelBeforeTheDelayRemovesTheOrder() throws Exception {
		Global.CrCfg.Penalty.CallDelay = 600;
		receiveNew(1, now());
		receiveNew(2, now());
		receiveNew(3, now());
		// Each of the three cancel reasons removes its held order, so nothing is left to ring once
		// the delay is lifted.
		receiveState(1, "cancel");
		receiveState(2, "cancelStore");
		receiveState(3, "cancelLocal");
		assertEquals(0, Global.Data.realNewOrdCount());

		Global.CrCfg.Penalty.CallDelay = 0;
		assertEquals(0, ringsAfter(1, 2500));
	}

	@Test
	public void assignmentRemovesTheOrderUnlessAlarmInDelay() throws Exception {
		Global.CrCfg.Penalty.CallDelay = 600;
		receiveNew(1, now());
		// Assignment moves order 1 into mMySeq and out of the new orders, so it never rings.
		receiveState(1, "assign");
		assertEquals(1, Global.Data.mMySeq.get(0).nSEQ);
		assertEquals(0, Global.Data.realNewOrdCount());

		Global.CrCfg.Penalty.CallDelay = 0;
		assertEquals(0, ringsAfter(1, 2500));

		// Straight on an alarm of its own: with AsAlarmInDelay the queued order stays.
		CallAlarm alarm = new CallAlarm(ctx, h);
		String two = "<nrNew><dataType>11</dataType>" + ord(2, "s2", OLD, null) + "</nrNew>";
		Global.Data.addNew(((nrNew) nrData.desr(two)).get());
		// Order 2 is both held as new and queued on the alarm, and with AsAlarmInDelay set,
		// removeAssign(2) leaves it queued.
		alarm.push(nrData.desr(two));
		Global.CrCfg.AsAlarmInDelay = true;
		alarm.removeAssign(2);

		nrOrdList list = (nrOrdList) nrData.desr("<nrOrdList><dataType>100</dataType><mItems length=\"2\">" + ord(3, "a", OLD, null)
				+ ord(4, "b", OLD, null) + "</mItems></nrOrdList>");
		Global.Data.addNew(list.mItems[0]);
		// Only order 3 of the list is held as new; with AsAlarmInDelay cleared, removeAssign(3)
		// drops it.
		alarm.push(list);
		Global.CrCfg.AsAlarmInDelay = false;
		alarm.removeAssign(3);

		alarm.start();
		assertEquals(1, ringsAfter(1, 3000));
		alarm.close();
		// Order 2 rang alone: order 3 had left the list, and order 4 is not held as new.
		assertEquals("신규 오더가 있습니다.", notiText());
	}

	@Test
	public void listsWithoutOrdersOrWithEmptySlotsAreTakenAndStillRing() throws Exception {
		CallAlarm alarm = new CallAlarm(ctx, h);
		// A list with no items is taken without error, and a null slot is passed over when the
		// list's order is shown.
		alarm.push(nrData.desr("<nrOrdList><dataType>100</dataType></nrOrdList>"));
		nrOrdList list = (nrOrdList) nrData.desr("<nrOrdList><dataType>100</dataType><mItems length=\"1\">" + ord(5, "a", OLD, null)
				+ "</mItems></nrOrdList>");
		Global.Data.addNew(list.mItems[0]);
		list.mItems = new Ord[] {null, list.mItems[0]};
		alarm.push(list);

		alarm.start();
		assertEquals(1, ringsAfter(1, 3000));
		alarm.close();
		assertEquals("a -> a-to", notiText());
	}

	@Test
	public void tooManyUnshownOrdersHoldTheAlarm() throws Exception {
		// Four unshown orders exceed the CallShow limit of 3 and hold the alarm; cancelling one
		// brings the count to 3 and it rings.
		Global.CrCfg.Penalty.CallShow = 3;
		receive("<nrOrdList><dataType>100</dataType><mItems length=\"4\">" + ord(1, "a", OLD, null) + ord(2, "b", OLD, null)
				+ ord(3, "c", OLD, null) + ord(4, "d", OLD, null) + "</mItems></nrOrdList>");
		assertEquals(0, ringsAfter(1, 2500));

		receiveState(4, "cancel");
		assertEquals(1, ringsAfter(1, 3000));
	}

	@Test
	public void sameOrderPushedTwiceIsQueuedOnce() {
		CallAlarm alarm = new CallAlarm(ctx, h);
		// Clears the log, so only the log lines written by these pushes are checked.
		ShadowLog.clear();
		String frame = "<nrNew><dataType>11</dataType>" + ord(9, "s", now(), null) + "</nrNew>";
		alarm.push(nrData.desr(frame));
		alarm.push(nrData.desr(frame));
		alarm.push(nrData.desr("<nrOrdList><dataType>100</dataType><mItems length=\"1\">" + ord(9, "s", now(), null) + "</mItems></nrOrdList>"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CallAlarm");
		// The second nrNew and the list carrying the same nSEQ both leave the queue at size 1, so
		// order 9 is held once.
		assertEquals("Data size is 1", logs.get(logs.size() - 1).msg);
		assertEquals("Data size is 1", logs.get(logs.size() - 2).msg);
	}

	@Test
	public void closeEndsTheThread() throws Exception {
		CallAlarm alarm = new CallAlarm(ctx, h);
		alarm.start();
		Thread.sleep(200);
		alarm.close();
		// Waits up to 3 s for the thread to end after close.
		alarm.join(3000);
		assertFalse(alarm.isAlive());
	}
}
