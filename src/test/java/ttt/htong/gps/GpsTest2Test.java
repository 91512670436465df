/*
 * Robolectric tests feed simulated GPS fixes to GpsTest2 and check where each fix ends up. A fix
 * can arrive as an XML frame printed by a separate DispatchStubProcess reached through GsCli2. It
 * can also arrive as an nnLoc message sent to whatever Messenger Global.Service is bound to, which
 * the recorder collects in toService. setUp resets Global and enables the GPS provider on the
 * shadow LocationManager. tearDown stops the tracker, sets ForceLogout and kills any stub. Every
 * fix goes through simulate, and service messages appear only while the paused main looper is
 * idled.
 */
package ttt.htong.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nn.srv.Ord;
import nn.srv.nnLoc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import ttt.htong.gs.Global;
import ttt.htong.service.DispatchStubProcess;
import ttt.htong.service.GsCli2;
import ttt.htong.service.GsDataService;
import ttt.htong.service.RecordingHandler;

@RunWith(RobolectricTestRunner.class)
public class GpsTest2Test {
	private Application app;
	private LocationManager lm;
	private ShadowLocationManager slm;
	/**
	 * JUnit builds a new test instance per method, so each test starts with an unstarted tracker
	 * that create(...) must set up before it listens.
	 */
	private GpsTest2 gps = new GpsTest2();
	private DispatchStubProcess stub;
	/**
	 * Filled by the recorder's handler and read by polling loops; the copy-on-write list lets
	 * those reads iterate without locking.
	 */
	private final List<nnLoc> toService = new CopyOnWriteArrayList<nnLoc>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resets the shared static state (Global.Service, Data, TestMode and the rest) that
		// earlier tests changed.
		Global.init(app);
		lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		gps.stop();
		// Leaves the flag set so a client's reconnect loop stops after the test; the next
		// Global.init runs before the next test.
		Global.Login.ForceLogout = true;
		if (stub != null) stub.stop();
	}

	/**
	 * Stamps the fix from the Robolectric SystemClock, which simulate advances, so each later call
	 * carries a later elapsed time.
	 */
	static Location fix(double lon, double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis() + SystemClock.elapsedRealtime());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** Binds Global.Service to a service that only keeps what it is sent. */
	private void bindRecorder() {
		// The handler runs on the main looper and casts each message's obj to nnLoc, so sent fixes
		// are recorded only when that looper is idled.
		Global.Service.onServiceConnected(null,
				new Messenger(new Handler(Looper.getMainLooper(), m -> toService.add((nnLoc) m.obj))).getBinder());
	}

	/**
	 * Moving the clock 11 s first runs due tasks and spaces consecutive fixes; the trailing idle
	 * delivers the listener callbacks and any messages they post.
	 */
	private void simulate(double lon, double lat) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // past the 10 s minimum
		slm.simulateLocation(fix(lon, lat));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the looper on every pass because recorder messages queue there. On timeout it returns
	 * quietly, so a missing message shows up as a failing get(0) afterwards.
	 */
	private void awaitService(int n, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (toService.size() < n && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void fixesReachTheServerAsFrames() throws Exception {
		stub = new DispatchStubProcess(17710);
		GsCli2 cli = new GsCli2(app);
		new RecordingHandler(cli, app);
		assertTrue(cli.connect(new nn.cli.GsSrvInfo("127.0.0.1", 17710, "1", null, "suc", null)));
		// No fix has been received yet, so the last location starts out null.
		assertNull(gps.getLastLocation());

		gps.create(app, cli);
		simulate(127.0271, 37.4979);
		simulate(127.0301, 37.5001);

		assertNotNull(stub.await("<mLon>127.0271</mLon>", 10000));
		// A wait of 0 ms still checks once, and the same printed line must hold both coordinates,
		// so one frame carries longitude and latitude together.
		assertTrue(stub.await("<mLon>127.0271</mLon>", 0).contains("<mLat>37.4979</mLat>"));
		assertNotNull(stub.await("<mLon>127.0301</mLon>", 10000));
		// After the second fix, the global position, the MapActivity statics and getLastLocation
		// all hold the newest coordinates.
		assertEquals(127.0301, Global.MyLastPos.mLon, 1e-9);
		assertEquals(37.5001, MapActivity.mGsLat, 1e-9);
		assertEquals(127.0301, gps.getLastLocation().getLongitude(), 1e-9);
		cli.close();
	}

	@Test
	public void boundServiceTakesTheFixAndWritesItToTheServer() throws Exception {
		stub = new DispatchStubProcess(17700);
		// The service reads saved settings from the "prefinfo" file at start, so saveLogin is
		// written there before the service is built.
		Global.pref.saveLogin = true;
		java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "prefinfo").toPath(), Global.pref.toString().getBytes("UTF-8"));
		GsDataService svc = Robolectric.buildService(GsDataService.class, null).create().get();
		svc.onStartCommand(null, 0, 1);
		assertNotNull(stub.await("connected", 10000));
		// Binds Global.Service to the real service's binder, so fixes from the tracker go through
		// it.
		Global.Service.onServiceConnected(null, svc.onBind(null));

		gps.create(app, null);   // no socket client of its own: only the service can send it
		simulate(126.9780, 37.5665);
		// 126.9780 is expected as "126.978", the way Java prints that double without a trailing
		// zero.
		assertNotNull(stub.await("<mLon>126.978</mLon>", 10000));
		svc.onDestroy();
	}

	@Test
	public void lastKnownFixIsSentAtCreate() throws Exception {
		bindRecorder();
		// The fix is simulated before create, so the tracker sees it only as the provider's last
		// known location and should send it once at create, marked valid.
		simulate(127.1, 37.1);
		gps.create(app, null);
		awaitService(1, 2000);
		assertEquals(127.1, toService.get(0).mLon, 1e-9);
		assertTrue(toService.get(0).mValid);
	}

	@Test
	public void providerDisabledSendsAnInvalidZeroFix() throws Exception {
		bindRecorder();
		// With the provider off, the tracker is expected to send a fix of 0.0 longitude flagged
		// invalid.
		gps.onProviderDisabled(LocationManager.GPS_PROVIDER);
		awaitService(1, 2000);
		assertEquals(0.0, toService.get(0).mLon, 0);
		assertFalse(toService.get(0).mValid);
	}

	/**
	 * Writes a private long field by reflection, so a test can age the tracker's nanoTime stamps
	 * without waiting.
	 */
	private void setNanos(String field, long value) throws Exception {
		java.lang.reflect.Field f = GpsTest2.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(gps, value);
	}

	@Test
	public void checkGpsRestartsUpdatesAfter600sOfSilence() throws Exception {
		gps.create(app, null);
		// With the listener gone and fresh stamps, checkGps must not register again, which the
		// next check confirms.
		lm.removeUpdates(gps);    // the updates are lost
		gps.checkGps(app);
		assertTrue(slm.getLocationUpdateListeners().isEmpty());

		// 601 s puts both stamps past 600 s, so checkGps re-registers exactly one listener.
		setNanos("mLastUpdate", System.nanoTime() - 601_000_000_000L);
		setNanos("mLastRestart", System.nanoTime() - 601_000_000_000L);
		gps.checkGps(app);
		assertEquals(1, slm.getLocationUpdateListeners().size());
	}

	@Test
	public void testModeSendsSimulatedFixesNearTheFirstOrder() throws Exception {
		bindRecorder();
		Ord o = new Ord();
		o.mGstLon = 127.05;
		o.mGstLat = 37.55;
		Global.Data.mMySeq.add(o);

		GpsTest2 off = new GpsTest2();
		// With TestMode still false, doTest on an unstarted tracker must send nothing.
		off.doTest();              // test mode off: nothing
		Global.TestMode = true;
		gps.create(app, null);
		gps.doTest();

		Thread.sleep(20000);       // 15 s without five real fixes, then one every 5 s
		awaitService(1, 4000);
		assertEquals(1, toService.size());
		// The simulated fix must lie within 0.0025 degrees of the first order's coordinates in
		// mMySeq.
		assertEquals(127.05, toService.get(0).mLon, 0.0025);
		assertEquals(37.55, toService.get(0).mLat, 0.0025);
		assertEquals(toService.get(0).mLon, MapActivity.mGsLon, 0);
	}
}
