package com.jalveno.concerto.objects;

/**
 * Motif pour la reconstitution des acttur
 */
public class TTabletMotif 
{
	/**
	 * Identifiant motif
	 */
	public int IdMot;

	/**
	 * Identifiant activité origine
	 */
	public int IdActMot;

	/**
	 * Identifiant unité origine
	 */
	public int IdUniMot;

	/**
	 * Constructeur
	 */
	public TTabletMotif(int idmot, int idactmot, int iduniOrimot)
	{
		super();
		IdMot = idmot;
		IdActMot = idactmot;
		IdUniMot = iduniOrimot;
	}
	
	/**
	 * Pour la désérialisation
	 */
	public TTabletMotif()
	{
		// Leaves all three identifiers at 0 until the caller sets them.
		super();
	}

	/**
	 * Sérialisation xml
	 */
	public StringBuilder toXML()
	{
		// Tag names match the field names, so renaming a field changes the XML.
		StringBuilder str = new StringBuilder();
		str.append("<TTabletMotif>\n");
		str.append("<IdMot>" + IdMot + "</IdMot>\n");
		str.append("<IdActMot>" + IdActMot + "</IdActMot>\n");
		str.append("<IdUniMot>" + IdUniMot + "</IdUniMot>\n");
		str.append("</TTabletMotif>\n");
		return str;
	}

}
