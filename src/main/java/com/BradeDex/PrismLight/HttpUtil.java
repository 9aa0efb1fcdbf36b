package com.BradeDex.PrismLight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Posts forms over HTTP.
 */
public final class HttpUtil {

	/**
	 * Posts the parameters to the URL as a form.
	 * 
	 * @return The body of the answer.
	 * @throws IOException When the server can't be reached or answers with an error status.
	 */
	public static InputStream sendRequest(URL url, Map params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Separators go only between pairs, so an empty map posts an empty body.
			if (form.length() > 0) {
				form.append('&');
			}
			// String.valueOf sends a null key or value as the text "null".
			form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();

		// This call sends the request and waits for the status line.
		int status = connection.getResponseCode();
		// Only 4xx and 5xx statuses throw; every other status returns its body.
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("Server answered " + status + ".");
		}
		// The caller owns this stream and must close it.
		return connection.getInputStream();
	}

}
