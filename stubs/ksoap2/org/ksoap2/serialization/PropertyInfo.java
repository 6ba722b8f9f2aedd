// Stand-in for org.ksoap2.serialization.PropertyInfo of ksoap2-android (not served by any registry here),
// written for this project from the app's calls: one named property (parameter or answer element) of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;

	/** Declared type; every parameter is sent as its text, whatever the type. */
	public Object type;
	String name;
	String namespace;
	Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
