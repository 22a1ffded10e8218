package com.renvenor.maghribia;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Makes sure the remote audio host stand-in (stubs/RemoteAudioHost.java) answers on
 * 127.0.0.1:8765 for a test: if nothing answers there, it starts the host from the project
 * root and stops it when the JVM exits.
 */
public final class RemoteHost {
	public static final String URL = "http://127.0.0.1:8765/";

	private static Process process;

	private RemoteHost() {
	}

	public static synchronized void ensureRunning() throws IOException, InterruptedException {
		if (answers()) {
			return;
		}
		if (process == null || !process.isAlive()) {
			String java = new File(System.getProperty("java.home"), "bin/java").getPath();
			process = new ProcessBuilder(java, "stubs/RemoteAudioHost.java", "8765")
					.redirectErrorStream(true)
					.redirectOutput(new File("target", "remote-audio-host.log"))
					.start();
			final Process started = process;
			Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		}
		for (int i = 0; i < 600 && !answers(); i++) {
			if (!process.isAlive() && !answers()) {
				throw new IllegalStateException("remote audio host stopped, see target/remote-audio-host.log");
			}
			Thread.sleep(100);
		}
		if (!answers()) {
			throw new IllegalStateException("remote audio host does not answer on " + URL);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 8765), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
