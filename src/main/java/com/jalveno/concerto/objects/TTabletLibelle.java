/*
 * Looks up display labels keyed by a table type and a record id, and reads or writes them as SOAP
 * and XML. GetFromIdRec never returns null: it hands back the first matching entry or a blank
 * label.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;

import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class TTabletLibelle {

	public String TypTable;
	public int IdRec;
	public String CodRec;
	public String LibRec;
	
	
	public TTabletLibelle()
	{
		super();
		TypTable = "";
		CodRec = "";
		LibRec = "";
	}
	
	public static TTabletLibelle GetFromIdRec(Vector<TTabletLibelle> liberecs, String typtable, int idrec)
	{
		// With no list at all, the blank label is returned at once, so the unit -1 special case
		// below is not applied on this path.
		if(liberecs == null || liberecs.size() == 0)
			return new TTabletLibelle();
		
		for(int i = 0; i < liberecs.size(); i++)
		{
			TTabletLibelle obj = liberecs.get(i);
			// An id alone is not enough: the same IdRec under another TypTable is skipped, and the
			// first match in vector order wins.
			if(obj.IdRec == idrec && obj.TypTable.equals(typtable))
				return obj;
		}
		
		// The fallback has empty strings and IdRec 0, not the requested id, so callers cannot tell
		// it apart from a real entry by IdRec.
		TTabletLibelle obj = new TTabletLibelle();
		// Unité -1 : arrivée-départ
		if(idrec == -1 && typtable.equals("UNI"))
			obj.LibRec = "Arrivée-Départ";
		return obj;
	}
	
	/**
	 * Désérialisation SOAP
	 */
	public static TTabletLibelle DeserializeLibelle(SoapObject soap)
	{
		TTabletLibelle libelle = new TTabletLibelle();
		libelle.TypTable = SoapHelper.getString(soap, "TypTable");
		libelle.IdRec = SoapHelper.getInt(soap, "IdRec");
		libelle.CodRec = SoapHelper.getString(soap, "CodRec");
		libelle.LibRec = SoapHelper.getString(soap, "LibRec");
		return libelle;
	}
	
	/**
	 * Export XML
	 */
	public StringBuilder toXML()
	{
		StringBuilder str = new StringBuilder();
		str.append("<TTabletLibelle>\n");
		str.append("<TypTable>" + MiscHelper.EscapedXML(TypTable) + "</TypTable>\n");
		str.append("<IdRec>" + IdRec + "</IdRec>\n");
		str.append("<CodRec>" + MiscHelper.EscapedXML(CodRec) + "</CodRec>\n");
		str.append("<LibRec>" + MiscHelper.EscapedXML(LibRec) + "</LibRec>\n");	
		str.append("</TTabletLibelle>\n");
		return str;
	}
	
}
