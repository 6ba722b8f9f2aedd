/*
 * Models a person with family, health flags, contacts and authorisations, fetched from the web
 * service and stored on, or reloaded from, external storage as XML. WS_GetFichePersonne sends the
 * device description and person id to the endpoint in Session.Config, logs how long the call took,
 * and passes the reply to DeserializePersonne, which DeserializePersonnes also uses for lists.
 * toXML builds one Personne element, SaveToXML wraps several under Personnes in a file under
 * Session.AppDirectory, and ReadFromXML parses such a file back with a SAX handler.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.LogHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Personne (personne + famille)
 */
@SuppressWarnings("unchecked")
public class TTabletPersonne 
{
	/**
	 * Identifiant personnbe
	 */
	public int IdPer;
	/**
	 * Identifiant famille
	 */
	public int IdFam;
	/**
	 * Code matricule famille
	 */
	public String CodMatriculeFam;
	/**
	 * Libellé nom
	 */
	public String LibNomUsuelPer;
	/**
	 * Libellé prénom
	 */
	public String LibPrenomUsuelPer;
	/**
	 * Date de naissance
	 */
	public int DatNaissancePer;
	/**
	 * Type de sexe
	 */
	public String TypSexePer = "";
	/**
	 * Adresse
	 */
	public String LibAdresse = "";
	
	/**
	 * Autorisation hospitalisation
	 */
	public String OnAutorhospSan     = "";
	/**
	 * Handicap
	 */
	public String OnHandicapSan      = "";
	/**
	 * Paï
	 */
	public String OnPaiSan           = "";
	/**
	 * Vaccins à jour
	 */
	public String OnVaccinsSan       = "";
	/**
	 * Régimes alimentaires
	 */
	public String LibRegimes         = "";
	/**
	 * Allergies
	 */
	public String LibAllergies       = "";
	/**
	 * Contre indications médicales
	 */
	public String LibContreIndic     = "";
	
	/**
	 * Représentant 1
	 */
	public TTabletContact Representant1 = null;
	/**
	 * Représentant 2
	 */
	public TTabletContact Representant2 = null;
	/**
	 * Résidence
	 */
	public TTabletContact Residence     = null;

	/**
	 * Autres contacts
	 */
	public Vector<TTabletContact> Contacts = new Vector<>();
	
	/**
	 * Autorisations
	 */
	public Vector<TTabletAutorisation> Autorisations = new Vector<>();

	/**
	 * Interrogation WS_GetFichePersonne
	 */
	public static TTabletPersonne WS_GetFichePersonne(Context ctx, int idper) throws Exception
	{
		// Start time for the duration that is logged once the request returns.
		long millis = System.currentTimeMillis();

		// Raw map of SOAP parameter names to values; the device XML is rebuilt from the given
		// Context on every call.
		Map params = new HashMap();
		{
			params.put("xmlDevice", Session.DeviceData.ToXML(ctx));
			params.put("idPer", idper);
		}
		
		// Any failure of the request reaches the caller, since the method declares throws
		// Exception and has no catch; in that case nothing is logged.
		SoapObject soapres = SoapHelper.RequestSoapWebService("WS_GetFichePersonne", Session.Config.UrlWS, params);

		long dif = System.currentTimeMillis() - millis;
		LogHelper.Log(ctx, Session.AppDirectory, "WS_GetFichePersonne("+Session.Config.CodPeriph+") ["+dif+"ms]");
	
		return TTabletPersonne.DeserializePersonne(soapres);
	}
	
	/**
	 * Désérialisation SOAP
	 */
	public static Vector<TTabletPersonne> DeserializePersonnes(SoapObject soap)
	{
		Vector<TTabletPersonne> personnes = new Vector<>();
		for(int i = 0; i < soap.getPropertyCount(); i++)
		{
			// Unlike the other list deserializers here, there is no null check:
			// DeserializePersonne never returns null, but an exception from it ends the whole
			// loop.
			TTabletPersonne obj = TTabletPersonne.DeserializePersonne((SoapObject)soap.getProperty(i));
			personnes.addElement(obj);
		}
		return personnes;
	}
	

