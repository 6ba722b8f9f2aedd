// Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not served by any registry here),
// written for this project from the app's calls: POSTs an envelope's request to a URL with the SOAPAction
// header and a timeout, and reads the answer into the envelope. post/openConnection let subclasses read
// the answer their own way or add request headers.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	protected final String url;
	/** Milliseconds, to connect and to read. */
	protected final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection connection = post(soapAction, envelope);
		try (InputStream in = connection.getInputStream()) {
			envelope.parseResponse(in);
		} finally {
			connection.disconnect();
		}
	}

	protected HttpURLConnection openConnection() throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** POSTs the envelope's request; gives the connection with its answer pending, or throws on an HTTP error. */
	protected HttpURLConnection post(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequest();
		HttpURLConnection connection = openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(request.length);
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			String message = "HTTP " + status + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}
}
