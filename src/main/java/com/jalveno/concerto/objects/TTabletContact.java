/*
 * Represents a contact person: names, relationship, flags, home and work phone numbers, and a list
 * of authorizations. Deserialize builds instances from a SOAP response and hands the nested
 * Autorisations element to TTabletAutorisation. toXML writes them back as XML and embeds each
 * authorization's own XML. WS_SetContactData changes one field of a contact on the server, chosen
 * by person id and field number, and reports success as a boolean without touching any local
 * object. GetAutorisationInscrit filters the authorizations that apply to one enrolled person.
 */
package com.jalveno.concerto.objects;

import android.content.Context;

import com.jalveno.commun.LogHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class TTabletContact implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	public String IdLst;
	
	public int IdPer;	
	
	public String LibNomUsuelPer;
	public String LibPrenomUsuelPer;
	public String TypSexePer;
	public String LibLienTtc;
	public String OnAPrevenirTtc;
	public String OnInterditTtc;
	public String LibNumTel1Dom;
	public String LibNumTel2Dom;
	public String LibNumMobDom;
	public String LibNumTel1Pro;
	public String LibNumTel2Pro;
	public String LibNumMobPro;
	public String LibNumPoste1Pro;
	public String LibNumPoste2Pro;
	
	/**
	 * The constructor and Deserialize both keep this list non-null, with Deserialize substituting
	 * an empty vector when the element is missing. toXML calls size() on it without a null check.
	 */
	public Vector<TTabletAutorisation> Autorisations;
	
	/**
	 * These defaults matter for toXML, which concatenates most fields directly; a null string
	 * there would appear as the text null.
	 */
	public TTabletContact()
	{
		LibNomUsuelPer = "";
		LibPrenomUsuelPer = "";
		TypSexePer = "";
		LibLienTtc = "";
		OnAPrevenirTtc = "";
		OnInterditTtc = "";
		LibNumTel1Dom = "";
		LibNumTel2Dom = "";
		LibNumMobDom = "";
		LibNumTel1Pro = "";
		LibNumTel2Pro = "";
		LibNumMobPro = "";
		LibNumPoste1Pro = "";
		LibNumPoste2Pro = "";
		
		Autorisations = new Vector<TTabletAutorisation>();
	}
	
	/**
	 * Edit a contact's field through the web service
	 * 
	 * @param ctx
	 * @param idPer
	 * @param numChamp
	 * @param newVal
	 * @return true if the web service answered "O"
	 */
	public static boolean WS_SetContactData(Context ctx, int idPer, int numChamp, String newVal)
	{
		// Start time for the duration that is logged along with the reply.
		long start = System.currentTimeMillis();
		
		try
		{
			Map<String, Object> vars = new HashMap<String, Object>();
			
			vars.put("xmlDevice", Session.DeviceData.ToXML(ctx));
			
			// The field to change is chosen by number and sent with the new value as text, so no
			// field of a local object is changed here.
			vars.put("idPer", idPer);
			vars.put("champ", numChamp);
			vars.put("newValue", newVal);
	   	     
			Object myReponse = SoapHelper.RequestStringWebService("WS_SetContactData", Session.Config.UrlWS, vars);
			String val = myReponse.toString();
			
			long stop = System.currentTimeMillis() - start;
			
			LogHelper.Log(
				ctx, 
				Session.AppDirectory, 
				"WS_SetContactData(" + Session.Config.CodPeriph + ") : " + val + " [" + stop + "ms]");
			
			// Only an exact "O" reply counts as success; any other text, including an empty reply,
			// gives false.
			if (val.equals("O"))
				return true;
			else
				return false;
		}
		catch (Exception ex)
		{
			// Failures such as a network error or a null reply are logged with the exception
			// message and reported as false instead of being thrown.
			LogHelper.Log(
				ctx, 
				Session.AppDirectory, 
				"WS_SetContactData(" + Session.Config.CodPeriph + ") : " + ex.getMessage());
			
			return false;
		}
	}
	
	/**
	 * Get the contact's autorisation for the specified child
	 * 
	 * @param idPerIns
	 * @return the contact's autorisations for this child
	 */
	public Vector<TTabletAutorisation> GetAutorisationInscrit(int idPerIns)
	{
		Vector<TTabletAutorisation> result = new Vector<TTabletAutorisation>();
		
		// A null list gives an empty result, never null.
		if (this.Autorisations != null)
		{
			for (TTabletAutorisation authTemp : this.Autorisations)
			{
				// An authorization with IdPerIns -1 is returned for every idPerIns. For example,
				// entries with IdPerIns -1, 42 and 7 give two results for 42 and one for 5.
				if (authTemp.IdPerIns == -1 || authTemp.IdPerIns == idPerIns)
					result.add(authTemp);
			}
		}
		
		return result;
	}
	
	public StringBuilder toXML()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<TTabletContact>\n");
		sb.append("<IdPer>" + this.IdPer + "</IdPer>\n");
		// Only the two names, the link text and the two extension numbers pass through EscapedXML,
		// and the other values are inserted as they are.
		sb.append("<LibNomUsuelPer>" + MiscHelper.EscapedXML(this.LibNomUsuelPer) + "</LibNomUsuelPer>\n");
		sb.append("<LibPrenomUsuelPer>" + MiscHelper.EscapedXML(this.LibPrenomUsuelPer) + "</LibPrenomUsuelPer>\n");
		sb.append("<TypSexePer>" + this.TypSexePer + "</TypSexePer>\n");
		sb.append("<LibLienTtc>" + MiscHelper.EscapedXML(this.LibLienTtc) + "</LibLienTtc>\n");
		sb.append("<OnAPrevenirTtc>" + this.OnAPrevenirTtc + "</OnAPrevenirTtc>\n");
		sb.append("<OnInterditTtc>" + this.OnInterditTtc + "</OnInterditTtc>\n");
		sb.append("<LibNumTel1Dom>" + this.LibNumTel1Dom + "</LibNumTel1Dom>\n");
		sb.append("<LibNumTel2Dom>" + this.LibNumTel2Dom + "</LibNumTel2Dom>\n");
		sb.append("<LibNumMobDom>" + this.LibNumMobDom + "</LibNumMobDom>\n");
		sb.append("<LibNumTel1Pro>" + this.LibNumTel1Pro + "</LibNumTel1Pro>\n");
		sb.append("<LibNumTel2Pro>" + this.LibNumTel2Pro + "</LibNumTel2Pro>\n");
		sb.append("<LibNumMobPro>" + this.LibNumMobPro + "</LibNumMobPro>\n");
		sb.append("<LibNumPoste1Pro>" + MiscHelper.EscapedXML(this.LibNumPoste1Pro) + "</LibNumPoste1Pro>\n");
		sb.append("<LibNumPoste2Pro>" + MiscHelper.EscapedXML(this.LibNumPoste2Pro) + "</LibNumPoste2Pro>\n");
		
		// An empty list is written as a self-closing element, so the Autorisations element is
		// always present.
		if (Autorisations.size() > 0)
		{
			sb.append("<Autorisations>\n");
			
			for (int i = 0; i < Autorisations.size(); i++)
			{
				TTabletAutorisation autorisationTemp = Autorisations.get(i);
				sb.append(autorisationTemp.toXML());
			}
			
			sb.append("</Autorisations>\n");
		}
		else
			sb.append("<Autorisations />\n");
		
		sb.append("</TTabletContact>\n");
		
		return sb;
	}
	
	/**
	 * Deserialize an contact object
	 * 
	 * @param soapObject
	 * @return new Contact
	 */
	public static TTabletContact Deserialize(SoapObject soapObject)
	{
		try
		{
			TTabletContact result = new TTabletContact();
			
			result.IdPer = SoapHelper.getInt(soapObject, "IdPer");
			
			result.LibNomUsuelPer = SoapHelper.getString(soapObject, "LibNomUsuelPer");
			result.LibPrenomUsuelPer = SoapHelper.getString(soapObject, "LibPrenomUsuelPer");
			result.TypSexePer = SoapHelper.getString(soapObject, "TypSexePer");
			result.LibLienTtc = SoapHelper.getString(soapObject, "LibLienTtc");
			result.OnAPrevenirTtc = SoapHelper.getString(soapObject, "OnAPrevenirTtc");
			result.OnInterditTtc = SoapHelper.getString(soapObject, "OnInterditTtc");
			result.LibNumTel1Dom = SoapHelper.getString(soapObject, "LibNumTel1Dom");
			result.LibNumTel2Dom = SoapHelper.getString(soapObject, "LibNumTel2Dom");
			result.LibNumMobDom = SoapHelper.getString(soapObject, "LibNumMobDom");
			result.LibNumTel1Pro = SoapHelper.getString(soapObject, "LibNumTel1Pro");
			result.LibNumTel2Pro = SoapHelper.getString(soapObject, "LibNumTel2Pro");
			result.LibNumMobPro = SoapHelper.getString(soapObject, "LibNumMobPro");
			result.LibNumPoste1Pro = SoapHelper.getString(soapObject, "LibNumPoste1Pro");
			result.LibNumPoste2Pro = SoapHelper.getString(soapObject, "LibNumPoste2Pro");
			
			try
			{
				// This inner try means a missing or malformed Autorisations element leaves the
				// contact valid with an empty list instead of discarding it.
				SoapObject subSoapObject = (SoapObject)soapObject.getProperty("Autorisations");
				
				result.Autorisations = TTabletAutorisation.DeserializeAutorisations(subSoapObject);
			}
			catch (Exception ex)
			{
				result.Autorisations = new Vector<TTabletAutorisation>();
			}
			
			return result;
		}
		catch (Exception ex)
		{
			// Any failure reading the plain fields drops the whole contact, and
			// DeserializeContacts skips the null.
			return null;
		}
	}
	
	/**
	 * Deserialize a contacts Vector object
	 * 
	 * @param soapObject
	 * @return new contacts Vector
	 */
	public static Vector<TTabletContact> DeserializeContacts(SoapObject soapObject)
	{
		Vector<TTabletContact> result = new Vector<TTabletContact>();
		
		// Récupère les informations
		for (int i=0; i < soapObject.getPropertyCount(); i++)
		{			
			// The cast happens outside Deserialize's try, so a child that is not a SoapObject
			// throws ClassCastException to the caller.
			TTabletContact contactTemp = TTabletContact.Deserialize((SoapObject)soapObject.getProperty(i));

			if (contactTemp != null)
				result.addElement(contactTemp);
		}
		
		return result;
	}
}
