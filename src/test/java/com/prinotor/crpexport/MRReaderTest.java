/*
 * Drives MRReader with a fake audio jack: the ShadowAudioRecord source feeds the capture thread
 * samples from the jack queue, or silence when it is empty, and swipe turns a track into a pulse
 * train. The tests run a swipe through capture, pause, resume and stop, and feed it straight to
 * handle on several handler kinds. They also reject bad parity and short tracks, refuse a start
 * with no key, and check ValAccHandler's moving sum, while Got records what the listener hears.
 */
package com.prinotor.crpexport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MRReaderTest {
	/**
	 * Start sentinel, 16 digits, separator, 4 digits and end sentinel; listeners are expected to
	 * get it without the two sentinels.
	 */
	static final String TRACK = ";1234567890123456=2512?";

	private Context ctx;
	private MRReader reader;
	private final Got got = new Got();
	/** What the audio jack hears next; silence when empty. */
	private final ConcurrentLinkedQueue<Short> jack = new ConcurrentLinkedQueue<Short>();

	/**
	 * Copy-on-write lists, because the capture thread appends while the test thread reads.
	 */
	static class Got implements OnReadListener {
		final List<String> reads = new CopyOnWriteArrayList<String>();
		final List<String> events = new CopyOnWriteArrayList<String>();
		public void onMRRead(char[] d, short n) { reads.add(new String(d, 0, n)); }
		public void onMRStatusChanged(int o, int n) { events.add(o + "->" + n); }
		public void onMRStop() { events.add("stop"); }
	}

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				// Holding the jack lock while play enqueues means a read never takes half a swipe;
				// unfilled slots become silence, and every call reports a full buffer.
				synchronized (jack) {
					for (int i = 0; i < size; i++) {
						Short s = jack.poll();
						buf[off + i] = s != null ? s : 0;
					}
				}
				try { Thread.sleep(2); } catch (InterruptedException e) { }
				return size;
			}
		});
		reader = new MRReader(ctx);
		reader.attachOnReadListener(got);
	}

	@After
	public void tearDown() {
		reader.stop();
	}

	/** A swipe: each magnetisation flip of the F2F track becomes a pulse of alternating sign. */
	static short[] swipe(String track, int badParityAt) {
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) bits.add(0);
		for (int k = 0; k < track.length(); k++) {
			int v = track.charAt(k) - '0';
			for (int i = 0; i < 4; i++) bits.add(v >> i & 1);
			// Odd parity: the bit is 1 when the four data bits hold an even count of ones, so '1'
			// (one set bit) gets 0; the character at badParityAt gets the opposite bit.
			bits.add((Integer.bitCount(v) % 2 == 0) != (k == badParityAt) ? 1 : 0);
		}
		for (int i = 0; i < 20; i++) bits.add(0);
		int cell = 40;
		short[] s = new short[(bits.size() + 2) * cell];
		int sign = 1;
		int t = cell;
		// F2F: every cell starts with a flip, a 1 bit adds a second flip mid-cell, and each flip
		// reverses the sign.
		for (int b : bits) {
			sign = pulse(s, t, sign);
			if (b == 1) sign = pulse(s, t + cell / 2, sign);
			t += cell;
		}
		pulse(s, t, sign);
		return s;
	}

	private static int pulse(short[] s, int at, int sign) {
		// A triangle 11 samples wide peaking at 8000, for example 4000 three samples off centre;
		// += lets nearby pulses add.
		for (int i = -5; i <= 5; i++) s[at + i] += (short) (sign * 8000 * (6 - Math.abs(i)) / 6);
		return -sign;
	}

	private void play(short[] s) {
		synchronized (jack) {
			for (short v : s) jack.add(v);
		}
	}

	/**
	 * Waits for the jack to drain, then a further 200 ms for the capture thread to decode the tail
	 * and call the listener.
	 */
	private void awaitHeard(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!jack.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		Thread.sleep(200);
	}

	@Test
	public void swipeThroughTheCaptureThreadReachesTheListener() throws Exception {
		assertTrue(reader.startCapture());
		assertTrue(reader.isRecording());
		play(swipe(TRACK, -1));
		awaitHeard(5000);
		assertEquals(List.of("1234567890123456=2512"), got.reads);
		assertEquals("0->1", got.events.get(0));

		reader.pause();
		play(swipe(TRACK, -1));
		awaitHeard(5000);
		// While paused, the played swipe yields no new read.
		assertEquals(1, got.reads.size());
		reader.resume();
		play(swipe(TRACK, -1));
		awaitHeard(5000);
		assertEquals(2, got.reads.size());

		reader.stop();
		long end = System.currentTimeMillis() + 3000;
		while (!got.events.contains("stop") && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(got.events.contains("stop"));
	}

	@Test
	public void everyHandlerKindDecodesTheSwipe() {
		short[] s = swipe(TRACK, -1);
		assertTrue(reader.handle(s, s.length));
		ReaderHandler[] kinds = {
				new ReadHandler6(got, 0.8F, 1.05F, 0.95F, 1.05F, 1, new ValHandler(), 200L),
				new ReadHandler6(got, 0.8F, 1.05F, 0.95F, 1.05F, 1, new ValAccHandler(10), 5010L),
				new ReadHandler2(got, new ValAccHandler(10), 5010L),
				new ReadHandler2(got, new ValAccHandler(20), 10020L),
				new ReadHandler2(got, new ValHandler(), 200L)};
		for (ReaderHandler h : kinds) {
			h.reset();
			assertTrue(h.handle(s, s.length));
		}
		// One read from reader.handle plus one from each of the five handlers.
		assertEquals(6, got.reads.size());
		for (String r : got.reads) assertEquals("1234567890123456=2512", r);
	}

	@Test
	public void parityErrorOrShortTrackIsNotDelivered() {
		// Index 20 of TRACK is the '1' in 2512, whose parity bit is flipped.
		short[] bad = swipe(TRACK, 20);
		reader.handle(bad, bad.length);
		short[] shortTrack = swipe(";12345678901234?", -1);
		// Clears the state left by the bad swipe before the 14-digit track.
		reader.reset();
		reader.handle(shortTrack, shortTrack.length);
		assertTrue(got.reads.isEmpty());
	}

	@Test
	public void startWithoutKeyIsRefusedAndCapturesNothing() throws Exception {
		MRReader.authKey("");
		reader.start();
		long end = System.currentTimeMillis() + 5000;
		// The refusal toast is posted to the main looper, so the loop idles it until a toast shows
		// or five seconds pass.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("인증 설정 후 사용하세요.", ShadowToast.getTextOfLatestToast());
		assertFalse(reader.isRecording());
	}

	@Test
	public void valAccHandlerKeepsAMovingSum() {
		ValAccHandler v = new ValAccHandler(3);
		assertEquals(1, v.set(1));
		assertEquals(3, v.set(2));
		assertEquals(6, v.set(3));
		assertEquals(9, v.set(4));
		assertEquals(9, v.get());
		v.reset();
		assertEquals(0, v.get());
	}
}
