/*
 * Holds three integer identifiers as a plain record and writes them out as an XML fragment with
 * one element per field.
 */
package com.jalveno.concerto.objects;

public class TTabletUniteExcl {
	public int IdUeg;
	public int IdActEx;
	public int IdUniEx;
	
	public TTabletUniteExcl(){}
	
	public TTabletUniteExcl(int inIdUeg, int inIdActEx, int inIdUniEx){
		IdUeg = inIdUeg;
		IdActEx = inIdActEx;
		IdUniEx = inIdUniEx;
	}
	
	/**
	 * Each element ends with a newline, and the int values need no escaping.
	 */
	public StringBuilder toXML(){
		StringBuilder result = new StringBuilder();
		result.append("<TTabletUniteExcl>\n");
		result.append("<IdUeg>" + IdUeg + "</IdUeg>\n");
		result.append("<IdActEx>" + IdActEx + "</IdActEx>\n");
		result.append("<IdUniEx>" + IdUniEx + "</IdUniEx>\n");	
		result.append("</TTabletUniteExcl>\n");
		return result;
	}
}
