/*
 * Sends both call forms through an ExHttpTransportSE on the superclass's URL, so HTTPS calls also
 * request gzip, unzip the answer and can write it to the response path.
 */
package com.jalveno.commun;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * ExHttpTransportSE over https://host:port/file: the calls go through an ExHttpTransportSE on that URL.
 */
public class ExHttpsTransportSE extends HttpsTransportSE {
	private final ExHttpTransportSE transport;

	public ExHttpsTransportSE(String host, int port, String file, int timeout) {
		super(host, port, file, timeout);
		// url is set by super(), so the inner transport can only be built after it.
		transport = new ExHttpTransportSE(url, timeout);
	}

	public void setSOAPResponsePath(String soapResponsePath) {
		transport.setSOAPResponsePath(soapResponsePath);
	}

	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		transport.call(soapAction, envelope, false);
	}

	public void call(String soapAction, SoapEnvelope envelope, boolean noResult) throws IOException {
		transport.call(soapAction, envelope, noResult);
	}
}
