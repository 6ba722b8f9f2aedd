/*
 * Stand-in for the app's back-end, written for this project: the SOAP 1.1 web service that
 * com.jalveno.commun.SoapHelper calls at UrlWS + "/Service.asmx" (namespace www.vendor.example/), and
 * the download of the update package (GET of the apk folder, or FTP through Apache FtpServer with --ftp).
 * Every answer is computed from its data files (stubs/server/data: settings.properties, blocked.txt,
 * <code>_I.xml and <code>_F.xml in the element names of the app's own I_ and F_ files) and from its
 * state folder, where received pointages, contact edits and purges are kept while it runs.
 * Every SOAP answer is gzip-compressed. A licence server stand-in always refuses: WS_TestLicence is "N".
 * Start alone: server.StandIn --port N [--ftp] [--state DIR]; in tests: StandIn.start(port, stateDir, apkDir, ftp).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandIn
{
	static final String NS = "www.vendor.example/";
	/** Folder served as the apk folder over HTTP (UrlWS + "/apk/") and FTP. */
	static final String APK_FOLDER = "apk";
	/** Champ numbers of WS_SetContactData (EditionContactData.EditedField order). */
	static final String[] CHAMPS = { "LibNumTel1Dom", "LibNumTel2Dom", "LibNumMobDom", "LibNumTel1Pro", "LibNumTel2Pro", "LibNumMobPro" };
	static final String[] SECTIONS = { "Libelles", "UnitesExcl", "Motifs", "Inscriptions", "Transports", "TrajetsSequence", "Passages", "TrajetsArret" };
	static final Pattern APK_NAME = Pattern.compile("CMO_(\\d[\\w.]*)\\.apk");

	/** Read-only data: settings, blocked Uids at start, reference data per device code. */
	public static File DataDir = new File("stubs/server/data");
	/** State folder: blocked.txt, purges.txt, contacts.properties, pointages_<code>.xml. */
	public File StateDir;
	public File ApkDir = new File("stubs/server/apk");
	/** WS_TestVersion answers "N" below this version (from settings VersionMin). */
	public String VersionMin;
	/** Names of the methods received, in order. */
	public final List<String> Appels = Collections.synchronizedList(new ArrayList<String>());

	Properties settings = new Properties();
	HttpServer http;
	FtpServer ftp;
	int ftpPort = -1;

	public static StandIn start(int port) throws Exception
	{
		return start(port, Files.createTempDirectory("standin").toFile(), null, false);
	}

	/** stateDir: a fresh or kept state folder; apkDir: null for stubs/server/apk. */
	public static StandIn start(int port, File stateDir, File apkDir, boolean withFtp) throws Exception
	{
		StandIn s = new StandIn();
		s.StateDir = stateDir;
		if (apkDir != null) s.ApkDir = apkDir;
		stateDir.mkdirs();
		try (InputStream in = new FileInputStream(new File(DataDir, "settings.properties"))) { s.settings.load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
		s.VersionMin = s.settings.getProperty("VersionMin", "0");
		File blocked = new File(stateDir, "blocked.txt");
		if (!blocked.exists()) Files.copy(new File(DataDir, "blocked.txt").toPath(), blocked.toPath());
		InetAddress local = InetAddress.getLoopbackAddress();
		s.http = HttpServer.create(new InetSocketAddress(local, port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		if (withFtp) s.startFtp(local);
		return s;
	}

	public void stop()
	{
		http.stop(0);
		if (ftp != null) ftp.stop();
	}

	public String url()
	{
		return "http://localhost:" + http.getAddress().getPort() + "/ws";
	}

	public static void main(String[] args) throws Exception
	{
		int port = 0;
		boolean withFtp = false;
		File state = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--ftp")) withFtp = true;
			else if (args[i].equals("--state")) state = new File(args[++i]);
			else throw new IllegalArgumentException("usage: StandIn --port N [--ftp] [--state DIR]");
		}
		StandIn s = start(port, state != null ? state : Files.createTempDirectory("standin").toFile(), null, withFtp);
		System.out.println("Stand-in du web service : " + s.url() + " (état : " + s.StateDir + (s.ftp != null ? ", FTP port " + s.ftpPort : "") + ")");
	}

	void startFtp(InetAddress local) throws Exception
	{
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress(local.getHostAddress());
		lf.setPort(Integer.parseInt(settings.getProperty("FtpPort", "0")));
		f.addListener("default", lf.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(settings.getProperty("FtpUser"));
		u.setPassword(settings.getProperty("FtpPassword"));
		u.setHomeDirectory(ApkDir.getAbsolutePath());
		users.save(u);
		f.setUserManager(users);
		ftp = f.createServer();
		ftp.start();
		ftpPort = f.getListener("default").getPort();
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex)
	{
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET")) serveApk(ex, path);
			else if (ex.getRequestMethod().equals("POST") && path.endsWith("/Service.asmx")) soap(ex);
			else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	void serveApk(HttpExchange ex, String path) throws Exception
	{
		String[] parts = path.split("/");
		File f = parts.length >= 2 && parts[parts.length - 2].equals(APK_FOLDER) ? new File(ApkDir, parts[parts.length - 1]) : null;
		if (f == null || !f.isFile()) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), false);
		else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()), false);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body, boolean gzip) throws Exception
	{
		if (gzip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(bos)) { z.write(body); }
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	void soap(HttpExchange ex) throws Exception
	{
		String method = "?";
		String envelope;
		int code = 200;
		try {
			Element body = null;
			for (Element e : children(parse(ex.getRequestBody()).getDocumentElement()))
				if (e.getLocalName().equals("Body")) body = e;
			Element call = children(body).get(0);
			method = call.getLocalName();
			Properties p = new Properties();
			for (Element e : children(call)) p.setProperty(e.getLocalName(), e.getTextContent());
			Appels.add(method);
			String result = answer(method, p);
			envelope = "<" + method + "Response xmlns=\"" + NS + "\">"
					+ (result == null ? "" : "<" + method + "Result>" + result + "</" + method + "Result>")
					+ "</" + method + "Response>";
		} catch (Exception e) {
			code = 500;
			envelope = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(method + " : " + e) + "</faultstring></soap:Fault>";
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ envelope + "</soap:Body></soap:Envelope>";
		send(ex, code, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), true);
	}

	// ---------------------------------------------------------------- methods

	/** The content of the Result element (escaped text or elements), or null for no Result element. */
	synchronized String answer(String method, Properties p) throws Exception
	{
		Element device = p.containsKey("xmlDevice") ? parse(p.getProperty("xmlDevice")).getDocumentElement() : null;
		String cod = device == null ? "" : text(device, "CodPeriph", "");
		int date = device == null ? 0 : Integer.parseInt(text(device, "Date", new SimpleDateFormat("yyyyMMdd").format(new Date())));
		switch (method) {
			case "WS_Test":
				return esc("Service (stand-in) disponible - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			case "WS_TestBlocage":
				return lines(new File(StateDir, "blocked.txt")).contains(p.getProperty("adresseMAC")) ? "O" : "N";
			case "WS_InformerPurge": {
				String uid = p.getProperty("adresseMAC");
				append(new File(StateDir, "purges.txt"), uid + "\t" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
				Set<String> blocked = lines(new File(StateDir, "blocked.txt"));
				blocked.remove(uid);
				Files.write(new File(StateDir, "blocked.txt").toPath(), blocked);
				return "O";
			}
			case "WS_TestLicence":
				return "N";
			case "WS_TestVersion":
				return compareVersions(p.getProperty("strVersion"), VersionMin) < 0 ? "N" : "O";
			case "WS_GetPass":
				return esc(settings.getProperty(cod + ".MdpAdmin", ""));
			case "WS_GetPassPrincipal": {
				String mdp = settings.getProperty(cod + ".MdpPrincipal", "");
				if (mdp.isEmpty()) return "";
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-512").digest(mdp.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
				return hex.toString();
			}
			case "WS_GetApkMAJ": {
				String best = null;
				for (String name : apkNames())
					if (compareVersions(apkVersion(name), p.getProperty("strVersionApk")) > 0 && (best == null || compareVersions(apkVersion(name), apkVersion(best)) > 0)) best = name;
				return best == null ? null : esc(best);
			}
			case "WS_GetApkSize": {
				String name = p.getProperty("apkName");
				if (!apkNames().contains(name)) throw new Exception("paquet inconnu " + name);
				return String.valueOf(new File(ApkDir, name).length());
			}
			case "WS_GetApkInfo":
				return "<string>" + (ftp != null ? "localhost" : "") + "</string><string>" + esc(ftp != null ? settings.getProperty("FtpUser") : "")
						+ "</string><string>" + esc(ftp != null ? settings.getProperty("FtpPassword") : "") + "</string><string>" + (ftp != null ? "" : APK_FOLDER)
						+ "</string><string>" + (ftp != null ? String.valueOf(ftpPort) : "") + "</string>";
			case "WS_GetPointableEtFiche": {
				Document i = data(cod, "I"), f = data(cod, "F");
				for (Element e : byName(i, "DatTmpsoldeCfa"))
					if (!e.getTextContent().trim().equals("-1")) e.setTextContent(String.valueOf(date));
				return xml(i.getDocumentElement()) + xml(f.getDocumentElement());
			}
			case "WS_GetPointablePersonne": {
				StringBuilder sb = new StringBuilder();
				for (Element ins : byName(data(cod, "I"), "TTabletInscrit")) {
					if (!text(ins, "IdPer", "").equals(p.getProperty("idPer"))) continue;
					for (Element e : children(ins)) {
						if (e.getTagName().equals("Inscrunites")) ins.getOwnerDocument().renameNode(e, null, "Unites");
						else if (text(ins, "HasSoldeCfa", "N").equals("N") && (e.getTagName().equals("MntTmpsoldeCfa") || e.getTagName().equals("DatTmpsoldeCfa"))) ins.removeChild(e);
						else if (e.getTagName().equals("DatTmpsoldeCfa")) e.setTextContent(String.valueOf(date));
					}
					sb.append(xml(ins));
				}
				if (sb.length() == 0) throw new Exception("aucune inscription pour idPer " + p.getProperty("idPer"));
				return sb.toString();
			}
			case "WS_GetFichePersonne": {
				for (Element per : byName(data(cod, "F"), "Personne")) {
					if (!text(per, "IdPer", "").equals(p.getProperty("idPer"))) continue;
					StringBuilder sb = new StringBuilder();
					for (Element e : children(per)) {
						String name = e.getTagName().equals("Representant1") ? "Rep1" : e.getTagName().equals("Representant2") ? "Rep2" : e.getTagName().equals("Residence") ? "Reside" : null;
						if (name == null) { sb.append(xml(e)); continue; }
						sb.append("<" + name + ">");
						for (Element c : children(children(e).get(0))) sb.append(xml(c));
						sb.append("</" + name + ">");
					}
					return sb.toString();
				}
				throw new Exception("personne inconnue " + p.getProperty("idPer"));
			}
			case "WS_SetContactData": {
				int champ = Integer.parseInt(p.getProperty("champ"));
				boolean known = false;
				for (Element c : byName(data(cod, "F"), "TTabletContact"))
					known |= text(c, "IdPer", "").equals(p.getProperty("idPer"));
				if (!known || champ < 0 || champ >= CHAMPS.length) return "N";
				Properties edits = contactEdits();
				edits.setProperty(p.getProperty("idPer") + "." + CHAMPS[champ], p.getProperty("newValue"));
				try (OutputStream os = new FileOutputStream(new File(StateDir, "contacts.properties"))) { edits.store(new OutputStreamWriter(os, StandardCharsets.UTF_8), "WS_SetContactData"); }
				return "O";
			}
			case "WS_SetPointages": {
				File file = new File(StateDir, "pointages_" + cod.replaceAll("[^\\w-]", "_") + ".xml");
				Document stored = file.exists() ? parse(new FileInputStream(file)) : parse("<TabletPointages/>");
				Set<String> keys = new HashSet<String>();
				for (Element tp : byName(stored, "TabletPointage")) keys.add(key(tp));
				for (Element tp : byName(parse(p.getProperty("xmlTabletPointages")), "TabletPointage"))
					if (keys.add(key(tp))) stored.getDocumentElement().appendChild(stored.importNode(tp, true));
				Files.write(file.toPath(), xml(stored.getDocumentElement()).getBytes(StandardCharsets.UTF_8));
				return "O";
			}
			case "WS_GetPointages": {
				Set<String> ids = new HashSet<String>();
				for (Element e : byName(parse(p.getProperty("xmlIdIns")), "int")) ids.add(e.getTextContent().trim());
				StringBuilder sb = new StringBuilder("<TabletPointages>");
				File[] files = StateDir.listFiles((d, n) -> n.startsWith("pointages_") && n.endsWith(".xml"));
				for (File file : files)
					for (Element tp : byName(parse(new FileInputStream(file)), "TabletPointage"))
						if (ids.contains(text(tp, "IdIns", "")) && text(tp, "DatConsoTap", "").equals(String.valueOf(date))) sb.append(xml(tp));
				return sb.append("</TabletPointages>").toString();
			}
			default:
				throw new Exception("méthode inconnue");
		}
	}

	/** Reference data of a device code ("I" or "F"), with the contact edits applied; empty sections when it has none. */
	Document data(String cod, String kind) throws Exception
	{
		File file = new File(DataDir, cod.replaceAll("[^\\w-]", "_") + "_" + kind + ".xml");
		if (!file.isFile()) {
			StringBuilder empty = new StringBuilder(kind.equals("I") ? "<InscrData>" : "<Personnes>");
			if (kind.equals("I")) for (String s : SECTIONS) empty.append("<" + s + "/>");
			return parse(empty.append(kind.equals("I") ? "</InscrData>" : "</Personnes>").toString());
		}
		Document doc = parse(new FileInputStream(file));
		Properties edits = contactEdits();
		for (Element c : byName(doc, "TTabletContact"))
			for (Element e : children(c))
				if (edits.containsKey(text(c, "IdPer", "") + "." + e.getTagName())) e.setTextContent(edits.getProperty(text(c, "IdPer", "") + "." + e.getTagName()));
		return doc;
	}

	Properties contactEdits() throws Exception
	{
		Properties edits = new Properties();
		File file = new File(StateDir, "contacts.properties");
		if (file.exists()) try (InputStream in = new FileInputStream(file)) { edits.load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
		return edits;
	}

	List<String> apkNames()
	{
		List<String> names = new ArrayList<String>();
		String[] files = ApkDir.list();
		if (files != null) for (String n : files) if (APK_NAME.matcher(n).matches()) names.add(n);
		return names;
	}

	static String apkVersion(String name)
	{
		Matcher m = APK_NAME.matcher(name);
		m.matches();
		return m.group(1);
	}

	/** Compares versions such as "1.0" and "1.10.2" number by number. */
	static int compareVersions(String a, String b)
	{
		String[] x = a == null ? new String[0] : a.split("[^0-9]+"), y = b == null ? new String[0] : b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) return u < v ? -1 : 1;
		}
		return 0;
	}

	/** A pointage's fields, whatever their order: the same pointage sent twice gives the same key. */
	static String key(Element tp)
	{
		TreeSet<String> fields = new TreeSet<String>();
		for (Element e : children(tp)) fields.add(e.getTagName() + "=" + e.getTextContent());
		return fields.toString();
	}

	// ---------------------------------------------------------------- XML and files

	static Document parse(String xml) throws Exception
	{
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static Document parse(InputStream in) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try (InputStream i = in) {
			Document doc = f.newDocumentBuilder().parse(i);
			strip(doc.getDocumentElement());
			return doc;
		}
	}

	/** Drops the layout blanks between elements, so that an element holds either elements or its text. */
	static void strip(Element e)
	{
		List<Element> elements = children(e);
		for (Node n = e.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (!elements.isEmpty() && n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty()) e.removeChild(n);
		}
		for (Element c : elements) strip(c);
	}

	static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) list.add((Element) n);
		return list;
	}

	static List<Element> byName(Document doc, String name)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nl = doc.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
		return list;
	}

	static String text(Element parent, String name, String absent)
	{
		for (Element e : children(parent)) if (e.getLocalName().equals(name)) return e.getTextContent().trim();
		return absent;
	}

	static String xml(Element e)
	{
		StringBuilder sb = new StringBuilder("<" + e.getTagName() + ">");
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) sb.append(xml((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(esc(n.getNodeValue()));
		return sb.append("</" + e.getTagName() + ">").toString();
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Set<String> lines(File f) throws Exception
	{
		Set<String> set = new TreeSet<String>();
		for (String l : Files.readAllLines(f.toPath())) if (!l.trim().isEmpty() && !l.startsWith("#")) set.add(l.trim());
		return set;
	}

	static void append(File f, String s) throws Exception
	{
		try (OutputStream os = new FileOutputStream(f, true)) { os.write(s.getBytes(StandardCharsets.UTF_8)); }
	}
}
