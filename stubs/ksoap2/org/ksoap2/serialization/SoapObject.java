// Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android (not served by any registry here),
// written for this project from the app's calls: an element of the request or the answer with its ordered
// properties. In an answer a property is a SoapObject (element with element children or empty element)
// or a String (the text of a leaf).
package org.ksoap2.serialization;

import java.util.Vector;

public class SoapObject {
	final String namespace;
	final String name;
	final Vector<PropertyInfo> properties = new Vector<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo propertyInfo) {
		properties.addElement(propertyInfo);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.elementAt(index).value;
	}

	/** The first property of that name, null when there is none. */
	public Object getProperty(String name) {
		for (PropertyInfo pi : properties)
			if (pi.name.equals(name)) return pi.value;
		return null;
	}

	public String getPropertyAsString(int index) {
		return getProperty(index).toString();
	}

	/** An element without content reads as "anyType{}". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("anyType{");
		for (PropertyInfo pi : properties) sb.append(pi.name).append('=').append(pi.value).append("; ");
		return sb.append('}').toString();
	}
}
