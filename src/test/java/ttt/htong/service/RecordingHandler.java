/*
 * Wraps the service's handler so a test can see what the socket client delivers. Every request and
 * client event is recorded before the parent handles it.
 */
package ttt.htong.service;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nn.srv.nrData;

/** The service's handler, noting what the socket client hands it. */
public class RecordingHandler extends ServiceHandler {
	/**
	 * Copy-on-write lets the client thread append while await iterates on the test thread.
	 */
	public final List<Object> got = new CopyOnWriteArrayList<Object>();

	public RecordingHandler(GsCli2 cli, Context ctx) {
		super(cli, ctx, new NotiManager(ctx, "test"));
		cli.setSH(this);
	}

	@Override
	public void handleRequest(nrData r) {
		got.add(r);
		super.handleRequest(r);
	}

	@Override
	public void handleCliEvent(GsCliEvent evt) {
		got.add(evt);
		super.handleCliEvent(evt);
	}

	/**
	 * Returns true once a recorded entry matches the type and equals value; a null value matches
	 * any entry of the type. It scans at least once and sleeps 50 ms between scans.
	 */
	public boolean await(Class<?> type, Object value, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Object o : got) if (type.isInstance(o) && (value == null || value.equals(o))) return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
