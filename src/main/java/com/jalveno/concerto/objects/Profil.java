/*
 * Keeps, for each device code, a hashed password and a principal password, saves them as an XML
 * list in the app directory with XStream, and refreshes them from the web service. The Context
 * constructor starts two background threads. Each thread writes its result into this instance and
 * copies it into the Session.profils entry whose CodPeriph equals Session.Config.CodPeriph. It
 * then rewrites the whole file. When a request fails, the thread falls back to the value already
 * held in that matching entry. Both fetches run asynchronously, so the fields and Session.logged
 * may still hold earlier values when the constructor returns.
 */
package com.jalveno.concerto.objects;

import android.content.Context;

import com.jalveno.commun.FileHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Profil
{
	public Profil()
	{
		
	}
	
	public Profil(Context ctx)
	{
		this.WS_GetPass(ctx);
		this.WS_GetPassPrincipal(ctx);
	}
	
	public String CodPeriph;
	
	public String Password;
	public String PasswordPrincipal;
	
	public static void SaveToXML(Context ctx, Vector<Profil> profils)
	{
		XStream xstream = new XStream(new DomDriver());
		// These aliases must match those in ReadFromXML so that the file written here reads back
		// into Profil objects.
		xstream.alias("Profils", Vector.class);
		xstream.alias("Profil", Profil.class);
			
		FileHelper.WriteFile(ctx, xstream.toXML(profils), Session.AppDirectory, "codes.xml");
	}
	
	public static Vector<Profil> ReadFromXML(Context ctx, boolean isCurrentCompany)
	{
		Vector<Profil> profils = new Vector<Profil>();
		XStream xstream = new XStream(new DomDriver());
		
		String data = "";
		
		xstream.alias("Profils", Vector.class);
		xstream.alias("Profil", Profil.class);
		// Lets XStream create Profil instances when it parses the stored list.
		xstream.allowTypes(new Class[] { Profil.class });
		
		try
		{
			// codes.xml is preferred, and codes.dat is read only when codes.xml is absent;
			// SaveToXML only ever writes codes.xml.
			if (FileHelper.FileExists(Session.AppDirectory, "codes.xml"))
				data = FileHelper.ReadFile(ctx, Session.AppDirectory, "codes.xml");
			else
				data = FileHelper.ReadFile(ctx, Session.AppDirectory, "codes.dat");
			
			profils = (Vector<Profil>)xstream.fromXML(data);
		}
		catch (Exception ex)
		{
			// A missing file, unreadable data or a parse failure all give an empty list instead of
			// an exception.
			return new Vector<Profil>();
		}
		
		return profils;
	}
		
	public void WS_GetPass(final Context ctx)
	{
		Thread thread = new Thread()
		{		
			@Override
			public void run()
			{
				try
				{
					Map<String, Object> vars = new HashMap<String, Object>();
					
					vars.put("xmlDevice", Session.DeviceData.ToXML(ctx));
			        
					Object myReponse = SoapHelper.RequestStringWebService("WS_GetPass", Session.Config.UrlWS, vars);
					String pass = myReponse.toString();
					
					// An empty reply and the text anyType{} both count as no password.
					if (pass.length() > 0 && !pass.equals("anyType{}"))
					{
						// Stores the MD5 digest of the reply, not the reply itself, whereas
						// PasswordPrincipal below keeps the raw reply.
						Password = MiscHelper.MD5(pass);
					}
					else
						Password = null;
					
					// The shared list is updated before saving, so the file written next holds the
					// new value; if no entry matches the current device code, the file is
					// rewritten with the old values.
					addPasswordtoProfils(Password);
					
					SaveToXML(ctx, Session.profils);
				}
				catch (Exception ex)
				{
					// On any failure, including a network error, the value last stored for this
					// device is used instead.
					Password = getPasswordFromProfils();
				}			
			}
		};
		
		thread.start();
	}
	
	public void WS_GetPassPrincipal(final Context ctx)
	{		
		String codPeriph = Session.Config.CodPeriph;
		
		// The three demo device codes set Session.logged directly and make no web-service call,
		// which leaves PasswordPrincipal untouched.
		if (codPeriph != null && codPeriph.equals("demoCom"))
			Session.logged = false;
		else
		if (codPeriph != null && codPeriph.equals("demoResto"))
			Session.logged = true;        
		else
		if (codPeriph != null && codPeriph.equals("demoCreche"))
			Session.logged = true;
		else			
		{
			Thread thread = new Thread()
			{		
				@Override
				public void run()
				{
					try
					{
						Map<String, Object> vars = new HashMap<String, Object>();
						
						vars.put("xmlDevice", Session.DeviceData.ToXML(ctx));
				        
						Object myReponse = SoapHelper.RequestStringWebService("WS_GetPassPrincipal", Session.Config.UrlWS, vars);
						String pass = myReponse.toString();
						
						if (pass.length() > 0 && !pass.equals("anyType{}"))
						{
							PasswordPrincipal = pass;
						}
						else
						{
							PasswordPrincipal = null;
							// With no principal password, the session counts as logged in.
							Session.logged = true;
						}
						
						addPasswordPrincipaltoProfils(PasswordPrincipal);
						
						SaveToXML(ctx, Session.profils);
					}
					catch (Exception ex)
					{
						// Offline fallback: the session counts as logged in only when no principal
						// password was stored for this device.
						PasswordPrincipal = getPasswordPrincipalFromProfils();
						
						if (PasswordPrincipal == null)
							Session.logged = true;
						else
							Session.logged = false;
					}			
				}
			};
			
			thread.start();
		}
	}
	
	/**
	 * Changes only the first entry whose CodPeriph equals the configured code; an entry whose
	 * CodPeriph is null makes equals throw NullPointerException.
	 */
	public void addPasswordPrincipaltoProfils(String pass)
	{
		for (int i = 0; i < Session.profils.size(); i++)
		{
			if (Session.profils.get(i).CodPeriph.equals(Session.Config.CodPeriph))
			{
				Session.profils.get(i).PasswordPrincipal = pass;
				break;
			}
		}
	}
	
	public void addPasswordtoProfils(String pass)
	{
		for (int i = 0; i < Session.profils.size(); i++)
		{
			if (Session.profils.get(i).CodPeriph.equals(Session.Config.CodPeriph))
			{
				Session.profils.get(i).Password = pass;
				break;
			}
		}
	}
	
	/**
	 * Returns null both when the list is null and when no entry matches the device code, so
	 * callers cannot tell those two cases apart.
	 */
	public String getPasswordPrincipalFromProfils()
	{
		if (Session.profils != null)
			for (int i = 0; i < Session.profils.size(); i++)
			{
				if (Session.profils.get(i).CodPeriph.equals(Session.Config.CodPeriph))
				{
					return Session.profils.get(i).PasswordPrincipal;
				}
			}
		
		return null;
	}
	
	/**
	 * Same lookup as above, but returns the stored hashed Password.
	 */
	public String getPasswordFromProfils()
	{
		if (Session.profils != null)
			for (int i = 0; i < Session.profils.size(); i++)
			{
				if (Session.profils.get(i).CodPeriph.equals(Session.Config.CodPeriph))
				{
					return Session.profils.get(i).Password;
				}
			}
		
		return null;
	}
}
