package com.belberex.faceinhole;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import server.StandInServer;

/**
 * Test helper: runs the stand-in server once for the whole JVM (it is kept in the system
 * properties, which every Robolectric sandbox shares) on a fresh copy of src/test/standin, and
 * waits for work that ends on the main looper.
 */
public final class StandIn {
	private static final String SERVERS = "standin.servers";

	public static File data() {
		return new File("target/standin-data");
	}

	public static synchronized void up() throws Exception {
		if (System.getProperties().get(SERVERS) != null) {
			return;
		}
		Path to = data().toPath();
		if (Files.exists(to)) {
			try (Stream<Path> old = Files.walk(to)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Path from = new File("src/test/standin").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.getProperties().put(SERVERS, StandInServer.start(data(), new File("stubs/server.jks")));
	}

	public static synchronized void down() {
		HttpServer[] servers = (HttpServer[]) System.getProperties().remove(SERVERS);
		if (servers != null) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	public static File[] uploads() throws IOException {
		File[] files = new File(data(), "uploads").listFiles();
		return files == null ? new File[0] : files;
	}
}
