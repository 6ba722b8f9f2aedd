/*
 * Holds planned time slots as start and end strings, read from SOAP and written to XML, and checks
 * times against them. GetLibPrevisions builds a display label for the current time and
 * HasPrevisions tests a given time. Both compare colon-free integers, but the first treats the end
 * as inclusive and the second as exclusive.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.SoapHelper;

import java.io.Serializable;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * Preivisions
 */
@SuppressWarnings("unchecked")
public class TTabletPrev implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Heure début
	 */
	public String HeuDebutDrs = "";
	/**
	 * Heure fin
	 */
	public String HeuFinDrs = "";

	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		StringBuilder str = new StringBuilder();
		str.append("<TTabletPrev>\n");
		str.append("<HeuDebutDrs>" + HeuDebutDrs + "</HeuDebutDrs>\n");
		str.append("<HeuFinDrs>" + HeuFinDrs + "</HeuFinDrs>\n");
		str.append("</TTabletPrev>\n");
		return str;
	}

	
	/**
	 * Désérialisation SOAP
	 */
	public static TTabletPrev Deserialize(SoapObject soap)
	{
		try
		{
			TTabletPrev drs = new TTabletPrev();
			drs.HeuDebutDrs = SoapHelper.getString(soap, "HeuDebutDrs");
			drs.HeuFinDrs = SoapHelper.getString(soap, "HeuFinDrs");
			return drs;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Désérialisation de prevs
	 */
	public static Vector<TTabletPrev> DeserializePrevisions(SoapObject soap)
	{
		Vector<TTabletPrev> drs = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			TTabletPrev obj = TTabletPrev.Deserialize((SoapObject)soap.getProperty(i));
			if(obj != null)
				drs.addElement(obj);
		}
		return drs;
	}
	
	/**
	 * Donne le libellé des prévisions pour l'affichage
	 */
	public static String GetLibPrevisions(Vector<TTabletPrev> prevtable)
	{
		String libprev = null;
    	
	    // The vector must hold at least one slot, because get(0) throws on an empty one before the
	    // loop runs.
	    TTabletPrev prev = prevtable.get(0);

	    // On recherche si on est dans une prev
	    int heureminute = DateHelper.GetCurrentTimeAsInt();
	    for(int i = 0; i < prevtable.size(); i++)
	    {
	    	// Colons are stripped, as in HasPrevisions, so "08:30" reads as 830. An unparsable start
	    	// counts as 0 and an unparsable end as 2359, widening the slot.
	    	int debut = 0;
	    	try { debut = Integer.parseInt(prevtable.get(i).HeuDebutDrs.replace(":", "")); } catch (Exception ex) { }

	    	int fin = 2359;
	    	try { fin = Integer.parseInt(prevtable.get(i).HeuFinDrs.replace(":", "")); } catch (Exception ex) { }

	    	// At the first slot containing the current time, the label shows that slot's bounds
	    	// and the loop stops. Each miss sets the generic label instead, so a non-empty vector
	    	// never returns null.
	    	if (heureminute >= debut && heureminute <= fin) 
	        { prev = prevtable.get(i); libprev = "Prév : " + DateHelper.FormatDBTime(prev.HeuDebutDrs.replace(":", "")) + "-" + DateHelper.FormatDBTime(prev.HeuFinDrs.replace(":", "")); break;} 
	    	
	    	libprev = "Prévisions présentes";
	    }
	    
	    return libprev;
	}
	
	/**
	 * Est dans une prev ?
	 */
	public static boolean HasPrevisions(Vector<TTabletPrev> previsions, int consiheudat)
	{
		for(int i = 0; i < previsions.size(); i++)
		{
			TTabletPrev prev = previsions.get(i);
			// Unlike GetLibPrevisions, an unparsable bound is not given a default here: the
			// NumberFormatException leaves this method.
			Integer heuproghor = Integer.parseInt(prev.HeuDebutDrs.replace(":", ""));
			Integer heuprogfin = Integer.parseInt(prev.HeuFinDrs.replace(":", ""));
			// The end is exclusive: for a slot 08:30-12:00, the values 830 through 1159 match but
			// 1200 does not.
			if(consiheudat >= heuproghor && consiheudat < heuprogfin)
				return true;
		}
		return false;
	}
}
