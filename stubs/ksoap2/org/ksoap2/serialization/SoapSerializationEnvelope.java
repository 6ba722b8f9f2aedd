// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served by any
// registry here), written for this project from the app's calls: writes the SOAP 1.1 request for the
// SoapObject set by setOutputSoapObject, and reads the answer's Body into SoapObjects and Strings.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private SoapObject bodyOut;
	/** The first element of the answer's Body (the response wrapper). */
	private SoapObject bodyIn;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The wrapper's content: null without child, the child alone, else a Vector of the children. */
	public Object getResponse() {
		if (bodyIn == null || bodyIn.getPropertyCount() == 0) return null;
		if (bodyIn.getPropertyCount() == 1) return bodyIn.getProperty(0);
		Vector<Object> values = new Vector<Object>();
		for (PropertyInfo pi : bodyIn.properties) values.addElement(pi.value);
		return values;
	}

	@Override
	public byte[] createRequest() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		xml.append('<').append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
		for (PropertyInfo pi : bodyOut.properties) {
			xml.append('<').append(pi.name).append(" xmlns=\"").append(escape(pi.namespace)).append("\">");
			if (pi.value != null) xml.append(escape(pi.value.toString()));
			xml.append("</").append(pi.name).append('>');
		}
		xml.append("</").append(bodyOut.name).append("></v:Body></v:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void parseResponse(InputStream in) throws IOException {
		Element envelope;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Réponse SOAP illisible : " + e.getMessage(), e);
		}
		Element body = child(envelope, ENV, "Body");
		if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()) || body == null)
			throw new IOException("Réponse SOAP sans Envelope/Body");
		Element wrapper = child(body, null, null);
		if (wrapper != null && ENV.equals(wrapper.getNamespaceURI()) && "Fault".equals(wrapper.getLocalName())) {
			Element faultString = child(wrapper, null, "faultstring");
			throw new IOException("SOAP Fault : " + (faultString != null ? faultString.getTextContent() : ""));
		}
		Object response = wrapper != null ? read(wrapper) : null;
		bodyIn = response instanceof SoapObject ? (SoapObject) response : null;
	}

	/** The first child element with that name (any name if null) and namespace (any if null). */
	private static Element child(Element parent, String namespace, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))
					&& (namespace == null || namespace.equals(n.getNamespaceURI())))
				return (Element) n;
		return null;
	}

	/** An element with element children, or empty, gives a SoapObject; a leaf gives its text. */
	private static Object read(Element element) {
		SoapObject soap = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				PropertyInfo pi = new PropertyInfo();
				pi.setName(n.getLocalName());
				pi.setNamespace(n.getNamespaceURI());
				pi.setValue(read((Element) n));
				soap.addProperty(pi);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		return (soap.getPropertyCount() > 0 || text.length() == 0) ? soap : text.toString();
	}

	private static String escape(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
