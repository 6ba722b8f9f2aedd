/*
 * Fetches the day's pointing data from the WS_GetPointableEtFiche SOAP service and holds the
 * parsed lists of persons, transports, enrolments, exclusions, reasons, passages and labels. The
 * call writes its response to a file on external storage, which SAXDeserialize then parses with
 * InscrDataSAXHandler; the file is deleted on success and kept for inspection when parsing yields
 * null.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.LogHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * InscrData contient toutes les donnees de pointages des inscrits.
 */
public class InscrData
{
    /** Liste des personnes */
    public Vector<TTabletPersonne> Personnes;
    public Vector<TTabletTransport> Transports;
    /** Detail des arrets */
    public Vector<TTabletTrajetArret> TrajetsArret;
    /** Detail des sequences */
    public Vector<TTabletTrajetSequence> TrajetsSequence;

    /** Inscriptions de chaque personne */
    public Vector<TTabletInscrit> Inscriptions;

    public Vector<TTabletUniteExcl> UnitesExcl;

    /** Motifs des absences */
    public Vector<TTabletMotif> Motifs;
    
    public Vector<TTabletPassage> Passages;
    public Vector<TTabletLibelle> Libelles;

    public static InscrData WS_GetPointableEtFiche(Context context, int date) throws UnsupportedEncodingException
    {
        long startTime = System.currentTimeMillis();

        String responsePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/JALVENO/CONCERTO/response.xml";
        // The SOAP helper is told where to store the response before the request, since parsing
        // reads that file rather than a returned value.
        SoapHelper.setSOAPResponsePath(responsePath);

        try
        {
            // Creer la liste des attributs & leur valeur
            Map<String,Object> attrsMap = new HashMap<String,Object>();
            // The device description, built for the requested date, is the only parameter sent.
            String xmlDev = Session.DeviceData.ToXML(context, date);
            attrsMap.put("xmlDevice", xmlDev);
            SoapHelper.RequestSoapWebService("WS_GetPointableEtFiche", Session.Config.UrlWS, attrsMap, true);
        }
        catch (UnsupportedEncodingException ex) {
            LogHelper.Log(context, Session.AppDirectory, "WS_GetPointableEtFiche - " + ex.getMessage());

            // Encoding errors are logged and rethrown to the caller; every other failure is only
            // logged and parsing continues on whatever file is at responsePath.
            throw ex;
        }
        catch (Exception ex)
        {
            // Erreurs des WS mises dans un fichier .log
            LogHelper.Log(context, Session.AppDirectory, "WS_GetPointableEtFiche - " + ex.getMessage());
        }

        // The InscrData created here only hosts the call; the returned object comes from the SAX
        // handler.
        InscrData result = new InscrData().SAXDeserialize(context, responsePath);
        File f = new File(responsePath);
        if (result != null) {
            f.delete();
        }
        else {
            // Conserver la reponse invalide du serveur et indiquer son emplacement
            LogHelper.Log(context, Session.AppDirectory, "Consultez le fichier " + responsePath + " pour plus de détails");
        }

        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        // Elapsed time covers request, parsing and file cleanup.
        LogHelper.Log(context, Session.AppDirectory, "WS_GetPointableEtFiche("
                + Session.Config.CodPeriph + "," + date + ") [" + String.valueOf(elapsedTime) + "ms]");

        return result;
    }
    public static InscrData WS_GetPointableEtFiche(Context context) throws UnsupportedEncodingException
    {
        // Uses the session's current pointing date.
        return WS_GetPointableEtFiche(context, Session.DatePointage);
    }
    
    private InscrData SAXDeserialize(Context context, String xmlFn)
    {
        InscrData result = null;

        try
        {
            SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
            SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
            XMLReader myXMLReader = mySAXParser.getXMLReader();
            
            InscrDataSAXHandler myContentHandler = new InscrDataSAXHandler();
            myXMLReader.setContentHandler(myContentHandler);
            InputStream inputStream = new FileInputStream(xmlFn);
            InputSource inputSource = new InputSource(inputStream);
            // The stream is closed even when parsing throws.
            try { myXMLReader.parse(inputSource); } finally { inputStream.close(); }

            result = myContentHandler.getData();
        }
        catch (Exception ex) {
            // Any failure, including a missing file, is logged and yields null, which the caller
            // treats as an invalid response.
            LogHelper.Log(context, Session.AppDirectory, "SAXDeserialize - " + ex.getMessage());
        }

        return result;
    }
}
