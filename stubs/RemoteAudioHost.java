/*
 * Stand-in for the remote audio host that the playlists point at. It replaces the remote web
 * server (the .m3u/.pls lists that expand into tracks, the audio files that the cache downloads
 * and the player streams) and the SHOUTcast-style live stream with its /7.html status line that
 * the track-info dialog reads.
 *
 * Run from the project root:  java stubs/RemoteAudioHost.java [port]   (default 8765, 127.0.0.1)
 *
 * /<file>   a file of stubs/remote/ (HEAD, GET, Range -> 206, 404 when missing)
 * /, /dir/  a text/html page listing the folder (not audio)
 * /live     stubs/remote/live.ogg streamed in a loop at its bitrate, with icy- headers
 * /7.html   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteAudioHost {
	static final Path ROOT = Paths.get("stubs", "remote").toAbsolutePath().normalize();
	static final Path SOURCE = ROOT.resolve("live.ogg");
	static final int MAX_LISTENERS = 32;
	static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	static int listeners, peak;
	static final Set<String> addresses = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", RemoteAudioHost::file);
		server.createContext("/live", RemoteAudioHost::live);
		server.createContext("/7.html", RemoteAudioHost::status);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Remote audio host stand-in on http://127.0.0.1:" + port + "/ serving " + ROOT);
	}

	static void file(HttpExchange ex) throws IOException {
		Path path = ROOT.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!path.startsWith(ROOT) || !Files.exists(path)) {
			send(ex, 404, "text/html", "<html><body>Not found</body></html>");
		} else if (Files.isDirectory(path)) {
			StringBuilder page = new StringBuilder("<html><body><ul>");
			try (var names = Files.list(path)) {
				names.sorted().forEach(p -> page.append("<li>").append(p.getFileName()).append("</li>"));
			}
			send(ex, 200, "text/html", page.append("</ul></body></html>").toString());
		} else {
			byte[] data = Files.readAllBytes(path);
			int from = 0, to = data.length - 1, code = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m != null && m.matches()) {
				from = Integer.parseInt(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Integer.parseInt(m.group(2)));
				}
				if (from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
					ex.sendResponseHeaders(416, -1);
					ex.close();
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Type", type(path.toString()));
			body(ex, code, data, from, to - from + 1);
		}
	}

	static void live(HttpExchange ex) throws IOException {
		if (!Files.exists(SOURCE)) {
			send(ex, 404, "text/html", "<html><body>Stream offline</body></html>");
			return;
		}
		byte[] data = Files.readAllBytes(SOURCE);
		int bitrate = Math.max(1, bitrate(data));
		ex.getResponseHeaders().set("Content-Type", "audio/ogg");
		ex.getResponseHeaders().set("icy-name", title(data));
		ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		ex.getResponseHeaders().set("icy-pub", "0");
		ex.sendResponseHeaders(200, 0);
		synchronized (RemoteAudioHost.class) {
			peak = Math.max(peak, ++listeners);
		}
		addresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
		try (OutputStream out = ex.getResponseBody()) {
			while (true) {
				for (int i = 0; i < data.length; i += 1024) {
					int n = Math.min(1024, data.length - i);
					out.write(data, i, n);
					out.flush();
					Thread.sleep(n * 8L / bitrate);
				}
			}
		} catch (IOException | InterruptedException gone) {
			// the client stopped reading
		} finally {
			synchronized (RemoteAudioHost.class) {
				listeners--;
			}
			ex.close();
		}
	}

	static void status(HttpExchange ex) throws IOException {
		boolean on = Files.exists(SOURCE);
		byte[] data = on ? Files.readAllBytes(SOURCE) : new byte[0];
		String line;
		synchronized (RemoteAudioHost.class) {
			line = listeners + "," + (on ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + addresses.size()
					+ "," + bitrate(data) + "," + (on ? title(data) : "");
		}
		send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	// Nominal bitrate (kbps) from the Vorbis identification header.
	static int bitrate(byte[] data) {
		int i = indexOf(data, "\u0001vorbis") + 20;
		return i < 20 || i + 4 > data.length ? 0 : le(data, i) / 1000;
	}

	// TITLE from the Vorbis comment header, else the file name.
	static String title(byte[] data) {
		int i = indexOf(data, "\u0003vorbis");
		if (i >= 0) {
			i += 7;
			i += 4 + le(data, i);
			int n = le(data, i);
			i += 4;
			for (int k = 0; k < n; k++) {
				int len = le(data, i);
				String c = new String(data, i + 4, len, StandardCharsets.UTF_8);
				if (c.regionMatches(true, 0, "TITLE=", 0, 6)) {
					return c.substring(6);
				}
				i += 4 + len;
			}
		}
		return SOURCE.getFileName().toString();
	}

	static int le(byte[] d, int i) {
		return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8 | (d[i + 2] & 0xff) << 16 | (d[i + 3] & 0xff) << 24;
	}

	static int indexOf(byte[] data, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		outer:
		for (int i = 0; i + b.length <= data.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (data[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static String type(String name) {
		if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (name.endsWith(".pls")) {
			return "audio/x-scpls";
		}
		return "application/octet-stream";
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		body(ex, code, data, 0, data.length);
	}

	static void body(HttpExchange ex, int code, byte[] data, int from, int length) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, length);
			ex.getResponseBody().write(data, from, length);
		}
		ex.close();
	}
}
