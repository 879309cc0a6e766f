/*
 * Fetches a stream server's statistics page on an AsyncTask worker thread, parses it into a
 * TaskResult and hands the result back on the main thread. doInBackground records the url and an
 * error code in fields that onPostExecute reads afterwards, so each instance runs once. The
 * listener constructor reports only through TrackInfoTask; the callback constructor passes a null
 * listener and gets onTrackLoaded or onError instead.
 */
package com.mivorio.dev614192.app737400;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics from its server's /7.html page, whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title" (the title may
 * hold commas). A page that is not such data, or a failed request, gives TaskResult.empty().
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {

	/**
	 * onError gets the stream's url ("html": the address of its 7.html) with code -1 when the page
	 * was not statistics, or -3 when the request failed.
	 */
	interface LoadCallback {
		void onTrackLoaded(TrackResult result);

		void onError(String html, int code);
	}

	/**
	 * Null when built with a listener; onPostExecute then reports only through the superclass.
	 */
	private final LoadCallback callback;
	private String url;
	private int errorCode;

	RemoteTrackInfoTask(OnResultListener listener) {
		super(listener);
		this.callback = null;
	}

	RemoteTrackInfoTask(LoadCallback callback) {
		super(null);
		this.callback = callback;
	}

	@Override
	protected TaskResult doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = read(url);
		} catch (IOException e) {
			errorCode = -3;
			return TaskResult.empty();
		}
		TaskResult result = parse(page);
		if (result == null) {
			errorCode = -1;
			return TaskResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		// Runs first, so a listener, when there is one, is called before the callback.
		super.onPostExecute(result);
		if (callback != null) {
			// Identity test: only the shared empty() instance counts as failure, so a parsed page
			// of zeros with no title still reaches onTrackLoaded.
			if (result == TaskResult.empty()) {
				callback.onError(url, errorCode);
			} else {
				callback.onTrackLoaded(new TrackResult(url, result));
			}
		}
	}

	private static String read(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Keeps scheme, host and port but drops the stream's path and query; a port of -1 (none
		// given) uses the protocol's default.
		URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
		// SHOUTcast servers answer /7.html to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			// HttpURLConnection also throws IOException here for error status codes, which
			// doInBackground turns into code -3.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Returns null when the page's text is not the seven statistics values. */
	static TaskResult parse(String page) {
		// Tags are stripped first; the limit of 7 keeps commas in the title, so
		// "12,1,40,100,9,128,Band - Night Song" gives six numbers and that title.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TaskResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6].trim());
	}
}
