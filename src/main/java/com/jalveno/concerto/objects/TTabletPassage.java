/*
 * Carries one planned stop passage, made of ids and a scheduled departure value, between SOAP and
 * XML. Deserialize turns one SOAP object into a passage and returns null if any field read throws.
 * DeserializePassages applies it to each child of a parent object and silently skips those nulls,
 * so the returned vector may be shorter than the property count.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SoapHelper;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Passage d'un individu à un arrêt d'une séquence
 */
@SuppressWarnings("unchecked")
public class TTabletPassage 
{
	/**
	 * Identifiant
	 */
	public int IdPas;
	
	/**
	 * Identifiant trajet arrêt origine
	 */
	public int IdTja;
	
	/**
	 * Identifiant trajet séquence
	 */
	public int IdTjs;
	
	/**
	 * Heure départ prévue
	 */
	public int HeuDepartPas;
	
	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		// All four fields are ints and are appended as they are, so no escaping is involved; the
		// tag names match the SOAP property names read below.
		StringBuilder str = new StringBuilder();
		str.append("<TTabletPassage>\n");
		str.append("<IdPas>" + IdPas + "</IdPas>\n");
		str.append("<IdTja>" + IdTja + "</IdTja>\n");
		str.append("<IdTjs>" + IdTjs + "</IdTjs>\n");
		str.append("<HeuDepartPas>" + HeuDepartPas + "</HeuDepartPas>\n");
		str.append("</TTabletPassage>\n");
		return str;
	}

	
	/**
	 * Désérialisation SOAP
	 */
	public static TTabletPassage Deserialize(SoapObject soap)
	{
		try
		{
			TTabletPassage passage = new TTabletPassage();
			passage.IdPas = SoapHelper.getInt(soap, "IdPas");
			passage.IdTja = SoapHelper.getInt(soap, "IdTja");
			passage.IdTjs = SoapHelper.getInt(soap, "IdTjs");
			passage.HeuDepartPas = SoapHelper.getInt(soap, "HeuDepartPas");
			return passage;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Désérialisation de passages
	 */
	public static Vector<TTabletPassage> DeserializePassages(SoapObject soap)
	{
		Vector<TTabletPassage> passage = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			TTabletPassage obj = TTabletPassage.Deserialize((SoapObject)soap.getProperty(i));
			if(obj != null)
				passage.addElement(obj);
		}
		return passage;
	}


}
