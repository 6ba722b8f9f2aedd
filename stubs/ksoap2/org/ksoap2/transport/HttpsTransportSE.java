// Stand-in for org.ksoap2.transport.HttpsTransportSE of ksoap2-android (not served by any registry here),
// written for this project from the app's calls: HttpTransportSE to https://host:port/file; the
// certificate is checked by the platform's default trust.
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {
	public HttpsTransportSE(String host, int port, String file, int timeout) {
		super("https://" + host + ":" + port + file, timeout);
	}
}
