/*
 * Holds one authorization record received over SOAP: numeric ids for the authorization, site,
 * service, activity, enrolment and persons, plus their display labels. Each setter for the four
 * labelled ids stores the id. Once TTabletInscrit.Libelles is loaded, the setter also resolves the
 * label through Session.Liste by a type code. Each getter repeats that lookup while its label is
 * still null. toXML writes the ids and the flag but no labels. Deserialize builds one record and
 * yields null on any error, and DeserializeAutorisations collects the records and drops those
 * nulls.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.Serializable;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class TTabletAutorisation implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String IdLst;
	
	/**
	 * The constructor does not set this field, so it starts at 0 while the other ids start at -1.
	 */
	private int IdAut;
	public String OnAvoirDroitAup;	
	private int IdSit;
	private int IdSer;
	private int IdAct;
	public int IdIns;
	public int IdPer;
	public int IdPerIns;
	
	/**
	 * A null label means it has not been resolved yet, and the getters use that to trigger a
	 * lookup.
	 */
	private String LibelleAutorisation;
	private String LibelleSite;
	private String LibelleService;
	private String LibelleActivite;
	
	public TTabletAutorisation()
	{
		this.OnAvoirDroitAup = "";
		this.LibelleSite = null;
		this.LibelleService = null;
		this.LibelleActivite = null;
		this.LibelleAutorisation = null;
		
		// -1 marks an unset id; the matching setters turn it into an empty label instead of doing
		// a lookup.
		this.IdSit = -1;
		this.IdSer = -1;
		this.IdAct = -1;
		this.IdIns = -1;
		this.IdPer = -1;
		this.IdPerIns = -1;
	}
	
	public String getLibelleAutorisation()
	{
		// If labels were not loaded when the id was set, this resolves the label now; if they are
		// still not loaded, null is returned and the next call tries again.
		if (this.LibelleAutorisation == null)
			this.setIdAut(IdAut, null);
		
		return this.LibelleAutorisation;
	}
	
	public int getIdAut()
	{
		return this.IdAut;
	}
	
	public void setIdAut(int id, Vector<TTabletLibelle> libelles)
	{
		this.IdAut = id;
		
		// A non-empty caller list takes priority over Session.Liste, while a null or empty list
		// falls through to the shared lookup. Unlike the other setters, -1 gets no empty-label
		// shortcut here and is looked up like any other id.
		if (libelles != null && libelles.size() != 0)
			this.LibelleAutorisation = TTabletLibelle.GetFromIdRec(libelles, "AUT", id).LibRec;
		else
		{
			if (TTabletInscrit.Libelles != null)
				this.LibelleAutorisation = Session.Liste.GetLibelleFromId("AUT", id).LibRec;
		}
	}
	
	public String getLibelleSite()
	{		
		// For example, IdSit -1 with labels loaded gives "" on the first call, and later calls do
		// no further lookup.
		if (this.LibelleSite == null)
			this.setIdSit(IdSit);
		
		return this.LibelleSite;
	}
	
	public int getIdSit()
	{
		return this.IdSit;
	}
	
	public void setIdSit(int id)
	{
		this.IdSit = id;
		
		if (TTabletInscrit.Libelles != null)
		{
			if (id == -1)
				this.LibelleSite = "";
			else
				this.LibelleSite = Session.Liste.GetLibelleFromId("SIT", id).LibRec;
		}
	}
	
	public String getLibelleService()
	{
		if (this.LibelleService == null)
			this.setIdSer(IdSer);
		
		return this.LibelleService;
	}
	
	public int getIdSer()
	{
		return this.IdSer;
	}
	
	public void setIdSer(int id)
	{
		this.IdSer = id;
		
		if (TTabletInscrit.Libelles != null)
		{
			if (id == -1)
				this.LibelleService = "";
			else
				this.LibelleService = Session.Liste.GetLibelleFromId("SER", id).LibRec;
		}
	}
	
	public String getLibelleActivite()
	{
		if (this.LibelleActivite == null)
			this.setIdAct(IdAct);
		
		return this.LibelleActivite;
	}
	
	public int getIdAct()
	{
		return this.IdAct;
	}
	
	public void setIdAct(int id)
	{
		this.IdAct = id;
		
		if (TTabletInscrit.Libelles != null)
		{
			if (id == -1)
				this.LibelleActivite = "";
			else
				this.LibelleActivite = Session.Liste.GetLibelleFromId("ACT", id).LibRec;
		}
	}
	
	public StringBuilder toXML()
	{
		StringBuilder sb = new StringBuilder();
		// Element names match the SOAP field names read by Deserialize, and values are inserted
		// without XML escaping.
		sb.append("<TTabletAutorisation>\n");
		
		sb.append("<IdAut>" + this.IdAut + "</IdAut>\n");
		sb.append("<OnAvoirDroitAup>" + this.OnAvoirDroitAup + "</OnAvoirDroitAup>\n");
		sb.append("<IdSit>" + this.IdSit + "</IdSit>\n");
		sb.append("<IdSer>" + this.IdSer + "</IdSer>\n");
		sb.append("<IdAct>" + this.IdAct + "</IdAct>\n");
		sb.append("<IdIns>" + this.IdIns + "</IdIns>\n");
		sb.append("<IdPer>" + this.IdPer + "</IdPer>\n");
		sb.append("<IdPerIns>" + this.IdPerIns + "</IdPerIns>\n");
		
		sb.append("</TTabletAutorisation>\n");
		
		return sb;
	}
	
	/**
	 * Deserialize an autorisation object
	 * 
	 * @param soapObject
	 * @return new autorisation
	 */
	public static TTabletAutorisation Deserialize(SoapObject soapObject)
	{
		try
		{
			TTabletAutorisation result = new TTabletAutorisation();
			
			// Passing null makes the label come from Session.Liste instead of a supplied list.
			result.setIdAut(SoapHelper.getInt(soapObject, "IdAut"), null);
			result.OnAvoirDroitAup = SoapHelper.getString(soapObject, "OnAvoirDroitAup");
			result.setIdSit(SoapHelper.getInt(soapObject, "IdSit"));
			result.setIdSer(SoapHelper.getInt(soapObject, "IdSer"));
			result.setIdAct(SoapHelper.getInt(soapObject, "IdAct"));
			result.IdIns = SoapHelper.getInt(soapObject, "IdIns");
			result.IdPer = SoapHelper.getInt(soapObject, "IdPer");
			result.IdPerIns = SoapHelper.getInt(soapObject, "IdPerIns");
			
			return result;
		}
		catch (Exception ex)
		{
			// Any failed field read discards the whole record, including a label lookup that fails
			// inside a setter.
			return null;
		}
	}
	
	/**
	 * Deserialize a autorisations Vector object
	 * 
	 * @param soapObject
	 * @return new autorisations Vector
	 */
	public static Vector<TTabletAutorisation> DeserializeAutorisations(SoapObject soapObject)
	{
		Vector<TTabletAutorisation> result = new Vector<TTabletAutorisation>();
		
		SoapObject soapProperty;
		TTabletAutorisation autorisationTemp;

		// Récupère les informations
		for (int i=0; i < soapObject.getPropertyCount(); i++)
		{			
			// The cast happens here, outside Deserialize's try, so a child that is not a
			// SoapObject throws ClassCastException to the caller.
			soapProperty = (SoapObject)soapObject.getProperty(i);

			autorisationTemp = TTabletAutorisation.Deserialize(soapProperty);

			if (autorisationTemp != null)
			{
				result.addElement(autorisationTemp);
			}
		}
		
		return result;
	}
}
