package com.jalveno.concerto.objects;

import com.jalveno.commun.SAXHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Construit un InscrData à partir des fichiers I_ (TTabletInscrit.SaveToXML), F_
 * (TTabletPersonne.SaveToXML) ou de la réponse de WS_GetPointableEtFiche (les mêmes éléments dans
 * l'enveloppe SOAP). Les noms d'éléments se répètent d'un type à l'autre (IdPer, IdAct,
 * Autorisations...) : chaque valeur va à l'objet ouvert le plus interne, et chaque objet à la
 * liste (ou au champ) de son parent nommée par l'élément qui l'entoure (Inscriptions, Contacts,
 * Representant1...). Les éléments inconnus (enveloppe) sont ignorés.
 */
public class InscrDataSAXHandler extends DefaultHandler {

	/** Elément -> type d'objet */
	private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();
	static {
		for (Class<?> type : new Class<?>[] { TTabletLibelle.class, TTabletUniteExcl.class, TTabletMotif.class,
				TTabletInscrit.class, TTabletInscrunite.class, TTabletCapacite.class, TTabletPrev.class,
				TTabletTransport.class, TTabletTrajetSequence.class, TTabletPassage.class, TTabletTrajetArret.class,
				TTabletContact.class, TTabletAutorisation.class })
			TYPES.put(type.getSimpleName(), type);
		TYPES.put("Personne", TTabletPersonne.class);
	}

	private final InscrData _data = new InscrData();
	private final Stack<Object> _objets = new Stack<Object>();
	private final Stack<String> _elements = new Stack<String>();
	private final StringBuilder _contenu = new StringBuilder();

	public InscrDataSAXHandler() {
		_data.Personnes = new Vector<TTabletPersonne>();
		_data.Transports = new Vector<TTabletTransport>();
		_data.TrajetsArret = new Vector<TTabletTrajetArret>();
		_data.TrajetsSequence = new Vector<TTabletTrajetSequence>();
		_data.Inscriptions = new Vector<TTabletInscrit>();
		_data.UnitesExcl = new Vector<TTabletUniteExcl>();
		_data.Motifs = new Vector<TTabletMotif>();
		_data.Passages = new Vector<TTabletPassage>();
		_data.Libelles = new Vector<TTabletLibelle>();
	}

	public InscrData getData() {
		return _data;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// localName est vide quand le parseur ne gère pas les espaces de noms
		String nom = localName.length() > 0 ? localName : qName;
		_contenu.setLength(0);
		Class<?> type = TYPES.get(nom);
		if (type != null) {
			Object parent = _objets.isEmpty() ? _data : _objets.peek();
			try {
				Object objet = type.getConstructor().newInstance();
				if (objet instanceof TTabletInscrunite)
					((TTabletInscrunite) objet).Inscription = (TTabletInscrit) parent;
				Field champ = parent.getClass().getField(_elements.peek());
				if (champ.getType() == Vector.class)
					((Vector<Object>) champ.get(parent)).add(objet);
				else
					champ.set(parent, objet);
				_objets.push(objet);
			} catch (Exception e) {
				throw new SAXException("<" + nom + "> inattendu", e);
			}
		}
		_elements.push(nom);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String nom = _elements.pop();
		if (TYPES.containsKey(nom)) {
			_objets.pop();
			return;
		}
		if (_objets.isEmpty())
			return;
		Object objet = _objets.peek();
		String valeur = SAXHelper.getString(_contenu.toString());
		// Les identifiants privés de l'autorisation passent par ses setters, qui cherchent aussi les libellés
		if (objet instanceof TTabletAutorisation && nom.matches("IdAut|IdSit|IdSer|IdAct")) {
			TTabletAutorisation autorisation = (TTabletAutorisation) objet;
			int id = SAXHelper.getInt(valeur);
			if (nom.equals("IdAut"))
				autorisation.setIdAut(id, _data.Libelles);
			else if (nom.equals("IdSit"))
				autorisation.setIdSit(id);
			else if (nom.equals("IdSer"))
				autorisation.setIdSer(id);
			else
				autorisation.setIdAct(id);
			return;
		}
		try {
			// Seul écart entre élément et champ : OnAutorHospSan (champ OnAutorhospSan)
			Field champ = objet.getClass().getField(nom.equals("OnAutorHospSan") ? "OnAutorhospSan" : nom);
			if (champ.getType() == int.class)
				champ.setInt(objet, SAXHelper.getInt(valeur));
			else if (champ.getType() == double.class)
				champ.setDouble(objet, SAXHelper.getDouble(valeur));
			else if (champ.getType() == boolean.class)
				champ.setBoolean(objet, valeur.equals("O"));
			else if (champ.getType() == String.class)
				champ.set(objet, valeur);
			// les listes et contacts (Inscrunites, Representant1...) sont remplis par leurs éléments
		} catch (NoSuchFieldException e) {
			// élément inconnu : ignoré
		} catch (IllegalAccessException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Peut être appelé plusieurs fois pour un seul contenu
		_contenu.append(ch, start, length);
	}
}
