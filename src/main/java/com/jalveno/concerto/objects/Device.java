package com.jalveno.concerto.objects;

import android.content.Context;

import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.UUID;

/**
 * Périphérique tel que le web service le reçoit (paramètre xmlDevice) : code périphérique,
 * identifiant de l'appareil et date de la liste (yyyymmdd).
 */
public class Device
{
	public String CodPeriph;
	public UUID Uid;
	public int Date;

	/**
	 * Créé avant la lecture de la configuration : rien n'est lu ici, tout l'est par ToXML.
	 */
	public Device() { }

	public String ToXML(Context context)
	{
		return ToXML(context, Session.DatePointage);
	}

	/**
	 * Appelé depuis plusieurs threads : chaque appel sérialise sa propre copie.
	 */
	public String ToXML(Context context, int date)
	{
		Device device = new Device();
		device.CodPeriph = Session.Config.CodPeriph;
		device.Uid = Session.Config.Uid;
		device.Date = date;
		XStream xStream = new XStream(new DomDriver());
		xStream.alias("Device", Device.class);
		return xStream.toXML(device);
	}
}
