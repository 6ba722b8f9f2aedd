/*
 * Holds one per-unit enrolment entry, filled from a SOAP response and written back as a flat XML
 * fragment. Deserialize reads a single SOAP object and yields null on any exception.
 * DeserializeInscrunites runs every child of a parent SOAP object through it and keeps only the
 * non-null results, so a malformed child is dropped rather than aborting the list.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SoapHelper;

import java.io.Serializable;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Elmenet d'inscription par unité
 */
@SuppressWarnings("unchecked")
public class TTabletInscrunite implements Serializable
{
	private static final long serialVersionUID = 2L;

	/**
	 * Inscription
	 */
	public TTabletInscrit Inscription;
	
	/**
	 * Identifiant unité
	 */
	public int IdUni = -1;
	
	/**
	 * Nombre maximum de consommé
	 */
	public int NbMaxconsoUna = -1;
	
	/**
	 * Nombre de prévues du jour
	 */
	public double NbPrevCoj = -1;
	
	/**
	 * Pour afficher les InscrUnite même si les charactéristique de l'unité ne sont pas conformes
	 */
	public boolean ToBeDisplayed = true; 
	
	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		// Only IdUni, NbMaxconsoUna and NbPrevCoj are written; Inscription and ToBeDisplayed are
		// left out. The double prints with a decimal point, e.g. the default -1 becomes -1.0.
		StringBuilder str = new StringBuilder();
		str.append("<TTabletInscrunite>\n");
		str.append("<IdUni>" + IdUni + "</IdUni>\n");
		str.append("<NbMaxconsoUna>" + NbMaxconsoUna + "</NbMaxconsoUna>\n");
		str.append("<NbPrevCoj>" + NbPrevCoj + "</NbPrevCoj>\n");
		str.append("</TTabletInscrunite>\n");
		return str;
	}

	
	/**
	 * Désérialisation SOAP
	 */
	public static TTabletInscrunite Deserialize(SoapObject soap)
	{
		try
		{
			// Inscription is not read here, so it stays null, and ToBeDisplayed keeps its default
			// of true.
			TTabletInscrunite inscrunite = new TTabletInscrunite();
			inscrunite.IdUni = SoapHelper.getInt(soap, "IdUni");
			inscrunite.NbMaxconsoUna = SoapHelper.getInt(soap, "NbMaxconsoUna");
			inscrunite.NbPrevCoj = SoapHelper.getDouble(soap, "NbPrevCoj");
			return inscrunite;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Désérialisation d'inscrunites
	 */
	public static Vector<TTabletInscrunite> DeserializeInscrunites(SoapObject soap)
	{
		Vector<TTabletInscrunite> inscrunite = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			TTabletInscrunite obj = TTabletInscrunite.Deserialize((SoapObject)soap.getProperty(i));
			if(obj != null)
				inscrunite.addElement(obj);
		}
		return inscrunite;
	}

}
