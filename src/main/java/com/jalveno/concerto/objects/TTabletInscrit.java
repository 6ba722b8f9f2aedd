package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.mobilite.usercontrols.FiltresData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.serialization.SoapObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * One registration of a person as read from the web service or the cache file, with its units,
 * capacities and previsions. The static methods filter lists of these and build the filter choices
 * from them.
 */
public class TTabletInscrit implements Serializable  {
	private static final long serialVersionUID = 1L;
	public String LibBadgeTti;
	public int IdPer;
	public String CodMatriculePer;
	public int NumCarteCab = -1;
	public int IdFam;
	public int IdIns;
	public String CodMatriculeIns;
	public Vector<TTabletInscrunite> Inscrunites;
	public int IdLie;
	public int IdLieScol;
	public int IdAct;
	/**
	 * -1 means no class, scolar class or level; the filters match it against value 0.
	 */
	public int IdClg = -1;
	public int IdClgScol = -1;
	public int IdNiv = -1;
	public Vector<TTabletCapacite> Capacites; 
	public double MntTmpsoldeCfa = -1;
	public boolean HasSoldeCfa;
	public int DatTmpsoldeCfa = -1; 
	
	public Vector<TTabletPrev> Previsions;
	/**
	 * Shared by every instance and read by GetLibPrevisions and all Extract methods, so it must be
	 * loaded before they run. ReadFromXML replaces it.
	 */
	public static Vector<TTabletLibelle> Libelles;
	
	public TTabletInscrit() {
		Inscrunites = new Vector<TTabletInscrunite>();
		Previsions = new Vector<TTabletPrev>();
		Capacites = new Vector<TTabletCapacite>();
	}
	
	// libellé des prévisions
	public String GetLibPrevisions() {
		// Returns "" when no displayed unit has a prevision and Previsions is empty. One such unit
		// with NbPrevCoj 2 gives "Prév : 2 " followed by the unit label from Libelles.
		String result = "";
		for(TTabletInscrunite inscrunite : Inscrunites) {
			// NbPrevCoj -1 marks a unit without a prevision. Only units left visible by
			// FiltreActUniNivClg count.
			if(inscrunite.ToBeDisplayed && inscrunite.NbPrevCoj != -1) {
				if(result == "") {
					String libUni = TTabletLibelle.GetFromIdRec(Libelles, "UNI", inscrunite.IdUni).LibRec;
					result = "Pr\u00e9v : " + String.valueOf(inscrunite.NbPrevCoj) + " " + libUni;
				} else { 
					// Two or more displayed units with previsions give the summary text at once,
					// and Previsions is then not consulted.
					return "Pr\u00e9visions pr\u00e9sentes";
				}
			}
		}
		// When Previsions is not empty, its text replaces the single-unit text built above.
		if(Previsions.size() > 0)
			result = TTabletPrev.GetLibPrevisions(Previsions);
		return result;
	}

	// booléen indiquant si il y a des prévisions
	public boolean HasPrevisions(boolean filtre) {
		boolean result = false;
		
		// recherche de prévisions dans les inscr'unités
		boolean isInscrunite = false;
		for (int i = 0; i < Inscrunites.size(); i++) {
			if(Inscrunites.get(i).ToBeDisplayed && Inscrunites.get(i).NbPrevCoj != -1) {
				isInscrunite = true;
				break;
			}
		}
		
		// on applique ou pas les filtres selon les besoins
		boolean isPrevision = false;
		// With filtre false the session filters are not read at all, and any prevision counts.
		// Units with a prevision make the result true whatever the filter says.
		if(filtre && Session.Config.CurrentFiltres.OnlyPrevus == true) {
			// heure de reference : heure differee si renseignee, sinon heure actuelle
			Integer CurrentTime = DateHelper.GetCurrentTimeAsInt();
			// Reference hour as an int with the colon removed, e.g. "08:30" gives 830. An empty
			// value or one containing "_" falls back to the current time; any other non-digit
			// character makes parseInt throw.
			Integer HeureDst = Session.Config.CurrentFiltres.IsHeureDifferee ?
					                 !Session.Config.CurrentFiltres.HeureDifferee.isEmpty() && !Session.Config.CurrentFiltres.HeureDifferee.contains("_") ? 
											Integer.parseInt(Session.Config.CurrentFiltres.HeureDifferee.replace(":", "")) : CurrentTime : CurrentTime;

			isPrevision = TTabletPrev.HasPrevisions(Previsions, HeureDst);
		} else {
			isPrevision = Previsions.size() > 0;
		}
		if(isInscrunite || isPrevision)
			result = true;
		return result;
	}
	
