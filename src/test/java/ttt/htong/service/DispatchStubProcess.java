/*
 * Starts a second JVM running stubs/DispatchStub.java with a port and a file of frames, and
 * collects what it prints. A daemon thread appends each output line to out, and await, awaitCount
 * and count search those lines. The constructor blocks until "listening" appears, and stop
 * destroys the process and waits for it.
 */
package ttt.htong.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs stubs/DispatchStub.java as its user would, and keeps what it prints. */
public class DispatchStubProcess {
	public final List<String> out = new CopyOnWriteArrayList<String>();
	private final Process proc;

	public DispatchStubProcess(int port, String... frames) throws Exception {
		File f = File.createTempFile("frames", ".txt");
		// The frames are written one per line in UTF-8; when none are given, the file is empty.
		Files.write(f.toPath(), List.of(frames), StandardCharsets.UTF_8);
		// Merging stderr puts the stub's errors into out as well. The stub path is relative, so
		// tests must run from the project directory.
		proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DispatchStub.java",
				String.valueOf(port), f.getPath()).redirectErrorStream(true).start();
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null; ) out.add(l);
			} catch (Exception e) { }
		});
		// A daemon thread, so a stub that is never stopped does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		if (await("listening", 20000) == null) throw new IllegalStateException("stub did not start: " + out);
	}

	/** The first printed line containing text, waiting up to ms; null if none came. */
	public String await(String text, long ms) throws InterruptedException {
		return awaitCount(text, 1, ms);
	}

	public String awaitCount(String text, int n, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The do-while checks at least once, so a wait of 0 ms is a single scan.
		do {
			String first = null;
			int c = 0;
			// c++ == 0 keeps only the first match. For lines "recv a" and "recv b" with text
			// "recv" and n = 2, the result is "recv a".
			for (String l : out) if (l.contains(text) && c++ == 0) first = l;
			if (c >= n) return first;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public int count(String text) {
		int c = 0;
		for (String l : out) if (l.contains(text)) c++;
		return c;
	}

	public void stop() {
		proc.destroy();
		try { proc.waitFor(); } catch (InterruptedException e) { }
	}
}
