/*
 * Starts one HttpServer on a free localhost port for the whole class. Its handler parses each SOAP
 * request, keeps the SOAPAction and Accept-Encoding headers, and answers an envelope for the
 * method it finds, gzip-compressed unless a test clears gzip. The tests call SoapHelper against
 * that url and check decoded strings and objects, the noResult file, and the
 * UnsupportedEncodingException thrown on an uncompressed answer. @Before turns gzip back on, so
 * only the test that clears it sees plain answers.
 */
package com.jalveno.commun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** SoapHelper through ExHttpTransportSE against a small SOAP endpoint that echoes its parameters. */
public class SoapHelperTest {
	private static HttpServer server;
	private static String url;
	private static volatile boolean gzip;
	/**
	 * Written on the server's thread and read by the test once the call returns; lastAnswer is the
	 * uncompressed envelope exactly as sent.
	 */
	private static volatile String soapAction, acceptEncoding, lastAnswer;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system choose a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ws/Service.asmx", SoapHelperTest::answer);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/ws";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void compressed() {
		gzip = true;
	}

	/** WS_Echo answers its parameter texte as a string; any other method a Fiche object holding idPer. */
	private static void answer(HttpExchange exchange) throws IOException {
		soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
		acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		Element method;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets Body be found by the SOAP envelope namespace whatever
			// prefix the request uses; its first child is taken as the method element.
			factory.setNamespaceAware(true);
			method = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
		} catch (Exception e) {
			throw new IOException(e);
		}
		String name = method.getLocalName();
		// The echoed text is escaped so it comes back as character data; the other answer carries
		// an escaped ampersand and an empty element for the decoding checks.
		String result = name.equals("WS_Echo") ? escape(param(method, "texte"))
				: "<IdPer>" + param(method, "idPer") + "</IdPer><Nom>Dupont &amp; fils</Nom><Vide/>";
		lastAnswer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><" + name + "Response xmlns=\"www.vendor.example/\"><" + name + "Result>" + result
				+ "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
		byte[] body = lastAnswer.getBytes(StandardCharsets.UTF_8);
		if (gzip) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		// Length 0 sends a chunked body, since the compressed size isn't known before writing.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String param(Element method, String name) {
		return method.getElementsByTagNameNS("www.vendor.example/", name).item(0).getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> params(String key, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		return params;
	}

	@Test
	public void stringAnswer() throws Exception {
		// The text holds markup characters, quotes and an accented letter, so it must survive
		// request encoding, the escaped answer and UTF-8 both ways.
		assertEquals("<Device> & \"été\"", SoapHelper.RequestStringWebService("WS_Echo", url, params("texte", "<Device> & \"été\"")).toString());
		assertEquals("www.vendor.example/WS_Echo", soapAction);
		assertEquals("gzip", acceptEncoding);
	}

	@Test
	public void objectAnswer() throws Exception {
		SoapObject fiche = SoapHelper.RequestSoapWebService("WS_Fiche", url + "/", params("idPer", 301));
		assertEquals(301, SoapHelper.getInt(fiche, "IdPer"));
		assertEquals("Dupont & fils", SoapHelper.getString(fiche, "Nom"));
		// An empty element reads as the empty string, and an element absent from the answer reads
		// as -1.
		assertEquals("", SoapHelper.getString(fiche, "Vide"));
		assertEquals(-1, SoapHelper.getInt(fiche, "Absent"));
	}

	@Test
	public void noResultWritesTheAnswerFile() throws Exception {
		File file = tmp.newFile("response.xml");
		// The file first holds 5000 x's, far more than the answer, so the equality only holds if
		// the write truncates the old content.
		Files.write(file.toPath(), new String(new char[5000]).replace('\0', 'x').getBytes(StandardCharsets.UTF_8));
		SoapHelper.setSOAPResponsePath(file.getPath());
		assertNull(SoapHelper.RequestSoapWebService("WS_Liste", url, params("idPer", 7), true));
		assertEquals(lastAnswer, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uncompressedAnswerThrows() throws Exception {
		gzip = false;
		assertThrows(UnsupportedEncodingException.class, () -> SoapHelper.RequestStringWebService("WS_Echo", url, params("texte", "O")));
		// Even with a valid response path the noResult call throws, because the encoding check
		// comes before the file is opened.
		SoapHelper.setSOAPResponsePath(tmp.newFile("response.xml").getPath());
		assertThrows(UnsupportedEncodingException.class, () -> SoapHelper.RequestSoapWebService("WS_Liste", url, params("idPer", 7), true));
	}
}
