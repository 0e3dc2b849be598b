/*
 * Posts form parameters as a UTF-8 urlencoded body and later reads the reply line by line, with
 * the open HttpURLConnection held in a static field between the two calls. sendPostRequest must
 * run first: it opens the connection and writes the body, and readMultipleLinesRespone then
 * fetches the status, reads the stream and disconnects.
 */
package com.dalnevo.utilities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends a form-encoded POST and reads the reply's lines; the connection is kept between the two
 * calls.
 */
public class HttpUtility {

	private static final String TAG = "HttpUtility";
	/**
	 * Set by sendPostRequest and cleared after each read, so only one request can be pending at a
	 * time.
	 */
	private static HttpURLConnection httpConn;

	public static void sendPostRequest(String requestURL, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Pairs are joined with '&', so {a=1, b="x y"} gives "a=1&b=x+y"; a null map sends
				// an empty body.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		}
		Log.v(TAG, "POST " + requestURL);
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = httpConn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
	}

	/**
	 * The reply's lines (an error status's body too), then the connection is closed.
	 */
	public static String[] readMultipleLinesRespone() throws IOException {
		if (httpConn == null) {
			throw new IOException("No request sent.");
		}
		try {
			// A status of 400 or higher reads the error stream, which can be null; in that case
			// the result is an empty array.
			InputStream is = httpConn.getResponseCode() >= 400 ? httpConn.getErrorStream() : httpConn.getInputStream();
			List<String> response = new ArrayList<String>();
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
				reader.close();
			}
			return response.toArray(new String[0]);
		} finally {
			httpConn.disconnect();
			httpConn = null;
		}
	}
}
