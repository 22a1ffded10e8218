package com.renvenor.maghribia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server and hands it to a MetadataListener.
 * The server (scheme://host:port of the stream URL) answers /7.html with one line,
 * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas), inside
 * html/body tags. The listener gets null when the server cannot be reached and
 * StreamInfo.empty() when its answer holds no such line.
 */
final class RemoteInfoTask extends AudioLoadTask<String, StreamInfo> {
	private final MetadataListener listener;

	RemoteInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		String page;
		try {
			URL stream = new URL(params[0]);
			URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// A SHOUTcast v1 server sends the stream itself instead unless the agent says Mozilla.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				page = PlaylistFile.readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return StreamInfo.empty();
		}
		try {
			return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		listener.onMetadata(result);
	}
}
