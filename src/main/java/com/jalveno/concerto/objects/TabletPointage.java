/*
 * Models an entry record and manages the session-wide list Session.Pointages.Data that holds these
 * records. AjoutPointage and AjoutPointages merge new entries into that list using rules on
 * identifiers, consumption types and sent state. PurgePointages trims the list and saves it
 * through SaveToXML, whose file ReadFromXML reads back. WS_SetPointages sends entries serialized
 * by ToXML to the SOAP service, while WS_GetPointages has the service write its answer to a file
 * that SAXDeserialize parses. All of these rely on Session already holding its list,
 * configuration, device data and app directory.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.FileHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TabletPointage implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an identifier as unset; AjoutPointage tests IdUni, IdTjs, IdIns and IdPasDescente
	 * against it to choose its merge path.
	 */
	public int IdIns = -1;
	public int IdPer = -1;
	public int IdLie = -1;
	public int IdAct = -1;
	public int IdMot = -1;
	public int IdClgrp = -1;
	public int IdUni = -1;
	public int IdNiv = -1;
	public int IdClg = -1;
	public int IdClgScol = -1;
	public int IdTjs = -1;
	public int IdPasDescente = -1;
	public int IdPasMontee = -1;
	
	public String TypConsoTap;
	public String TypRealprevTap;
	public String TypActionTap;
	
	public String HeuPointageTap;
	
	public String CodPeriphTap;
	public int DatConsoTap;
	public String HeuPsoTap;
	public String HeuDebTap;
	public String HeuFinTap;
	public double NbConsoTap;
	
	/**
	 * PurgePointages keeps only entries with this flag true, and ToXML leaves it out of the
	 * service payload.
	 */
	public boolean SentToWS;
	public String LibErreurTap;
	
	/**
	 * Rebuilds the session list with only the entries whose SentToWS is true, then overwrites the
	 * file named after the list. Any exception returns false without logging, and if saving
	 * throws, the list has already been replaced.
	 */
	public static boolean PurgePointages(Context inContext){
		try {
			Vector<TabletPointage> b = new Vector<TabletPointage>();
			for(int i=0;i<Session.Pointages.Data.size();i++){
				TabletPointage tp = Session.Pointages.Data.get(i);
				if(tp.SentToWS)
					b.add(tp);
			}
			Session.Pointages.Data = b;
			SaveToXML(inContext, Session.Pointages.Name + ".xml", Session.Pointages.Data);
			
			LogHelper.Log(inContext, Session.AppDirectory, "Purge des pointages");
		} 
		catch (Exception e) {
			return false;
		}
		return true;
	}
		
	/**
	 * A null or empty id list returns an empty vector without calling the service.
	 */
	public static Vector<TabletPointage> WS_GetPointages(Context inContext, Vector<Integer> inListeIdIns){
		Vector<TabletPointage> resultat = null;
		if(inListeIdIns == null || inListeIdIns.isEmpty())
			return new Vector<TabletPointage>();
		long inTpsDebut = System.currentTimeMillis();
		String fileName = "pointages.xml";
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JALVENO/CONCERTO/" + fileName; 
		// The SOAP response goes to this fixed file on external storage, which SAXDeserialize then
		// parses.
		SoapHelper.setSOAPResponsePath(filePath);
		ListeId objListeId = new ListeId(inListeIdIns);
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("xmlDevice", Session.DeviceData.ToXML(inContext, Session.DatePointage));
			data.put("xmlIdIns", objListeId.ToXML());
			SoapHelper.RequestSoapWebService("WS_GetPointages",Session.Config.UrlWS, data, true);
		} 
		catch (Exception e) {
			LogHelper.Log(inContext, Session.AppDirectory, "WS_GetPointages - "+e.getMessage());
			// A failed request returns null here, while the other exits return a vector.
			return resultat;
		}
		resultat = SAXDeserialize(inContext, filePath);
		File f = new File(filePath);
		// The response file is deleted only when parsing succeeded; otherwise it is kept and its
		// path is logged.
		if(resultat != null)
			f.delete();
		else
			LogHelper.Log(inContext, Session.AppDirectory, "Consultez le fichier "+filePath+" pour plus de détails");
		long inTpsFin = System.currentTimeMillis();
		long inTpsTraitement = inTpsFin - inTpsDebut;
		LogHelper.Log(inContext, Session.AppDirectory, "WS_GetPointages("+Session.Config.CodPeriph+","+Session.DatePointage+") ["+String.valueOf(inTpsTraitement)+"ms]");
		return resultat == null ? new Vector<TabletPointage>() : resultat;
	}
		
	/**
	 * Parses the saved response with PointageSAXHandler. The stream is closed even when parsing
	 * throws, and any failure is logged and gives null.
	 */
	private static Vector<TabletPointage> SAXDeserialize(Context inContext, String inFilePath){
		Vector<TabletPointage> resultat = null;
		try{
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();	   	
			XMLReader xr = saxParser.getXMLReader();
			PointageSAXHandler handler = new PointageSAXHandler();
			xr.setContentHandler(handler);
			FileInputStream fis = new FileInputStream(inFilePath);
			try { xr.parse(new InputSource(fis)); } finally { fis.close(); }
			resultat = handler.getPointages();
		}
		catch(Exception ex){
			LogHelper.Log(inContext, Session.AppDirectory, "SAXDeserialize - " + ex.getMessage());
			resultat = null;
		}
		return resultat;
	}
	
	/**
	 * Sends the entries as XML with device data and returns true only when the service answers
	 * exactly "O". Exceptions from the request propagate to the caller.
	 */
	public static boolean WS_SetPointages(Context inContext, Vector<TabletPointage> inTabletPointages) throws Exception{
		long inTpsDebut = System.currentTimeMillis();		
		String xmlData = ToXML(inTabletPointages);		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("xmlDevice", Session.DeviceData.ToXML(inContext));
		data.put("xmlTabletPointages", xmlData);		
		String retour = SoapHelper.RequestStringWebService("WS_SetPointages", Session.Config.UrlWS, data).toString();		
		long inTpsFin = System.currentTimeMillis();
		long inTpsTraitement = inTpsFin - inTpsDebut;
		LogHelper.Log(inContext, Session.AppDirectory, "WS_SetPointages("+Session.Config.CodPeriph+") : "+ retour + " ["+String.valueOf(inTpsTraitement)+"ms]");
		return retour.equals("O");
	}
	
	/**
	 * Scans the vector linearly for an entry that matches on IdIns, IdAct, IdLie, IdClgrp and
	 * DatConsoTap, then on time, then on TypConsoTap. It returns at the first full match.
	 */
	public static boolean IsTpInSessionPointages(Vector<TabletPointage> inTabletPointages, TabletPointage inTabletPointage){
		boolean test;
		for(int i=0;i<inTabletPointages.size();i++){
			test =  
				inTabletPointage.IdIns == inTabletPointages.get(i).IdIns &&
				inTabletPointage.IdAct == inTabletPointages.get(i).IdAct &&
				inTabletPointage.IdLie == inTabletPointages.get(i).IdLie &&
				inTabletPointage.IdClgrp == inTabletPointages.get(i).IdClgrp &&
				inTabletPointage.DatConsoTap == inTabletPointages.get(i).DatConsoTap;
			if(test){
				// same HeuPsoTap, otherwise fall back to the start/end hours
				if(inTabletPointage.HeuPsoTap != null && inTabletPointages.get(i).HeuPsoTap != null
						&& inTabletPointage.HeuPsoTap.equals(inTabletPointages.get(i).HeuPsoTap)){
					test = true;
				}
				else if(inTabletPointage.HeuDebTap != null && inTabletPointages.get(i).HeuDebTap != null){
					test = 
							inTabletPointage.HeuDebTap.equals(inTabletPointages.get(i).HeuDebTap) && 
							inTabletPointage.HeuFinTap.equals(inTabletPointages.get(i).HeuFinTap);
				}
				else
					continue;
				// Even when the times match, the consumption type must also agree before the entry
				// counts as already present.
				if(test){
					test = inTabletPointage.TypConsoTap.equals(inTabletPointages.get(i).TypConsoTap);
					if(test)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Merges one entry into Session.Pointages.Data. inTabletPointages is read only on the first
	 * path, as the set checked for duplicates, and false is returned only when that check finds
	 * one.
	 */
	public static boolean AjoutPointage(TabletPointage inTabletPointage, Vector<TabletPointage> inTabletPointages, Integer inUniqueUnite){
		boolean useUnitePointage = inTabletPointage.IdUni != -1; 
		
		// Entries with neither a unit nor a sequence are appended unless an equivalent one exists,
		// and the loop below is skipped.
		if(!useUnitePointage && inTabletPointage.IdTjs == -1) {
			if(IsTpInSessionPointages(inTabletPointages, inTabletPointage))
				return false;
			Session.Pointages.Data.add(inTabletPointage);
			return true;
		}
		
		for(int i=0; i<Session.Pointages.Data.size(); i++){
			TabletPointage tabletPointage = Session.Pointages.Data.get(i);
			
			// The unit rules apply only when inUniqueUnite is given. Session entries are checked
			// in order, and the first rule that matches decides the result.
			if(inUniqueUnite != null) {
				
				// mode 2: a matching entry already sent counts as recorded
				if(inUniqueUnite.intValue() == 2) {
					// In mode 2, an identical entry that was already sent makes the call return
					// true without adding anything.
					if((tabletPointage.IdIns != -1) &&
						(tabletPointage.IdIns == inTabletPointage.IdIns) && 
						(tabletPointage.IdUni == inTabletPointage.IdUni) &&
						(tabletPointage.IdLie == inTabletPointage.IdLie) &&
						(tabletPointage.IdClgrp == inTabletPointage.IdClgrp) &&
						(tabletPointage.TypConsoTap.equals(inTabletPointage.TypConsoTap)) && 
						(tabletPointage.TypRealprevTap.equals(inTabletPointage.TypRealprevTap)) &&
						(tabletPointage.SentToWS)){
						return true;
					}
				}
				// An unsent entry for the same IdIns and unit is upgraded in place: A becomes J,
				// and R becomes A or J. For example, a stored R with an incoming J sets the stored
				// type to J and adds nothing. Place and group are not compared here.
				if((tabletPointage.IdIns != -1) &&
					(tabletPointage.IdIns == inTabletPointage.IdIns) && 
					(tabletPointage.IdUni == inTabletPointage.IdUni) &&
					((tabletPointage.TypConsoTap.equals("A") && inTabletPointage.TypConsoTap.equals("J")) || (tabletPointage.TypConsoTap.equals("R") && (inTabletPointage.TypConsoTap.equals("A") || inTabletPointage.TypConsoTap.equals("J")))) &&
					(!tabletPointage.SentToWS)){
					tabletPointage.TypConsoTap = inTabletPointage.TypConsoTap;
					return true;
				}
				// An unsent exact match on IdIns, unit, place, group and both types only takes the
				// incoming NbConsoTap.
				if((tabletPointage.IdIns != -1) &&
					(tabletPointage.IdIns == inTabletPointage.IdIns) && 
					(tabletPointage.IdUni == inTabletPointage.IdUni) &&
					(tabletPointage.IdLie == inTabletPointage.IdLie) &&
					(tabletPointage.IdClgrp == inTabletPointage.IdClgrp) &&
					(tabletPointage.TypConsoTap.equals(inTabletPointage.TypConsoTap)) && 
					(tabletPointage.TypRealprevTap.equals(inTabletPointage.TypRealprevTap)) && 
					(!tabletPointage.SentToWS)){
					tabletPointage.NbConsoTap = inTabletPointage.NbConsoTap;
					return true;
				}
			}

			// Sequence rule: for the same IdTjs and IdPer, an E entry with no drop-off stop is
			// completed by an incoming entry that carries IdPasDescente.
			if(tabletPointage.IdTjs != -1) {
				if((tabletPointage.IdTjs == inTabletPointage.IdTjs) &&
					(tabletPointage.IdPer == inTabletPointage.IdPer)&&
					(tabletPointage.TypRealprevTap.equals("E")) &&
					(tabletPointage.IdPasDescente == -1 && inTabletPointage.IdPasDescente != -1)) {
					if(tabletPointage.SentToWS){// entry already sent to the web service: add a new completed one
						// Copies the boarding stop so that the added entry holds both stops.
						inTabletPointage.IdPasMontee = tabletPointage.IdPasMontee;
						inTabletPointage.TypRealprevTap = "P";
						Session.Pointages.Data.add(inTabletPointage);
					}
					else {//else update the existing unsent entry
						tabletPointage.IdPasDescente = inTabletPointage.IdPasDescente;
						tabletPointage.TypRealprevTap = "P";
					}
					return true;
				}
			}
		}
		// No rule matched, or the session list was empty, so the entry is appended as new.
		Session.Pointages.Data.add(inTabletPointage);
		return true;
	}
	
	/**
	 * Calls AjoutPointage on each entry in order, with inDonneesPointage as the duplicate set. It
	 * returns false if any entry was a duplicate but still processes the rest.
	 */
	public static boolean AjoutPointages(Vector<TabletPointage> inTabletPointages, Vector<TabletPointage> inDonneesPointage, Integer inUniqueUniteJour){
		boolean resultat = true;
		boolean test;
		for(int i=0;i<inTabletPointages.size();i++){
			test = AjoutPointage(inTabletPointages.get(i), inDonneesPointage, inUniqueUniteJour);
			if(!test)
				resultat = false;
		}
		return resultat;
	}
	
	/**
	 * Writes every field, including SentToWS, under the same aliases ReadFromXML expects, so the
	 * file reads back into the session list.
	 */
	public static void SaveToXML(Context inContext, String inFileName, Vector<TabletPointage> inTabletPointages){
		XStream xStream = new XStream(new DomDriver());
		xStream.alias("TabletPointage", TabletPointage.class);
		xStream.alias("TabletPointages", Vector.class);
		String xml = xStream.toXML(inTabletPointages);
		FileHelper.WriteFile(inContext, xml, Session.AppDirectory, inFileName);
	}

	/**
	 * Deserializes only TabletPointage, Vector, String, primitives and null. Any read or parse
	 * exception leaves the empty vector as the result.
	 */
	public static Vector<TabletPointage> ReadFromXML(Context inContext, String inFileName){
		Vector<TabletPointage> resultat = new Vector<TabletPointage>();
		XStream xStream = new XStream(new DomDriver());
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[]{TabletPointage.class, Vector.class, String.class});
		xStream.alias("TabletPointage", TabletPointage.class);
		xStream.alias("TabletPointages", Vector.class);
		try{			
			String xml = FileHelper.ReadFile(inContext, Session.AppDirectory, inFileName);		
			resultat = (Vector<TabletPointage>)xStream.fromXML(xml);
		}
		catch(Exception ex){}		
		return resultat;
	}
	
	/**
	 * Builds the service payload: SentToWS, IdNiv, IdClg and IdClgScol are left out, and IdClgrp
	 * is written under the element name IdClg.
	 */
	public static String ToXML(Vector<TabletPointage> inTabletsPointage){
		XStream xStream = new XStream(new DomDriver());
		xStream.omitField(TabletPointage.class,"SentToWS");
		xStream.omitField(TabletPointage.class,"IdNiv");
		xStream.omitField(TabletPointage.class,"IdClg");
		xStream.omitField(TabletPointage.class,"IdClgScol");
		xStream.alias("TabletPointage", TabletPointage.class);
		xStream.alias("TabletPointages", Vector.class);
		// Together with omitting the real IdClg above, this leaves one IdClg element per entry.
		xStream.aliasField("IdClg", TabletPointage.class, "IdClgrp");
		return xStream.toXML(inTabletsPointage);
	}
}
