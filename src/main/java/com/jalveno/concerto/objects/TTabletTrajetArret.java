/*
 * Represents one stop of a route with its name, coordinates and order, moved between SOAP and XML.
 * Deserialize reads one SOAP object and returns null if any read throws. DeserializeTrajetsArret
 * runs it over every child of a parent object and drops the nulls, so one bad stop does not lose
 * the others.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Arrêt d'un trajet
 */
@SuppressWarnings("unchecked")
public class TTabletTrajetArret 
{
	/**
	 * Identifiant
	 */
	public int IdTja;
	/**
	 * Libellé
	 */
	public String LibNomArr;
	/**
	 * Latitude
	 */
	public double NumLatitudeLoc  = -1;
	/**
	 * Longitude
	 */
	public double NumLongitudeLoc = -1;
	
	/**
	 * Ordre
	 */
	public int NumOrdreTja;

	/**
	 * Sérialisation
	 */
	public StringBuilder toXML()
	{
		StringBuilder str = new StringBuilder();
		str.append("<TTabletTrajetArret>\n");
		str.append("<IdTja>" + IdTja + "</IdTja>\n");
		str.append("<LibNomArr>" + MiscHelper.EscapedXML(LibNomArr) + "</LibNomArr>\n");
		// Coordinates print through Java's double-to-string conversion, e.g. 45.5, or -1.0 for the
		// unset default.
		str.append("<NumLatitudeLoc>" + NumLatitudeLoc + "</NumLatitudeLoc>\n");
		str.append("<NumLongitudeLoc>" + NumLongitudeLoc + "</NumLongitudeLoc>\n");
		str.append("<NumOrdreTja>" + NumOrdreTja + "</NumOrdreTja>\n");
		str.append("</TTabletTrajetArret>\n");
		return str;
	}

	
	/**
	 * Désérialisation d'un item par SOAP
	 */
	public static TTabletTrajetArret Deserialize(SoapObject soap)
	{
		try
		{
			TTabletTrajetArret obj = new TTabletTrajetArret();
			obj.IdTja = SoapHelper.getInt(soap, "IdTja");
			obj.LibNomArr = SoapHelper.getString(soap, "LibNomArr");
			// These reads replace the -1 defaults, so the defaults remain only on objects built
			// directly rather than deserialized.
			obj.NumLatitudeLoc = SoapHelper.getDouble(soap, "NumLatitudeLoc");
			obj.NumLongitudeLoc = SoapHelper.getDouble(soap, "NumLongitudeLoc");
			obj.NumOrdreTja = SoapHelper.getInt(soap, "NumOrdreTja");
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
	public static Vector<TTabletTrajetArret> DeserializeTrajetsArret(SoapObject soap)
	{
		Vector<TTabletTrajetArret> arrets = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			// Each child is cast to SoapObject before the try in Deserialize, so a child of
			// another type throws here and ends the whole list.
			TTabletTrajetArret obj = TTabletTrajetArret.Deserialize((SoapObject)soap.getProperty(i));
			if(obj != null)
				arrets.addElement(obj);
		}
		return arrets;
	}

}
