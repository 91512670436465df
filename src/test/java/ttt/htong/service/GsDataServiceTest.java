/*
 * Checks, under Robolectric, that the service recovers by itself when the host restarts it with no
 * intent. The saved preferences file is written first, then the service is created, the in-memory
 * flag is cleared, and onStartCommand runs. The test then waits for the stub server to see a
 * connection, for one new order to arrive, for login, and for two notifications. It also checks
 * that exactly one location listener is registered and that destroying the service removes
 * notifications and the listener and closes the connection.
 */
package ttt.htong.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ttt.htong.gs.Global;
import ttt.htong.gs.pref.prefInfo;

@RunWith(RobolectricTestRunner.class)
public class GsDataServiceTest {
	static final String NEW_ORDER = "<nrNew><dataType>11</dataType><ord><nSEQ>7</nSEQ><FROM>김밥집</FROM>"
			+ "<TO>역삼동 1-2</TO><REG>2026-01-01 09:00:00</REG></ord></nrNew>";

	/**
	 * Kept in a field so tearDown can stop the stub process even when an assertion fails midway.
	 */
	private DispatchStubProcess stub;

	@After
	public void tearDown() {
		Global.Login.ForceLogout = true;
		// Null when the test failed before the stub was constructed.
		if (stub != null) stub.stop();
	}

	@Test
	public void restartedServiceLogsInByItselfAndTalksToTheStandIn() throws Exception {
		// The resource's server-info URL points at the stand-in on this port + 1.
		stub = new DispatchStubProcess(17700, NEW_ORDER);
		Application app = RuntimeEnvironment.getApplication();
		prefInfo saved = new prefInfo();
		saved.saveLogin = true;
		// Must be written before create(), as the service's saved preferences with saveLogin set.
		Files.write(new File(app.getFilesDir(), "prefinfo").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

		ServiceController<GsDataService> sc = Robolectric.buildService(GsDataService.class, null).create();
		// Cleared after create() so the check below proves onStartCommand reloaded the flag from
		// the file rather than keeping it from creation.
		Global.pref.saveLogin = false;
		sc.get().onStartCommand(null, 0, 1);  // the host restarting the sticky service

		assertTrue(Global.pref.saveLogin);
		assertNotNull(stub.await("connected", 10000));
		long end = System.currentTimeMillis() + 10000;
		while (Global.Data.realNewOrdCount() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(1, Global.Data.realNewOrdCount());
		assertTrue(Global.Login.IsLogin);
		assertNotNull(Global.Gps);
		assertNotNull(sc.get().onBind(new Intent()));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The connection state, then the new order's alarm.
		end = System.currentTimeMillis() + 5000;
		while (shadowOf(nm).getAllNotifications().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(2, shadowOf(nm).getAllNotifications().size());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one listener is expected, so a second registration on restart would fail here.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

		// Destroy must undo each registration checked above: notifications, the location listener
		// and the socket.
		sc.destroy();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertNotNull(stub.await("closed", 5000));
	}
}
