/*
 * Wraps a list of integer ids and serializes it to XML with XStream under a ListeId root element.
 */
package com.jalveno.concerto.objects;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.List;

public class ListeId
{
	public List<Integer> Ids;
	
	public ListeId() { }
	
	public ListeId(List<Integer> ids) {
		Ids = ids;
	}
	
	public String ToXML()
	{
		XStream xStream = new XStream(new DomDriver());
        xStream.alias("ListeId", ListeId.class);
        return xStream.toXML(this);
	}
}
