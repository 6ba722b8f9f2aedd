/*
 * Turns a document of TabletPointage elements into a vector of TabletPointage records.
 * startDocument creates the vector, each TabletPointage start creates a new record, and each known
 * child element raises a flag at its start. characters collects the text, and endElement stores
 * that text in the field matching the raised flag before clearing the flag, then adds the record
 * when TabletPointage closes. Fields are set only inside a TabletPointage, and elements not named
 * here are ignored. The result is read through getPointages after parsing.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.SAXHelper;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointageSAXHandler extends DefaultHandler {
	/**
	 * Null until startDocument runs; after a parse it holds one record per TabletPointage element,
	 * in document order.
	 */
	public Vector<TabletPointage> getPointages() {
		return _pointages;
	}

	// =========================================== 
	// Membres privés 
	// =========================================== 

	private boolean _inTabletPointage; // "TabletPointage"
  /**
   * Each flag is raised by startElement for its element and lowered by endElement after the value
   * is stored.
   */
  private boolean _inIdIns;         // "IdIns"
  private boolean _inIdPer;         // "IdPer"
  private boolean _inIdLie;         // "IdLie"
  private boolean _inIdAct;         // "IdAct"
  private boolean _inIdMot;         // "IdMot"
  private boolean _inIdClg;         // "IdClg"
  private boolean _inDatConsoTap;   // "DatConsoTap"
  private boolean _inTypConsoTap;   // "TypConsoTap"
  private boolean _inTypRealprevTap;// "TypRealprevTap"
  private boolean _inIdUni;         // "IdUni"
  private boolean _inNbConsoTap;    // "NbConsoTap"
  private boolean _inHeuPointageTap;// "HeuPointageTap"
  private boolean _inHeuPsoTap;     // "HeuPsoTap"
  private boolean _inHeuDebTap;     // "HeuDebTap"
  private boolean _inHeuFinTap;     // "HeuFinTap"
  private boolean _inIdTjs;         // "IdTjs"
  private boolean _inIdPasMontee;         // "IdPasMontee"
  private boolean _inIdPasDescente;         // "IdPasDescente"
  private boolean _inTypActionTap;  // "TypActionTap"

	/**
	 * Grows only in endElement, once for each closing TabletPointage.
	 */
	private Vector <TabletPointage> _pointages; 
	/**
	 * The record being filled; a new instance is made at each TabletPointage start, so each added
	 * entry is a distinct object.
	 */
	private TabletPointage _pointage; 

	/**
	 * Reset at every element start, so it holds only the text that follows the most recent start
	 * tag.
	 */
	private StringBuilder xmlElementContent; 

	// =========================================== 
	// Méthodes de DefaultHandler 
	// =========================================== 

	@Override 
	public void startDocument() throws SAXException { 
		// A fresh vector for each parse, so reusing the handler does not mix documents.
		_pointages = new Vector <TabletPointage> (); 
	} 

	@Override 
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts) throws SAXException {
		xmlElementContent = new StringBuilder();

		// Names are matched against localName, not qName; with a parser that leaves localName
		// empty, no element matches.
		if (localName.equals("TabletPointage")) {
			_inTabletPointage = true; 
			_pointage = new TabletPointage(); 
			// Every record read here starts marked as sent, and no element handled here sets it
			// back to false.
			_pointage.SentToWS = true; 
		} else if (localName.equals("IdIns")) { 
			_inIdIns = true; 
		} else if (localName.equals("IdPer")) { 
			_inIdPer = true; 
		} else if (localName.equals("IdLie")) { 
			_inIdLie = true; 
		} else if (localName.equals("IdAct")) { 
			_inIdAct = true; 
		} else if (localName.equals("IdMot")) { 
			_inIdMot = true; 
		} else if (localName.equals("IdClg")) {
			_inIdClg = true; 
		} else if (localName.equals("DatConsoTap")) { 
			_inDatConsoTap = true; 
		} else if (localName.equals("TypConsoTap")) { 
			_inTypConsoTap = true; 
		} else if (localName.equals("TypRealprevTap")) { 
			_inTypRealprevTap = true; 
		} else if (localName.equals("IdUni")) { 
			_inIdUni = true; 
		} else if (localName.equals("NbConsoTap")) { 
			_inNbConsoTap = true; 
		} else if (localName.equals("HeuPointageTap")) { 
			_inHeuPointageTap = true; 
		} else if (localName.equals("HeuPsoTap")) { 
			_inHeuPsoTap = true; 
		} else if (localName.equals("HeuDebTap")) { 
			_inHeuDebTap = true; 
		} else if (localName.equals("HeuFinTap")) { 
			_inHeuFinTap = true; 
		} else if (localName.equals("IdTjs")) { 
			_inIdTjs = true; 
		} else if (localName.equals("IdPasMontee")) {
			_inIdPasMontee = true; 
		} else if (localName.equals("IdPasDescente")) { 
			_inIdPasDescente = true; 
		} else if (localName.equals("TypActionTap")) { 
			_inTypActionTap = true; 
		}
	} 

	@Override 
	public void endElement(String namespaceURI, String localName, String qName) 
			throws SAXException {
		// Read before any flag changes; at a TabletPointage end it holds only the text after the
		// last child, which no field uses.
		String xmlContent=xmlElementContent.toString();

		// Values outside a TabletPointage are dropped even if a flag is raised.
		if (_inTabletPointage) {
			// Only the first raised flag in this chain takes the value.
			if (_inIdIns) {
				_pointage.IdIns=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdPer) {
				_pointage.IdPer=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdLie) {
				_pointage.IdLie=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdAct) {
				_pointage.IdAct=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdMot) {
				_pointage.IdMot=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdClg) {
				// The IdClg element carries IdClgrp (TabletPointage.ToXML), the registration's class,
				// which a pointage holds in IdClg too.
				_pointage.IdClg=_pointage.IdClgrp=SAXHelper.getInt(xmlContent);
			}
			else if (_inDatConsoTap) {
				_pointage.DatConsoTap=SAXHelper.getInt(xmlContent);
			}
			else if (_inTypConsoTap) {
				_pointage.TypConsoTap=SAXHelper.getString(xmlContent);
			}
			else if (_inTypRealprevTap) {
				_pointage.TypRealprevTap=SAXHelper.getString(xmlContent);
			}
			else if (_inIdUni) {
				_pointage.IdUni=SAXHelper.getInt(xmlContent);
			}
			else if (_inNbConsoTap) {
				// NbConsoTap is the only field read as a double; the ids and DatConsoTap are ints,
				// and the rest are strings.
				_pointage.NbConsoTap=SAXHelper.getDouble(xmlContent);
			}
			else if (_inHeuPointageTap) {
				_pointage.HeuPointageTap=SAXHelper.getString(xmlContent);
			}
			else if (_inHeuPsoTap) {
				_pointage.HeuPsoTap=SAXHelper.getString(xmlContent);
			}
			else if (_inHeuDebTap) {
				_pointage.HeuDebTap=SAXHelper.getString(xmlContent);
			}
			else if (_inHeuFinTap) {
				_pointage.HeuFinTap=SAXHelper.getString(xmlContent);
			}
			else if (_inIdTjs) {
				_pointage.IdTjs=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdPasMontee) {
				_pointage.IdPasMontee=SAXHelper.getInt(xmlContent);
			}
			else if (_inIdPasDescente) {
				_pointage.IdPasDescente=SAXHelper.getInt(xmlContent);
			}
			else if (_inTypActionTap) {
				_pointage.TypActionTap=SAXHelper.getString(xmlContent);
			}
		}

		// Flags are cleared only after the values above are stored; clearing first would lose the
		// value of the element being closed.
		if (localName.equals("TabletPointage")) {
			_inTabletPointage = false;
			// The record joins the list at its closing tag, after all its children have been
			// stored.
			_pointages.add(_pointage);
		} else if (localName.equals("IdIns")) { 
			_inIdIns = false; 
		} else if (localName.equals("IdPer")) { 
			_inIdPer = false; 
		} else if (localName.equals("IdLie")) { 
			_inIdLie = false; 
		} else if (localName.equals("IdAct")) { 
			_inIdAct = false; 
		} else if (localName.equals("IdMot")) { 
			_inIdMot = false; 
		} else if (localName.equals("IdClg")) {
			_inIdClg = false; 
		} else if (localName.equals("DatConsoTap")) { 
			_inDatConsoTap = false; 
		} else if (localName.equals("TypConsoTap")) { 
			_inTypConsoTap = false; 
		} else if (localName.equals("TypRealprevTap")) { 
			_inTypRealprevTap = false; 
		} else if (localName.equals("IdUni")) { 
			_inIdUni = false; 
		} else if (localName.equals("NbConsoTap")) { 
			_inNbConsoTap = false; 
		} else if (localName.equals("HeuPointageTap")) { 
			_inHeuPointageTap = false; 
		} else if (localName.equals("HeuPsoTap")) { 
			_inHeuPsoTap = false; 
		} else if (localName.equals("HeuDebTap")) { 
			_inHeuDebTap = false; 
		} else if (localName.equals("HeuFinTap")) { 
			_inHeuFinTap = false; 
		} else if (localName.equals("IdTjs")) { 
			_inIdTjs = false; 
		} else if (localName.equals("IdPasMontee")) {
			_inIdPasMontee = false; 
		} else if (localName.equals("IdPasDescente")) { 
			_inIdPasDescente = false; 
		} else if (localName.equals("TypActionTap")) { 
			_inTypActionTap = false; 
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Peut être appelé plusieurs fois pour un seul contenu
		// Obligé de faire une concaténation avant le parse !
		String st=new String(ch,start,length);

		// The raw text, whitespace included, is what endElement passes to the SAXHelper
		// conversions.
		xmlElementContent.append(st);
	}
}
