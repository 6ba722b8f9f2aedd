package com.jalveno.commun;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Transport of SoapHelper: asks for a gzip-compressed answer and unzips it. An answer that is not
 * compressed throws UnsupportedEncodingException (the web service's dynamic compression is off).
 * With noResult the unzipped answer is written to the response path instead of being read.
 */
public class ExHttpTransportSE extends HttpTransportSE {
	private String SOAPResponsePath;

	public ExHttpTransportSE(String url, int timeout) {
		super(url, timeout);
	}

	public void setSOAPResponsePath(String soapResponsePath) {
		SOAPResponsePath = soapResponsePath;
	}

	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		call(soapAction, envelope, false);
	}

	public void call(String soapAction, SoapEnvelope envelope, boolean noResult) throws IOException {
		HttpURLConnection connection = post(soapAction, envelope);
		try {
			if (!"gzip".equalsIgnoreCase(connection.getContentEncoding()))
				throw new UnsupportedEncodingException("Réponse du web service non compressée (gzip attendu)");
			try (InputStream in = new GZIPInputStream(connection.getInputStream())) {
				if (noResult==false) envelope.parseResponse(in);
				else try (OutputStream out = new FileOutputStream(SOAPResponsePath)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected HttpURLConnection openConnection() throws IOException {
		HttpURLConnection connection = super.openConnection();
		connection.setRequestProperty("Accept-Encoding", "gzip");
		return connection;
	}
}