	/**
	 * Désérialisation d'une personne
	 */
	public static TTabletPersonne DeserializePersonne(SoapObject soapobj)
	{
		TTabletPersonne obj = new TTabletPersonne();
		obj.IdPer = SoapHelper.getInt(soapobj, "IdPer");
		obj.IdFam = SoapHelper.getInt(soapobj, "IdFam");
		obj.CodMatriculeFam = SoapHelper.getString(soapobj, "CodMatriculeFam");
		obj.LibNomUsuelPer = SoapHelper.getString(soapobj, "LibNomUsuelPer");
		obj.LibPrenomUsuelPer = SoapHelper.getString(soapobj, "LibPrenomUsuelPer");
		obj.DatNaissancePer = SoapHelper.getInt(soapobj, "DatNaissancePer");
		obj.TypSexePer = SoapHelper.getString(soapobj, "TypSexePer");
		obj.LibAdresse = SoapHelper.getString(soapobj, "LibAdresse");
		
		// The SOAP key is spelled OnAutorHospSan while the field is OnAutorhospSan; toXML writes
		// the same OnAutorHospSan tag, so both formats use one name.
		obj.OnAutorhospSan   = SoapHelper.getString(soapobj, "OnAutorHospSan"); 
		obj.OnHandicapSan    = SoapHelper.getString(soapobj, "OnHandicapSan");
		obj.OnPaiSan         = SoapHelper.getString(soapobj, "OnPaiSan");
		obj.OnVaccinsSan     = SoapHelper.getString(soapobj, "OnVaccinsSan");
		obj.LibRegimes       = SoapHelper.getString(soapobj, "LibRegimes");
		obj.LibAllergies     = SoapHelper.getString(soapobj, "LibAllergies");
		obj.LibContreIndic   = SoapHelper.getString(soapobj, "LibContreIndic");
		
		// Représentants
		try   { obj.Representant1 = TTabletContact.Deserialize((SoapObject)soapobj.getProperty("Rep1"));  } catch(Exception ex) { obj.Representant1 = null; }
		// Each nested part is read in its own try. A missing or malformed Rep1, Rep2 or Reside
		// leaves just that contact null, and missing Contacts or Autorisations leave an empty
		// vector, while the rest of the person still loads.
		try   { obj.Representant2 = TTabletContact.Deserialize((SoapObject)soapobj.getProperty("Rep2"));  } catch(Exception ex) { obj.Representant2 = null; }
		try   { obj.Residence     = TTabletContact.Deserialize((SoapObject)soapobj.getProperty("Reside")); } catch(Exception ex) { obj.Residence = null;     }
		// Contacts
		try   { obj.Contacts = TTabletContact.DeserializeContacts((SoapObject)soapobj.getProperty("Contacts")); } catch(Exception ex) { obj.Contacts = new Vector<>(); }
		// Autorisations
		try   { obj.Autorisations = TTabletAutorisation.DeserializeAutorisations((SoapObject)soapobj.getProperty("Autorisations")); } catch(Exception ex) { obj.Autorisations = new Vector<>(); }
		
		return obj;
	}

	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		// Free-text fields go through MiscHelper.EscapedXML, while numbers, TypSexePer and the
		// On... flags are appended unchanged.
		StringBuilder str = new StringBuilder();
		{
			str.append("<Personne>\n");
			str.append("<IdPer>" + IdPer + "</IdPer>\n");
			str.append("<IdFam>" + IdFam + "</IdFam>\n");
			str.append("<CodMatriculeFam>" + MiscHelper.EscapedXML(CodMatriculeFam) + "</CodMatriculeFam>\n");
			str.append("<LibNomUsuelPer>" + MiscHelper.EscapedXML(LibNomUsuelPer) + "</LibNomUsuelPer>\n");
			str.append("<LibPrenomUsuelPer>" + MiscHelper.EscapedXML(LibPrenomUsuelPer) + "</LibPrenomUsuelPer>\n");
			str.append("<DatNaissancePer>" + DatNaissancePer + "</DatNaissancePer>\n");
			str.append("<TypSexePer>" + TypSexePer + "</TypSexePer>\n");
			str.append("<LibAdresse>" + MiscHelper.EscapedXML(LibAdresse) + "</LibAdresse>\n");
			
			str.append("<OnAutorHospSan>" + OnAutorhospSan + "</OnAutorHospSan>\n");
			str.append("<OnHandicapSan>" + OnHandicapSan + "</OnHandicapSan>\n");
			str.append("<OnPaiSan>" + OnPaiSan + "</OnPaiSan>\n");
			str.append("<OnVaccinsSan>" + OnVaccinsSan + "</OnVaccinsSan>\n");
			str.append("<LibRegimes>" + MiscHelper.EscapedXML(LibRegimes) + "</LibRegimes>\n");
			str.append("<LibAllergies>" + MiscHelper.EscapedXML(LibAllergies) + "</LibAllergies>\n");
			str.append("<LibContreIndic>" + MiscHelper.EscapedXML(LibContreIndic) + "</LibContreIndic>\n");
			
			// Représentants
			if(Representant1 != null) { str.append("<Representant1>\n"); str.append(Representant1.toXML()); str.append("</Representant1>\n"); }
			// A contact is wrapped in its own element only when it is non-null; an absent contact
			// writes no tag at all.
			if(Representant2 != null) { str.append("<Representant2>\n"); str.append(Representant2.toXML()); str.append("</Representant2>\n"); }
			if(Residence     != null) { str.append("<Residence>\n");     str.append(Residence.toXML());     str.append("</Residence>\n"); }
			
			// Empty collections still produce a self-closing tag, e.g. no contacts gives <Contacts
			// />, so both elements are present in every output.
			if (this.Contacts.size() > 0)
			{
				str.append("<Contacts>\n");
				for(int i = 0; i < Contacts.size(); i++)
					str.append(Contacts.get(i).toXML());
				str.append("</Contacts>\n");
			}
			else
				str.append("<Contacts />\n");
			
			if (this.Autorisations.size() > 0)
			{
				str.append("<Autorisations>\n");
				for(int i = 0; i < Autorisations.size(); i++)
					str.append(Autorisations.get(i).toXML());
				str.append("</Autorisations>\n");
			}
			else
				str.append("<Autorisations />\n");
			
			str.append("</Personne>\n");
		}
		return str;
	}
	
	/**
	 * Sérialisation xml
	 */
	public static void SaveToXML(Context ctx, String filename, Vector<TTabletPersonne> personnes)
	{
		// Session.AppDirectory is appended directly to the storage root, and the file name is
		// joined with a slash; ReadFromXML rebuilds the same path.
		String dirname = Environment.getExternalStorageDirectory().getAbsolutePath() + Session.AppDirectory;
		
		// Any exception, such as a missing directory or unwritable storage, is swallowed by the
		// empty catch, so the caller gets no sign that the file was not written.
		try 
		{
			File f = new File(dirname + "/" + filename);

			// Ecriture du fichier
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			{
				// Each person's toXML output goes straight into the writer, so the file holds one
				// Personnes root with one Personne per entry, in vector order.
				writer.append("<Personnes>\n");
				for(int i = 0; i < personnes.size(); i++)
					writer.append(personnes.get(i).toXML());
				writer.append("</Personnes>");
			}
			writer.close();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Désérialisation d'un XML
	 */
	public static Vector<TTabletPersonne> ReadFromXML(Context ctx, String filename)
	{
		// Uses the same directory layout as SaveToXML: the external storage root, then
		// Session.AppDirectory, then the given file name.
		File appdir = Environment.getExternalStorageDirectory();
		InscrData inscrdata;
		
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			XMLReader xmlreader = parser.getXMLReader();
			// The handler collects the parsed elements into an InscrData, and only its Personnes
			// vector is returned.
			InscrDataSAXHandler handler = new InscrDataSAXHandler();
			xmlreader.setContentHandler(handler);

			FileInputStream fis = new FileInputStream(appdir.getAbsolutePath() + Session.AppDirectory + "/" + filename);
			// The finally closes the stream even when parsing throws, before the exception reaches
			// the outer catch.
			try { xmlreader.parse(new InputSource(fis)); } finally { fis.close(); }
			inscrdata = handler.getData();
		}
		catch(Exception ex)
		{
			// Parse or I/O failures, including a missing file, are logged and turned into an empty
			// vector rather than an exception.
			LogHelper.Log(ctx, Session.AppDirectory, "TTabletPersonne.ReadFromXML() - " + ex.getMessage());
			return new Vector<>();
		}
		return inscrdata.Personnes;
	}
	
}
