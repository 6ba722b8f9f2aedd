/*
 * Represents one sequence of a route, with its id, name and order, converted from SOAP and to XML.
 * Deserialize yields null when a read throws, and DeserializeTrajetsSequence collects each child
 * of the parent SOAP object through it, skipping those nulls.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Séquence d'un trajet
 */
@SuppressWarnings("unchecked")
public class TTabletTrajetSequence 
{
	/**
	 * Identifiant
	 */
	public int IdTjs;
	/**
	 * Libellé nom sequence
	 */
	public String LibNomTjs;
	/**
	 * Ordre
	 */
	public int NumOrdreTjs;

	/**
	 * Sérialisation
	 */
	public StringBuilder toXML()
	{
		StringBuilder str = new StringBuilder();
		str.append("<TTabletTrajetSequence>\n");
		str.append("<IdTjs>" + IdTjs + "</IdTjs>\n");
		// Only the name is text and goes through MiscHelper.EscapedXML; the two ints are appended
		// directly.
		str.append("<LibNomTjs>" + MiscHelper.EscapedXML(LibNomTjs) + "</LibNomTjs>\n");
		str.append("<NumOrdreTjs>" + NumOrdreTjs + "</NumOrdreTjs>\n");
		str.append("</TTabletTrajetSequence>\n");
		return str;
	}

	
	/**
	 * Désérialisation d'un item par SOAP
	 */
	public static TTabletTrajetSequence Deserialize(SoapObject soap)
	{
		try
		{
			TTabletTrajetSequence obj = new TTabletTrajetSequence();
			obj.IdTjs = SoapHelper.getInt(soap, "IdTjs");
			obj.LibNomTjs = SoapHelper.getString(soap, "LibNomTjs");
			obj.NumOrdreTjs = SoapHelper.getInt(soap, "NumOrdreTjs");
			return obj;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Désérialisation par SOAP
	 */
	public static Vector<TTabletTrajetSequence> DeserializeTrajetsSequence(SoapObject soap)
	{
		Vector<TTabletTrajetSequence> sequences = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			TTabletTrajetSequence obj = TTabletTrajetSequence.Deserialize((SoapObject)soap.getProperty(i));
			// A skipped child shifts the later positions, so an index in the vector need not match
			// the SOAP property index.
			if(obj != null)
				sequences.addElement(obj);
		}
		return sequences;
	}
}