	// indique si l'inscrit comporte une ou plusieurs activités horaires
	public boolean ContainsActiviteHoraire() {
		boolean result = false;
		for (TTabletInscrunite u : Inscrunites) {
			// Unit id -1 is the same entry the arrival/departure filter selects in
			// FiltreActUniNivClg.
			if(u.IdUni == -1) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// mise en forme des activités, unités et horaires a afficher en fct des filtres
	public static Vector<TTabletInscrit> FiltreActUniNivClg(Vector<TTabletInscrit> inscrits) {
		FiltresData mCurrentFiltres = Session.Config.CurrentFiltres; 
		int indexI;
		Vector<TTabletInscrit> ListeInscritsExtract = new Vector<TTabletInscrit>();
		Vector<TTabletInscrit> ListeInscritsFiltree = new Vector<TTabletInscrit>();
		TTabletInscrit vInscrit;
		
		// 1. creation d'une liste sans les inscrits exclus
		for (indexI = 0; indexI < inscrits.size(); indexI++) {
			vInscrit = inscrits.get(indexI);
			// The inner block is an OR of four cases, because && binds tighter than ||. IdClg
			// applies only when none of ClasseScol, LieuScol and LieuInscr is set, IdClgScol when ClasseScol
			// is set, IdLieScol when LieuScol is set, and IdLie when LieuInscr is set. Passing any
			// one case is enough, and an id of -1 is matched against filter value 0.
			if((mCurrentFiltres.ContainsActivite(vInscrit.IdAct) || mCurrentFiltres.ContainsToutesActUni()) &&
				(
					(vInscrit.IdNiv == -1 && mCurrentFiltres.ContainsNiveau(0)) || vInscrit.IdNiv != -1 && mCurrentFiltres.ContainsNiveau(vInscrit.IdNiv)
				) &&
				(
					!Session.Config.ClasseScol && !Session.Config.LieuScol && !Session.Config.LieuInscr && (((vInscrit.IdClg == -1 && mCurrentFiltres.ContainsClasseGroupe(0)) || vInscrit.IdClg != -1 && mCurrentFiltres.ContainsClasseGroupe(vInscrit.IdClg))) ||
					Session.Config.ClasseScol && ((vInscrit.IdClgScol == -1 && mCurrentFiltres.ContainsClasseGroupe(0)) || vInscrit.IdClgScol != -1 && mCurrentFiltres.ContainsClasseGroupe(vInscrit.IdClgScol)) ||
					Session.Config.LieuScol && ((vInscrit.IdLieScol == -1 && mCurrentFiltres.ContainsLieuxScolInscr(0)) || vInscrit.IdLieScol != -1 && mCurrentFiltres.ContainsLieuxScolInscr(vInscrit.IdLieScol)) ||
					Session.Config.LieuInscr && ((vInscrit.IdLie == -1 && mCurrentFiltres.ContainsLieuxScolInscr(0)) || vInscrit.IdLie != -1 && mCurrentFiltres.ContainsLieuxScolInscr(vInscrit.IdLie))
				) 
			) 
			{
				ListeInscritsExtract.add(vInscrit);
			}
		}

		// 2. filtres des inscritunites pour affichage de l'unite
		for (indexI = 0; indexI < ListeInscritsExtract.size(); indexI++) {
			vInscrit = ListeInscritsExtract.get(indexI);				
			for (int indexU = 0; indexU < vInscrit.Inscrunites.size(); indexU++) {
				TTabletInscrunite vInscrUni = vInscrit.Inscrunites.get(indexU);	
				// A unit shows if its own id is selected, if everything is selected, if it is the
				// -1 unit with arrival/departure selected, or if the filter selects only its
				// activity.
				vInscrUni.ToBeDisplayed = mCurrentFiltres.ContainsActUnite(vInscrUni.IdUni) || mCurrentFiltres.ContainsToutesActUni() || (mCurrentFiltres.ContainsUniteArriveDep() && vInscrUni.IdUni == -1) || mCurrentFiltres.ContainsOnlyActivite(vInscrit.IdAct);
			}
		}
		
		// 3. creation d'une sous liste ne contenant que les inscrits ayant au moins une inscr'unite a afficher
		Vector<TTabletInscrit> reduitInscrits = new Vector<TTabletInscrit>();
		// Inscrits with all units hidden, or with no units at all, are dropped here.
		for (int N = 0; N < ListeInscritsExtract.size(); N++) {
		    vInscrit = ListeInscritsExtract.get(N);
		    boolean hasUnite = false;
		    // parcours des inscrunites
		    for (int U = 0; U < vInscrit.Inscrunites.size(); U++) {
		        if (vInscrit.Inscrunites.get(U).ToBeDisplayed) {
		            hasUnite = true;
		            break;
		        }
		    }
		    if(hasUnite) reduitInscrits.add(vInscrit);
		}
		ListeInscritsExtract = reduitInscrits; 
		
		ListeInscritsFiltree = ListeInscritsExtract;
		return ListeInscritsFiltree;
	}

	// E X T R A C T I O N   A C T I V I T E S
	// ***************************************
	public static Vector<Activite> ExtractActivites(Vector<TTabletInscrit> inscrits) {
		Vector<Activite> ListeActivites = new Vector<Activite>();
		Activite vActivite;
		TTabletInscrit vInscrit;
		Unite vUnite;

		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			// ajout de l'activité si elle n'existe pas déjà dans la liste
			vActivite = new Activite();
			vActivite.idAct = vInscrit.IdAct;
			vActivite.CodAct  = TTabletLibelle.GetFromIdRec(Libelles, "ACT", vActivite.idAct).CodRec;
			vActivite.LibNomAct  = TTabletLibelle.GetFromIdRec(Libelles, "ACT", vActivite.idAct).LibRec;
			// An activity with an empty label is never added. If an equal one is already listed,
			// its units merge into that entry; otherwise they go to a local object that is
			// discarded.
			if( ! ((ListeActivites.contains(vActivite) || vActivite.LibNomAct.length() == 0)) ) {
				ListeActivites.add(vActivite);
			} else {
				// Switch to the stored instance so that units from every inscrit of the same
				// activity accumulate on one entry.
				int indexOfA = ListeActivites.indexOf(vActivite, 0); 
				if(indexOfA != -1)
					vActivite = ListeActivites.get(indexOfA);
			}
			// si la vActivite est nulle alors on passe a l'inscrit suivant.
			if(vActivite == null ) continue;
			// recup les inscrUnites
			for(int indexU = 0; indexU < vInscrit.Inscrunites.size(); indexU++) {
				TTabletInscrunite vInscrUni = vInscrit.Inscrunites.get(indexU);
				vUnite = new Unite();
				vUnite.idUni  = vInscrUni.IdUni;
				// Unlike levels and classes, the -1 unit is kept and gets a label lookup too.
				vUnite.LibNomUni  = TTabletLibelle.GetFromIdRec(Libelles, "UNI", vUnite.idUni).LibRec;
				if(!vActivite.Unites.contains(vUnite)) {
					vActivite.Unites.add(vUnite);
				}
			} 
			// tri de la liste d'unites
			Collections.sort(vActivite.Unites, new Comparator<Unite>() {
				@Override
		        public int compare(Unite o1, Unite o2) {
		            return o1.LibNomUni.compareTo(o2.LibNomUni);
		        }
		    });
		}
		// tri de la liste d'activites
		Collections.sort(ListeActivites, new Comparator<Activite>() {
			@Override
	        public int compare(Activite o1, Activite o2) {
	            return o1.LibNomAct.compareTo(o2.LibNomAct);
	        }
	    });
		return ListeActivites;
	}

	// E X T R A C T I O N   N I V E A U
	// **********************************
	public static Vector<Niveau> ExtractNiveaux(Vector<TTabletInscrit> inscrits) {
		Vector<Niveau> ListeNiveaux = new Vector<Niveau>();
		Niveau vNiveau;
		TTabletInscrit vInscrit;
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vNiveau = new Niveau();
			vNiveau.idNiv = vInscrit.IdNiv;
			vNiveau.LibNomNiv  = TTabletLibelle.GetFromIdRec(Libelles, "NIV", vNiveau.idNiv).LibRec;
			// Levels with id -1 or an empty label are left out, so the list offers only real,
			// labelled levels.
			if( ! (ListeNiveaux.contains(vNiveau) || vNiveau.idNiv == -1 || vNiveau.LibNomNiv.length() == 0) ) {
				ListeNiveaux.add(vNiveau);
			}
		}
		// tri de la liste de filtres
		Collections.sort(ListeNiveaux, new Comparator<Niveau>() {
			@Override
	        public int compare(Niveau o1, Niveau o2) {
	            return o1.LibNomNiv.compareTo(o2.LibNomNiv);
	        }
	    });
		return ListeNiveaux;
	}

