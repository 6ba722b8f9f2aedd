// Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (not served by any registry here), written for
// this project from the app's calls: the SOAP 1.1 version constant, and what a transport asks of an envelope.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** The request document to POST, in UTF-8. */
	public abstract byte[] createRequest() throws IOException;

	/** Reads the answer document; a SOAP Fault throws. */
	public abstract void parseResponse(InputStream in) throws IOException;
}
