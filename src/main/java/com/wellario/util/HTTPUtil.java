package com.wellario.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a form-encoded POST and returns the body of a 200 answer as text, throwing IOException for
 * any other status or network failure.
 */
public class HTTPUtil {

	/** Posts the parameters as a form and returns the answer's body. */
	public static String performPostRequest(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs follow the map's iteration order. For example, a="x y" and b=null give "a=x+y&b=".
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
			if (param.getValue() != null) body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Output must be enabled before getOutputStream; the body is written and closed before
			// the response code is read.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Only 200 counts as success, so other 2xx codes also throw.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return DataUtil.readString(connection.getInputStream());
		} finally {
			// The connection is released even when reading or the status check throws.
			connection.disconnect();
		}
	}
}