	// E X T R A C T I O N   C L A S S E   G R O U P E S
	// **************************************************
	public static Vector<ClasseGroupe> ExtractClasseGroupes(Vector<TTabletInscrit> inscrits) {
		Vector<ClasseGroupe> ListeClasseGroupes = new Vector<ClasseGroupe>();
		ClasseGroupe vClasseGroupe;
		TTabletInscrit vInscrit;
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vClasseGroupe = new ClasseGroupe();
			vClasseGroupe.idClg = vInscrit.IdClg;
			vClasseGroupe.LibNomClg  = TTabletLibelle.GetFromIdRec(Libelles, "CLG", vClasseGroupe.idClg).LibRec;
			if( ! (ListeClasseGroupes.contains(vClasseGroupe) || vClasseGroupe.idClg == -1 || vClasseGroupe.LibNomClg.length() == 0) ) {
				ListeClasseGroupes.add(vClasseGroupe);
			}
		}
		// tri de la liste de filtres
		Collections.sort(ListeClasseGroupes, new Comparator<ClasseGroupe>() {
			@Override
	        public int compare(ClasseGroupe o1, ClasseGroupe o2) {
	            return o1.LibNomClg.compareTo(o2.LibNomClg);
	        }
	    });
		return ListeClasseGroupes;
	}
	
	// E X T R A C T I O N   C L A S S E   S C O L
	// **********************************************
	public static Vector<ClasseGroupe> ExtractClasseScol(Vector<TTabletInscrit> inscrits) {
		Vector<ClasseGroupe> ListeClasseGroupes = new Vector<ClasseGroupe>();
		ClasseGroupe vClasseGroupe;
		TTabletInscrit vInscrit;
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vClasseGroupe = new ClasseGroupe();
			// Scolar class ids are labelled from the same "CLG" table as IdClg.
			vClasseGroupe.idClg = vInscrit.IdClgScol;
			vClasseGroupe.LibNomClg  = TTabletLibelle.GetFromIdRec(Libelles, "CLG", vClasseGroupe.idClg).LibRec;
			if( ! (ListeClasseGroupes.contains(vClasseGroupe) || vClasseGroupe.idClg == -1|| vClasseGroupe.LibNomClg.length() == 0) ) {
				ListeClasseGroupes.add(vClasseGroupe);
			}
		}
		// tri de la liste de filtres
		Collections.sort(ListeClasseGroupes, new Comparator<ClasseGroupe>() {
			@Override
	        public int compare(ClasseGroupe o1, ClasseGroupe o2) {
	            return o1.LibNomClg.compareTo(o2.LibNomClg);
	        }
	    });
		return ListeClasseGroupes;
	}
	
	// E X T R A C T I O N   L I E U X
	// ********************************
	public static Vector<Lieu> ExtractLieux(Vector<TTabletInscrit> inscrits) {
		Vector<Lieu> ListeLieux = new Vector<Lieu>();
		Lieu vLieu;
		TTabletInscrit vInscrit;
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vLieu = new Lieu();
			vLieu.idLie = vInscrit.IdLie;
			vLieu.LibNomLie = TTabletLibelle.GetFromIdRec(Libelles, "LIE", vLieu.idLie).LibRec;
			// Places keep an empty label and are not sorted, so the order is first appearance.
			// This returns the same list as ExtractLieuxInscriptions, because both read IdLie.
			if( ! (ListeLieux.contains(vLieu) || vLieu.idLie == -1) ) {
				ListeLieux.add(vLieu);
			}
		}
		return ListeLieux;
	}
	
	// E X T R A C T I O N   L I E U X   S C O L A I R E S
	// ****************************************************
	public static Vector<Lieu> ExtractLieuxScolaires(Vector<TTabletInscrit> inscrits) {
		Vector<Lieu> ListeLieux = new Vector<Lieu>();
		Lieu vLieu;
		TTabletInscrit vInscrit;
		
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vLieu = new Lieu();
			// Scolar place ids are labelled from the same "LIE" table.
			vLieu.idLie = vInscrit.IdLieScol;
			vLieu.LibNomLie = TTabletLibelle.GetFromIdRec(Libelles, "LIE", vLieu.idLie).LibRec;
			if( ! (ListeLieux.contains(vLieu) || vLieu.idLie == -1) ) {
				ListeLieux.add(vLieu);
			}
		}
		return ListeLieux;
	}
	
	// E X T R A C T I O N   L I E U X   I N S C R I P T I O N
	// ********************************************************
	public static Vector<Lieu> ExtractLieuxInscriptions(Vector<TTabletInscrit> inscrits) {
		Vector<Lieu> ListeLieux = new Vector<Lieu>();
		Lieu vLieu;
		TTabletInscrit vInscrit;
		for (int I = 0; I < inscrits.size(); I++) {
			vInscrit = inscrits.get(I);
			vLieu = new Lieu();
			vLieu.idLie = vInscrit.IdLie;
			vLieu.LibNomLie = TTabletLibelle.GetFromIdRec(Libelles, "LIE", vLieu.idLie).LibRec;
			if( ! (ListeLieux.contains(vLieu) || vLieu.idLie == -1) ) {
				ListeLieux.add(vLieu);
			}
		}
		return ListeLieux;
	}
	
	//Recuperer un inscrit a partir d'un idPer
	public static Vector<TTabletInscrit> WS_GetPointablePersonne(Context aContext, int idPer) throws Exception {
		long starttime = System.currentTimeMillis();
		// parametres de la requete
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("xmlDevice", Session.DeviceData.ToXML(aContext));
		parameterMap.put("idPer",idPer);
		// envoie de la requete et deserialisation
		SoapObject soap = SoapHelper.RequestSoapWebService("WS_GetPointablePersonne", Session.Config.UrlWS, parameterMap);
		Vector<TTabletInscrit> result = DeserializeInscrits(soap);
		
		long elapsedtime = System.currentTimeMillis() - starttime;
		LogHelper.Log(aContext, Session.AppDirectory, "WS_GetPointablePersonne(" + Session.Config.CodPeriph + ") [" + elapsedtime + "ms]");
		return result;
	}
	
	/**
	 * One inscrit per child of the SOAP object; each child must be a SoapObject or the cast
	 * throws.
	 */
	public static Vector<TTabletInscrit> DeserializeInscrits(SoapObject inscrits) {
		Vector<TTabletInscrit> result = new Vector<TTabletInscrit>();
		for(int i = 0; i < inscrits.getPropertyCount(); i++) {
			SoapObject inscSoap = (SoapObject)inscrits.getProperty(i);
			TTabletInscrit inscr = new TTabletInscrit();
			inscr.LibBadgeTti = SoapHelper.getString(inscSoap, "LibBadgeTti");
			inscr.IdPer = SoapHelper.getInt(inscSoap, "IdPer");
			inscr.CodMatriculePer = SoapHelper.getString(inscSoap, "CodMatriculePer");
			inscr.NumCarteCab = SoapHelper.getInt(inscSoap, "NumCarteCab");	
			inscr.IdFam = SoapHelper.getInt(inscSoap, "IdFam");
			inscr.IdIns = SoapHelper.getInt(inscSoap, "IdIns");
			inscr.CodMatriculeIns = SoapHelper.getString(inscSoap, "CodMatriculeIns");
			inscr.IdLie = SoapHelper.getInt(inscSoap, "IdLie");
			inscr.IdLieScol = SoapHelper.getInt(inscSoap, "IdLieScol");
			inscr.IdAct = SoapHelper.getInt(inscSoap, "IdAct");
			inscr.IdClg = SoapHelper.getInt(inscSoap, "IdClg");
			inscr.IdClgScol = SoapHelper.getInt(inscSoap, "IdClgScol");
			inscr.IdNiv = SoapHelper.getInt(inscSoap, "IdNiv");
			// solde temporaire
			inscr.MntTmpsoldeCfa = SoapHelper.getDouble(inscSoap, "MntTmpsoldeCfa");
			// HasSoldeCfa comes from the raw property being non-null, apart from the amount parsed
			// into MntTmpsoldeCfa.
			inscr.HasSoldeCfa = (inscSoap.getProperty("MntTmpsoldeCfa") != null) ? true : false;
			inscr.DatTmpsoldeCfa = SoapHelper.getInt(inscSoap, "DatTmpsoldeCfa");
			
			// les unites
			try {
				// Each nested list falls back to an empty vector on any exception. Inscrunites,
				// Previsions and Capacites are therefore never null afterwards, and size() can be
				// called on them.
				inscr.Inscrunites = TTabletInscrunite.DeserializeInscrunites((SoapObject)inscSoap.getProperty("Unites"));
			} catch (Exception e) {
		        // unites absentes ou illisibles : liste vide
				inscr.Inscrunites = new Vector<TTabletInscrunite>();
			}
			for (TTabletInscrunite u : inscr.Inscrunites) u.Inscription = inscr;
			// les prevs
			try {
				inscr.Previsions = TTabletPrev.DeserializePrevisions((SoapObject)inscSoap.getProperty("Previsions"));
			} catch (Exception e) {
		        // previsions absentes ou illisibles : liste vide
				inscr.Previsions = new Vector<TTabletPrev>();
			}
			// les capacites
			try {
				inscr.Capacites = TTabletCapacite.DeserializeCapacites((SoapObject)inscSoap.getProperty("Capacites"));
			} catch (Exception e) {
		        // capacites absentes ou illisibles : liste vide
				inscr.Capacites = new Vector<TTabletCapacite>();
			}
			
			result.addElement(inscr);
		}
		return result;
	}
	
	// conversion des variables en XML OFFLINE
	public StringBuilder toXML(){ 
		StringBuilder xmlString = new StringBuilder();
		xmlString.append("<TTabletInscrit>\n");
		xmlString.append("<LibBadgeTti>" + MiscHelper.EscapedXML(LibBadgeTti) + "</LibBadgeTti>\n");
		xmlString.append("<IdPer>" + IdPer + "</IdPer>\n");
		xmlString.append("<CodMatriculePer>" + MiscHelper.EscapedXML(CodMatriculePer) + "</CodMatriculePer>\n");
		xmlString.append("<NumCarteCab>" + NumCarteCab + "</NumCarteCab>\n");
		xmlString.append("<IdFam>" + IdFam + "</IdFam>\n");
		xmlString.append("<IdIns>" + IdIns + "</IdIns>\n");
		xmlString.append("<CodMatriculeIns>" + MiscHelper.EscapedXML(CodMatriculeIns) + "</CodMatriculeIns>\n");
		xmlString.append("<IdLie>" + IdLie + "</IdLie>\n");
		xmlString.append("<IdLieScol>" + IdLieScol + "</IdLieScol>\n");
		xmlString.append("<IdAct>" + IdAct + "</IdAct>\n");
		xmlString.append("<IdClg>" + IdClg + "</IdClg>\n");
		xmlString.append("<IdClgScol>" + IdClgScol + "</IdClgScol>\n");
		xmlString.append("<IdNiv>" + IdNiv + "</IdNiv>\n");
		// The double uses Java's default text, so the unset value -1 is written as "-1.0".
		xmlString.append("<MntTmpsoldeCfa>" + MntTmpsoldeCfa + "</MntTmpsoldeCfa>\n");
		xmlString.append("<DatTmpsoldeCfa>" + DatTmpsoldeCfa + "</DatTmpsoldeCfa>\n");
		// The flag is stored as "O" or "N", not true or false.
		xmlString.append("<HasSoldeCfa>" + (HasSoldeCfa ? "O" : "N") + "</HasSoldeCfa>\n");
		// TTabletInscrunite
		if(Inscrunites.size() > 0) {
			xmlString.append("<Inscrunites>\n");
			Iterator<TTabletInscrunite> it = Inscrunites.iterator(); 
			while (it.hasNext()) { xmlString.append(it.next().toXML()); }
			xmlString.append("</Inscrunites>\n");
		} else 
			xmlString.append("<Inscrunites />\n");
		// TTabletCapacite
		if(Capacites.size() > 0) {
			xmlString.append("<Capacites>\n");
			Iterator<TTabletCapacite> it = Capacites.iterator();
			while (it.hasNext()) { xmlString.append(it.next().toXML()); }
			xmlString.append("</Capacites>\n");
		} else
			xmlString.append("<Capacites />\n");
		// TTabletPrev
		if(Previsions.size() > 0) {
			xmlString.append("<Previsions>\n");
			Iterator<TTabletPrev> it = Previsions.iterator();
			while (it.hasNext()) { xmlString.append(it.next().toXML()); }
			xmlString.append("</Previsions>\n");
		} else
			xmlString.append("<Previsions />\n");
		xmlString.append("</TTabletInscrit>\n");
		return xmlString;
	}
	
	// enregistre en XML les inscrits actuel avec les libelles et les transports
	public static void SaveToXML(Context aContext, String nomFichierCache, Vector<TTabletInscrit> inscrits, Vector<TTabletTransport> transports) {
		InscrData data = new InscrData();
		TransportData td = Session.TransportData != null ? Session.TransportData : new TransportData();
		data.Inscriptions = inscrits; data.Transports = transports; data.Libelles = Libelles;
		data.UnitesExcl = Session.Liste.UnitesExcl; data.Motifs = Session.Liste.Motifs;
		data.TrajetsSequence = td.TrajetsSequence; data.Passages = td.Passages; data.TrajetsArret = td.TrajetsArret;
		SaveToXML(aContext, nomFichierCache, data);
	}

	// enregistre en XML une liste telechargee (data) avec ses libelles et ses transports
	public static void SaveToXML(Context aContext, String nomFichierCache, InscrData data) {
	    try {
	        // AppDirectory is appended straight after the storage path, so it needs its own
	        // leading separator. ReadFromXML builds the same path, and both must stay in step.
	        File dstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Session.AppDirectory + "/" + nomFichierCache);
	        BufferedWriter bWriter = new BufferedWriter(new FileWriter(dstFile));
	        bWriter.append("<InscrData>\n");
	        // Libelle

	        bWriter.append("<Libelles>\n");
	        for(int indexL = 0; indexL < data.Libelles.size(); indexL++)
	        	bWriter.append(data.Libelles.get(indexL).toXML());		        
	        bWriter.append("</Libelles>\n");
	        
	        // rappel de l'ensemble des unite excluses
	        if(data.UnitesExcl.size() > 0) {
	        	bWriter.append("<UnitesExcl>\n");
	        	for(int indexUE = 0; indexUE < data.UnitesExcl.size(); indexUE++)
	        		bWriter.append(data.UnitesExcl.get(indexUE).toXML());		        
	        	bWriter.append("</UnitesExcl>\n");
	        } else 
	        	bWriter.append("<UnitesExcl/>\n");
	        // Motifs
	        if(data.Motifs.size() > 0) {
	        	bWriter.append("<Motifs>\n");
	        	for(int indexM = 0; indexM < data.Motifs.size(); indexM++)
	        		bWriter.append(data.Motifs.get(indexM).toXML());		        
	        	bWriter.append("</Motifs>\n");
	        } else 
	        	bWriter.append("<Motifs/>\n");
	        // TTabletInscrit
	        if(data.Inscriptions.size() > 0) {
	        	bWriter.append("<Inscriptions>\n");
	        	for(int indexI = 0; indexI < data.Inscriptions.size(); indexI++) {
	        		bWriter.append(data.Inscriptions.get(indexI).toXML());
	        	}
	        	bWriter.append("</Inscriptions>\n");
	        } else 
	        	bWriter.append("<Inscriptions/>\n");
	        // TTabletTransport
	        if(data.Transports.size() > 0) {
	        	bWriter.append("<Transports>\n");
	        	for(int indexT = 0; indexT < data.Transports.size(); indexT++) {
	        		bWriter.append(data.Transports.get(indexT).toXML());
	        	}
	        	bWriter.append("</Transports>\n");
	        } else 
	        	bWriter.append("<Transports/>\n");
			// TA_TRAJETSEQUENCE
			if(data.TrajetsSequence!=null && data.TrajetsSequence.size() > 0) {
				bWriter.append("<TrajetsSequence>\n");
				for(int indexT = 0; indexT < data.TrajetsSequence.size(); indexT++)
					bWriter.append(data.TrajetsSequence.get(indexT).toXML());		        
				bWriter.append("</TrajetsSequence>\n");
			} else
				bWriter.append("<TrajetsSequence/>\n");
			// TA_PASSAGE
			if(data.Passages!=null && data.Passages.size() > 0) {
				bWriter.append("<Passages>\n");
				for(int indexT = 0; indexT < data.Passages.size(); indexT++)
					bWriter.append(data.Passages.get(indexT).toXML());		        
				bWriter.append("</Passages>\n");
			} else
				bWriter.append("<Passages/>\n");
			// TA_TRAJETARRET
			if(data.TrajetsArret!=null && data.TrajetsArret.size() > 0) {
				bWriter.append("<TrajetsArret>\n");
				for(int indexT = 0; indexT < data.TrajetsArret.size(); indexT++)
					bWriter.append(data.TrajetsArret.get(indexT).toXML());
				bWriter.append("</TrajetsArret>\n");
			} else
				bWriter.append("<TrajetsArret/>\n");
	        // fin
	        bWriter.append("</InscrData>");
	        bWriter.close();
	    } catch (Exception e) {
	    }
	}

	// recupere les inscritData depuis le XML
	public static InscrData ReadFromXML(Context aContext, String nomFichierCache) {
		InscrData result = null;
		File externalStorageDirectory = Environment.getExternalStorageDirectory();  
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();

		    // aucune entite externe n'est chargee
		    xr.setEntityResolver(new EntityResolver() {
		        @Override
		        public InputSource resolveEntity(String publicId, String systemId) {
		            return new InputSource(new StringReader(""));
		        }
		    });

		    InscrDataSAXHandler vInscrDHdlr = new InscrDataSAXHandler();
		    xr.setContentHandler(vInscrDHdlr);

		    FileInputStream fis = new FileInputStream(externalStorageDirectory.getAbsolutePath() + Session.AppDirectory + "/" + nomFichierCache);
		    InputSource src = new InputSource(fis);

		    try { xr.parse(src); } finally { fis.close(); }

			result = vInscrDHdlr.getData();
			
			// ajout des libelles a la session
			Libelles = result.Libelles;
		} catch (Exception e) {
			LogHelper.Log(aContext, Session.AppDirectory, "TTabletInscrit.ReadFromXML() - " + e.getMessage());
		} 
		return result;
	}
}
