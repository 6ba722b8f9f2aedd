/*
 * Records a person's ride on a route sequence as boarding and alighting passage ids plus a
 * presence type, converted from SOAP and to XML. Deserialize returns null if any field read
 * throws, and DeserializeTransports maps every child of a parent SOAP object through it, keeping
 * only the non-null results.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SoapHelper;

import java.io.Serializable;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Transport d'un individu avec un passage par séquence
 */
@SuppressWarnings("unchecked")
public class TTabletTransport implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Identifiant
	 */
	public int IdPer;
	
	/**
	 * Identifiant trajet sequence
	 */
	public int IdTjs;
	
	/**
	 * Identifiant passage à la montée
	 */
	public int IdPasMontee;
	
	/**
	 * Identifiant passage à la descente
	 */
	public int IdPasDescente = -1;
	
	/**
	 * Type de présence au service transport
	 */
	public String TypPresTjp;
	
	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		StringBuilder str = new StringBuilder();
		str.append("<TTabletTransport>\n");
		str.append("<IdPer>" + IdPer + "</IdPer>\n");
		str.append("<IdTjs>" + IdTjs + "</IdTjs>\n");
		str.append("<IdPasMontee>" + IdPasMontee + "</IdPasMontee>\n");
		str.append("<IdPasDescente>" + IdPasDescente + "</IdPasDescente>\n");
		// A null TypPresTjp, its state until it is deserialized, is written as the text null by
		// string concatenation.
		str.append("<TypPresTjp>" + TypPresTjp + "</TypPresTjp>\n");
		str.append("</TTabletTransport>\n");
		return str;
	}

	
	/**
	 * Désérialisation SOAP
	 */
	public static TTabletTransport Deserialize(SoapObject soap)
	{
		try
		{
			TTabletTransport transport = new TTabletTransport();
			transport.IdPer = SoapHelper.getInt(soap, "IdPer");
			transport.IdTjs = SoapHelper.getInt(soap, "IdTjs");
			transport.IdPasMontee = SoapHelper.getInt(soap, "IdPasMontee");
			// The -1 default for IdPasDescente is replaced by whatever the SOAP object carries, so
			// it stays -1 only on instances built directly.
			transport.IdPasDescente = SoapHelper.getInt(soap, "IdPasDescente");
			transport.TypPresTjp = SoapHelper.getString(soap, "TypPresTjp");
			return transport;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Désérialisation de transports
	 */
	public static Vector<TTabletTransport> DeserializeTransports(SoapObject soap)
	{
		Vector<TTabletTransport> transports = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			TTabletTransport obj = TTabletTransport.Deserialize((SoapObject)soap.getProperty(i));
			if(obj != null)
				transports.addElement(obj);
		}
		return transports;
	}

	
	
}
