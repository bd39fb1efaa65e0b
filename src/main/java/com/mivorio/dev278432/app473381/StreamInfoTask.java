package com.mivorio.dev278432.app473381;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the statistics of a Shoutcast v1 stream: executed with the stream's URL, it reads the
 * server's /7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/**
	 * DOTALL lets the body span lines. The greedy group runs to the last </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final int TIMEOUT_MILLIS = 10000;

	StreamInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(final String... urls) {
		try {
			URL stream = new URL(urls[0]);
			// Same protocol, host and port as the stream, with path /7.html; port -1 (none given)
			// keeps the default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// v1 servers send the page only to browsers; other clients get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 10 s for connecting and 10 s per read, so a dead server ends with null instead of
			// hanging the task.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any status other than 200 gives null without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page7 = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page7.write(buffer, 0, n);
				}
				in.close();
				return parse(page7.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The statistics of a /7.html page, or null when it is not one (the song title may hold commas). */
	static TrackInfo2 parse(final String html) {
		Matcher body = BODY.matcher(html);
		if (!body.find()) {
			return null;
		}
		// Limit 7 keeps commas in the title. For example, "12,1,40,100,30,128,Artist, Song" gives
		// fields[6] = "Artist, Song".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		try {
			// Numbers are trimmed of surrounding whitespace. The song title is passed as is.
			return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
