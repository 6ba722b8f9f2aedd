package com.jalveno.commun;

public class SAXHelper {

	/**
	 * Get int in SOAP response
	 * @param string_Element : element to conver
	 * @return result or -1 if error
	 */
	public static int getInt(String string_Element) {
		try {
			// Null or unparsable input also returns -1, so a real -1 cannot be told from a
			// failure.
			return Integer.parseInt(string_Element);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Get string in SOAP Response
	 * @param string_Element : element to conver
	 * @return result or "" if error
	 */
	public static String getString(String string_Element) {
		try {
			// ksoap2 renders an empty element as "anyType{}", which maps to "". Null input also
			// gives "".
			if (string_Element.equals("anyType{}")==true) return "";
			return string_Element;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Get DOUBLE
	 * @param string_Element : element to conver
	 * @return result or -1 if error
	 */
	public static double getDouble(String string_Element) {
		try {
			return Double.parseDouble(string_Element);
		} catch (Exception e) {
			return -1;
		}
	}
	
}
