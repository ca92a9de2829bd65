/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which Robolectric's android-all
 * lacks. It sends the request over HttpURLConnection, so Java's http.proxyHost and http.proxyPort
 * settings apply, and hands back httpcore's response.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {
	private final String userAgent;

	private AndroidHttpClient(String userAgent) {
		this.userAgent = userAgent;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		try {
			connection.setRequestMethod(request.getMethod());
			// Only the method and this User-Agent are sent. The real client also sends the
			// request's own headers and body.
			connection.setRequestProperty("User-Agent", userAgent);
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code,
					connection.getResponseMessage());
			response.setEntity(new ByteArrayEntity(in == null ? new byte[0] : in.readAllBytes()));
			return response;
		} finally {
			connection.disconnect();
		}
	}

	public void close() {
	}
}
