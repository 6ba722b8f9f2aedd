/*
 * Describes one capacity time slot: start and end hours kept as numeric strings, plus two flags,
 * read from SOAP and written back as XML. GetCapaciteBorneFinByIdInsAndHeurPso searches the
 * capacities attached to enrolments in Session.Liste.Inscriptions for a slot that contains a given
 * hour and carries a specific pair of flag values.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.Serializable;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class TTabletCapacite implements Serializable
{	
	private static final long serialVersionUID = 1L;

	public String HeuDebutCct;
	public String HeuFinCct;
	public String OnBornedebCct;
	public String OnBornefinCct;
	
	public TTabletCapacite()
	{
		HeuDebutCct = "";
		HeuFinCct = "";
		OnBornedebCct = "";
		OnBornefinCct = "";
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for the default empty string or for any
	 * non-numeric value.
	 */
	public int getHeureDebut()
	{
		return Integer.parseInt(this.HeuDebutCct);
	}
	
	public int getHeureFin()
	{
		return Integer.parseInt(this.HeuFinCct);
	}
	
	public StringBuilder toXML()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<TTabletCapacite>\n");
		
		sb.append("<HeuDebutCct>" + this.HeuDebutCct + "</HeuDebutCct>\n");
		sb.append("<HeuFinCct>" + this.HeuFinCct + "</HeuFinCct>\n");
		sb.append("<OnBornedebCct>" + this.OnBornedebCct + "</OnBornedebCct>\n");
		sb.append("<OnBornefinCct>" + this.OnBornefinCct + "</OnBornefinCct>\n");
		
		sb.append("</TTabletCapacite>\n");
		
		return sb;
	}
	
	/**
	 * Deserialize an capacite object
	 * 
	 * @param soapObject
	 * @return new capacite
	 */
	public static TTabletCapacite Deserialize(SoapObject soapObject)
	{
		try
		{
			TTabletCapacite result = new TTabletCapacite();
			
			result.HeuDebutCct = SoapHelper.getString(soapObject, "HeuDebutCct");
			result.HeuFinCct = SoapHelper.getString(soapObject, "HeuFinCct");
			result.OnBornedebCct = SoapHelper.getString(soapObject, "OnBornedebCct");
			result.OnBornefinCct = SoapHelper.getString(soapObject, "OnBornefinCct");
			
			return result;
		}
		catch (Exception ex)
		{
			// Null marks a failed record, and DeserializeCapacites skips it.
			return null;
		}
	}
	
	/**
	 * Deserialize a capacites Vector object
	 * 
	 * @param soapObject
	 * @return new capacites Vector
	 */
	public static Vector<TTabletCapacite> DeserializeCapacites(SoapObject soapObject)
	{
		Vector<TTabletCapacite> result = new Vector<TTabletCapacite>();
		TTabletCapacite capaciteTemp;

		// Récupère les informations
		for (int i=0; i < soapObject.getPropertyCount(); i++)
		{			
			// The cast happens outside Deserialize's try, so a child that is not a SoapObject
			// throws ClassCastException to the caller.
			SoapObject soapProperty = (SoapObject)soapObject.getProperty(i);

			capaciteTemp = TTabletCapacite.Deserialize(soapProperty);

			if (capaciteTemp != null)
				result.addElement(capaciteTemp);
		}
		
		return result;
	}
	
	/**
	 * Return the capacite at the specified hours interval
	 * 
	 * @param idIns
	 * @param heurPso
	 * @return capacity
	 */
	public static TTabletCapacite GetCapaciteBorneFinByIdInsAndHeurPso(int idIns, int heurPso)
	{
		// Every enrolment with the given IdIns is searched in list order, and the first capacity
		// that qualifies is returned; null means none did.
		for (int i = 0; i < Session.Liste.Inscriptions.size(); i++)
		{
			TTabletInscrit inscrit = Session.Liste.Inscriptions.get(i);
					
			if (inscrit.IdIns == idIns)
			{
				for (int j = 0; j < inscrit.Capacites.size(); j++)
				{
					TTabletCapacite capacite = inscrit.Capacites.get(j);
							
					// A non-numeric hour in any capacity of a matching enrolment throws
					// NumberFormatException out of the search.
					int hd = Integer.parseInt(capacite.HeuDebutCct);
					int hf = Integer.parseInt(capacite.HeuFinCct);
							
					// Both bounds are inclusive: with HeuDebutCct "800" and HeuFinCct "1200",
					// heurPso 800 and 1200 both match but 1201 does not.
					if (heurPso >= hd && heurPso <= hf)
					{
						// Only a slot flagged "N" at its start bound and "O" at its end bound
						// qualifies.
						if (capacite.OnBornedebCct.equals("N") && capacite.OnBornefinCct.equals("O"))
						{
							return capacite;
						}
					}
				}
			}
		}
		
		return null;
	}
}
