package com.jalveno.concerto.mobilite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalveno.commun.FileHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.Profil;
import com.jalveno.concerto.objects.TransportData;
import com.jalveno.concerto.objects.UIPersonne;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Session 
{
	public static Config Config;
	public static Device DeviceData;
	public static TransportData TransportData;
	public static Vector<UIPersonne> SelectionMultiple;
	public static boolean logged;
	public static Profil profil;
	public static Vector<Profil> profils;
	public static ListeInscrits Liste;
	public static ListePointages Pointages;
	public static int DatePointage;
	public static String AppName = "CMO";					// Nom de l'application
	public static String AppDirectory = "/JALVENO/CONCERTO";	// Répertoire de travail sur la mémoire externe ("/" en début, pas de'/' en fin)
	
	public static final int CAMERA_PERMISSION_CODE = 101;
	public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 102;
	public static final int CALL_PHONE_PERMISSION_CODE = 103;

	/**
	 * Permet de savoir si la machine est bloquée avec un message personnalisé
	 * 
	 * @param adresseMAC L'adresse Mac du périphérique
	 * @return True si le périphérique est bloqué, et False sinon
	 */
	public static boolean WS_TestBlocage(Context context,String adresseMAC)
	{
		boolean result=false;
		String reponse="";
		
		try
		{
		    // Paramètres 
			Map<String,Object> soapPropertiesMap = new HashMap<String,Object>();
			soapPropertiesMap.put("adresseMAC",adresseMAC);
			
			// Web service
			Object objet=SoapHelper.RequestStringWebService("WS_TestBlocage",Config.UrlWS,soapPropertiesMap);
			reponse=objet.toString();
			if (reponse.equals("O"))
			    result=true;
			else
			    if (reponse.equals("N"))
			        result=false;
			    else
			        result=false;
		} 
		catch (Exception e)
		{
			LogHelper.Error(context,AppDirectory,"Session.WS_TestBlocage() : " + e.getMessage()+"\n"+e.getCause());
		}
		
		return result;
	}

	public static void WS_InformerPurge(Context context,String adresseMAC)
	{
		String reponse="";
		
		try
		{
		    // Paramètres 
			Map<String,Object> soapPropertiesMap = new HashMap<String,Object>();
			soapPropertiesMap.put("adresseMAC",adresseMAC);
			
			// Web service
			Object objet=SoapHelper.RequestStringWebService("WS_InformerPurge",Config.UrlWS,soapPropertiesMap);
			reponse=objet.toString();
		} 
		catch (Exception e)
		{
			LogHelper.Error(context,AppDirectory,"Session.WS_InformerPurge() : " + e.getMessage()+"\n"+e.getCause());
		}
	}
		
	/**
	 * Permet de savoir si la machine possède une liceence valide
	 * 
	 * @return True si la machine est licenciée, et False sinon
	 */
	public static boolean WS_TestLicence(Context context)
	{
	    boolean result=true;
	    String reponse="";
	    
		try
		{
		    // Paramètres 
			Map<String,Object> soapPropertiesMap = new HashMap<String,Object>();
			soapPropertiesMap.put("xmlDevice",DeviceData.ToXML(context));
			
			// Web service
			Object objet=SoapHelper.RequestStringWebService("WS_TestLicence",Config.UrlWS,soapPropertiesMap);
			reponse=objet.toString();
			
	        // Log
	        LogHelper.Log(context,AppDirectory,"WS_TestLicence("+Config.CodPeriph+") : "+reponse);

			// Action
    		if (reponse.equals("O"))
    		    result=true;
    		else
    		    if (reponse.equals("N"))
    		        result=false;
    		    else
                    result=true;      
		} 
		catch (Exception e)
		{	// Impossible de tester la licence, on considère qu'elle est valide pour pouvoir fonctionner
			result=true;
            // Log
            LogHelper.Log(context,AppDirectory,"WS_TestLicence("+Config.CodPeriph+") : "+e.getMessage());
		}
		
		return result;
	}

	/**
	 * Permet de savoir si la version de la machine est bloquée et demander une réactualisation
	 * 
	 * @return True si la version est acceptée, et False sinon
	 */
	public static boolean WS_TestVersion(Context context)
	{
		boolean result=false;
		String reponse="";
		PackageManager manager;
		PackageInfo info=null;
	        
		try
		{
			manager = context.getPackageManager();
			info = manager.getPackageInfo(context.getPackageName(),0);
		    
		    // Paramètres 
			Map<String,Object> soapPropertiesMap = new HashMap<String,Object>();
			soapPropertiesMap.put("xmlDevice",DeviceData.ToXML(context));
			soapPropertiesMap.put("strVersion",info.versionName);
			soapPropertiesMap.put("versionOS",Build.VERSION.RELEASE);
			
			// Web service
			Object objet=SoapHelper.RequestStringWebService("WS_TestVersion",Config.UrlWS,soapPropertiesMap);
			reponse=objet.toString();
			
			// Action
    		if (reponse.equals("O"))
    		    result=true;
    		else
    		    if (reponse.equals("N"))
    		        result=false;
    		    else
                    result=true;     
		} 
		catch (Exception e)
		{	// On considère qu'elle est valide pour pouvoir fonctionner
			result=true;
		}
		
		return result;
	}
	
	public static void EnsureLicencesAreOnSD(Context context)
	{

		if(!FileHelper.FileExists(Session.AppDirectory+"/doc","licence.txt"))
		{
			FileHelper.WriteFile(context,context.getString(R.string.licence),Session.AppDirectory+"/doc","licence.txt");
		}

		if(!FileHelper.FileExists(Session.AppDirectory+"/doc","zxing-licence.txt"))
		{
			FileHelper.WriteFile(context,context.getString(R.string.zxinglicence),Session.AppDirectory+"/doc","zxing-licence.txt");
		}
		
		if(!FileHelper.FileExists(Session.AppDirectory+"/doc","xstream-licence.txt"))
		{
			FileHelper.WriteFile(context,context.getString(R.string.xstreamlicence),Session.AppDirectory+"/doc","xstream-licence.txt");
		}
		
		if(!FileHelper.FileExists(Session.AppDirectory+"/doc","ksoap2-licence.txt"))
		{
			FileHelper.WriteFile(context,context.getString(R.string.ksoap2licence),Session.AppDirectory+"/doc","ksoap2-licence.txt");
		}
		
		if(!FileHelper.FileExists(Session.AppDirectory+"/doc","commons-net-licence.txt"))
		{
			FileHelper.WriteFile(context,context.getString(R.string.commonsNetlicence),Session.AppDirectory+"/doc","commons-net-licence.txt");
		}
	}
}
