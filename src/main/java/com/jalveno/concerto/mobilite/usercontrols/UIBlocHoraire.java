/*
 * Shows one registration's schedule block: a header line with activity, class group and place, and
 * below it one child block chosen by matching the current clock time against the registration's
 * capacity slots. setInscription must be called first: it builds the absence-reason lists handed
 * to the child, picks and adds the child, and keeps it in one of four fields. GetPointages either
 * derives planned records from the forecasts and capacities, or collects real records from
 * whichever child was created. The two listener setters forward to that same child, so before
 * setInscription they do nothing.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletPrev;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Calendar;
import java.util.Vector;

public class UIBlocHoraire extends LinearLayout {
	/**
	 * Set by setInscription and read by hasPointageReal, so it stays null until setInscription
	 * runs.
	 */
	TTabletInscrunite inscription;	
	TextView tvAct;
	LinearLayout llMain;
	
	/**
	 * One setInscription call fills only one of these four fields and leaves the rest null;
	 * GetPointages and the listener setters rely on that null check to reach the live child.
	 */
	UIBlocHClassic blocClassic;
	UIBlocHBorneDebut blocDebut;
	UIBlocHBorneFin blocFin;
	UIBlocHBorneDouble blocDouble;
	
	/**
	 * Parallel lists offset by one: the labels start with "Aucun motif", so label index i+1
	 * belongs to id index i.
	 */
	Vector<Integer> listIdMotifsAbsences;
	Vector<String> listMotifsAbsences;
	Context context;

	public UIBlocHoraire(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_horaire,this);
		getUI();
	}

	public UIBlocHoraire(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_horaire,this);
		getUI();
	}
	/**
	 * Must run after inflate, because findViewById only searches the children the layout added to
	 * this view.
	 */
	private void getUI() {
		tvAct = (TextView)findViewById(R.id.txtActivite);
		llMain = (LinearLayout)findViewById(R.id.llMain);
	}
	public TTabletInscrunite getInscription() {
		return inscription;
	}
	public void setInscription(TTabletInscrunite inscription) {
		this.inscription = inscription;
		setListesMotifsAbs(inscription);
		String strAct = "";
		// Config chooses between the activity's short code and its full label for the header.
		if (Session.Config.CodeAct)
			strAct = Session.Liste.GetLibelleFromId("ACT",inscription.Inscription.IdAct).CodRec;
		else strAct = Session.Liste.GetLibelleFromId("ACT",inscription.Inscription.IdAct).LibRec;
		String strLie = Session.Liste.GetLibelleFromId("LIE",inscription.Inscription.IdLie).LibRec;
		String strClg;
		// IdClg -1 means no class group: no lookup is made, and the header omits the " / group"
		// part.
		if (inscription.Inscription.IdClg != -1) strClg = Session.Liste.GetLibelleFromId("CLG",inscription.Inscription.IdClg).LibRec;
		else strClg = "";
		
		if (tvAct != null) {
			strAct = strAct.toUpperCase();
			//Ajout Clg si besoin
			if (inscription.Inscription.IdClg == -1)
				tvAct.setText(strAct + " (" + strLie + ")");
			else tvAct.setText(strAct + " / " + strClg + " (" + strLie + ")");
		}
		//Si aucune capacité correspond à l'heure courante -> block classic
		boolean foundCapacite = false;
		
		Calendar now = Calendar.getInstance();
		int HEURE = now.get(Calendar.HOUR_OF_DAY);
		int MINUTE = now.get(Calendar.MINUTE);
		// Packs the time as HHMM, e.g. 14:05 gives 1405, so it compares directly with capacity
		// times such as "1400" and "1530" parsed as integers.
		int hhmm=HEURE*100+MINUTE;
		for (int iCapacite=0; iCapacite < inscription.Inscription.Capacites.size() ; iCapacite++) {
			TTabletCapacite curCapacite = inscription.Inscription.Capacites.get(iCapacite);
			// Unlike chevaucheCapaciteBornee, there is no catch here, so a non-numeric capacity
			// time throws out of setInscription.
			int hDeb = Integer.parseInt(curCapacite.HeuDebutCct);
			int hFin = Integer.parseInt(curCapacite.HeuFinCct);
			
			// Both ends are inclusive: at 15:30 a slot 1400–1530 still matches.
			if (hhmm >= hDeb && hhmm <= hFin) {	//La capacité concerne notre intervalle horaire
				// With this option off, no slot is ever accepted, so the classic block is always
				// used.
				if (Session.Config.AffinerPointageHeure) {
					if (curCapacite.OnBornedebCct.equals("O") && curCapacite.OnBornefinCct.equals("O")) {				//Double
						blocDouble = new UIBlocHBorneDouble(context,listIdMotifsAbsences,listMotifsAbsences);
						blocDouble.setInscription(inscription, curCapacite);
						blocDouble.setRealChecked();
						llMain.addView(blocDouble);
					}
					else if (curCapacite.OnBornedebCct.equals("O")) {										//Arrivé
						blocDebut = new UIBlocHBorneDebut(context,listIdMotifsAbsences,listMotifsAbsences);
						blocDebut.setInscription(inscription, curCapacite);
						blocDebut.setRealChecked();
						llMain.addView(blocDebut);
					}
					else if (curCapacite.OnBornefinCct.equals("O")) {				//Départ
							blocFin = new UIBlocHBorneFin(context,listIdMotifsAbsences,listMotifsAbsences);
							blocFin.setInscription(inscription, curCapacite);
							blocFin.setRealChecked();
							//Verifier si des pointages réels existent 
							blocFin.setHasPointageReal(hasPointageReal());
							llMain.addView(blocFin);
					}
					else continue; 	//Si aucun booleen n'est à O -> ce n'est pas une capacité bornée
					foundCapacite = true;
					// The first bounded slot covering the current time wins; later slots are not
					// examined.
					break;			//Puisque tout s'est bien déroulé on sort
				}
			}
		}
		if (!foundCapacite) {	//Aucune capacité n'a été trouvé -> utiliser bloc classic
			blocClassic = new UIBlocHClassic(context,listIdMotifsAbsences,listMotifsAbsences);
			blocClassic.setInscription(inscription);
			blocClassic.setRealChecked();
			//Verifier si des pointages réels existent 
			blocClassic.setHasPointageReal(hasPointageReal());
			llMain.addView(blocClassic);
		}
	}
	/**
	 * True when some capacity has exactly the forecast's start and end strings and both bounds at
	 * "O"; the test compares strings, so "0800" and "800" do not match.
	 */
	private boolean correspCapaciteDouble(Vector<TTabletCapacite> capacites, TTabletPrev prev) {
		for (int iCap=0;iCap<capacites.size();iCap++) {
			TTabletCapacite capRec = capacites.get(iCap);
			if (prev.HeuDebutDrs.equals(capRec.HeuDebutCct) && prev.HeuFinDrs.equals(capRec.HeuFinCct)) {
				if (capRec.OnBornedebCct.equals("O") && capRec.OnBornefinCct.equals("O")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Side outputs of correspCapaciteDeb and correspCapaciteFin, valid only right after they
	 * return true; GetPointages reads them at once.
	 */
	private String heuNonBorneeFin = "";
	private String heuNonBorneeDeb = "";
	/**
	 * Matches on the start time and start bound only, and records that capacity's end time for
	 * GetPointages.
	 */
	private boolean correspCapaciteDeb(Vector<TTabletCapacite> capacites, TTabletPrev prev) {
		for (int iCap=0;iCap<capacites.size();iCap++) {
			TTabletCapacite capRec = capacites.get(iCap);
			if (prev.HeuDebutDrs.equals(capRec.HeuDebutCct) && capRec.OnBornedebCct.equals("O")) {
				heuNonBorneeFin = capRec.HeuFinCct;
				return true;
			}
		}		
		return false;
	}
	/**
	 * Mirror of correspCapaciteDeb: matches on end time and end bound, and records the capacity's
	 * start time.
	 */
	private boolean correspCapaciteFin(Vector<TTabletCapacite> capacites, TTabletPrev prev) {
		for (int iCap=0;iCap<capacites.size();iCap++) {
			TTabletCapacite capRec = capacites.get(iCap);
			if (prev.HeuFinDrs.equals(capRec.HeuFinCct) && capRec.OnBornefinCct.equals("O")) {
				heuNonBorneeDeb = capRec.HeuDebutCct;
				return true;
			}
		}
		return false;
	}
	/**
	 * Closed-interval overlap test against bounded capacities only; unparsable times count as 0.
	 * Forecast 0900–1000 and capacity 1000–1100 overlap, since 900 <= 1100 and 1000 >= 1000.
	 */
	private boolean chevaucheCapaciteBornee(Vector<TTabletCapacite> capacites, TTabletPrev prev) {
		int prevDeb=0,prevFin=0;
		try {
			prevDeb=Integer.parseInt(prev.HeuDebutDrs);
		}
		catch (Exception ex) {
			//En cas d'erreur on laisse = 0
		}
		try {
			prevFin=Integer.parseInt(prev.HeuFinDrs);
		}catch (Exception ex) {
			//En cas d'erreur on laisse = 0
		}
		for (int iCap=0;iCap<capacites.size();iCap++) {
			TTabletCapacite capRec = capacites.get(iCap);
			int capDeb=0,capFin=0;
			try {
				capDeb=Integer.parseInt(capRec.HeuDebutCct);
			}
			catch (Exception ex) {
				//En cas d'erreur on laisse = 0
			}
			try {
				capFin=Integer.parseInt(capRec.HeuFinCct);
			}catch (Exception ex) {
				//En cas d'erreur on laisse = 0
			}
			if (capRec.OnBornedebCct.equals("O") || capRec.OnBornefinCct.equals("O")) {		//C'est une capacité Bornée
				if (prevDeb<=capFin && prevFin>=capDeb)	//Intersection
					return true;
			}
		}
		return false;
	}
	/**
	 * Looks in the session records for a real ("R") one with IdUni -1 for this registration's
	 * activity and id; needs setInscription to have run first.
	 */
	public boolean hasPointageReal() {	//event fin -> correspond à l'activité ?
		if (Session.Pointages.Data.size()==0)
			return false;
		for (int itp=0;itp<Session.Pointages.Data.size();itp++) {
			TabletPointage curTP = Session.Pointages.Data.get(itp);
			if (curTP.IdUni == -1 && curTP.TypConsoTap.equals("R") && (curTP.IdAct == inscription.Inscription.IdAct && curTP.IdIns == inscription.Inscription.IdIns)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * For each reason tied to the registration's activity, adds its id and the label found in
	 * TTabletInscrit.Libelles under type "MOT". A reason without such a label is left out, and one
	 * matched by several labels is added once per match.
	 */
	public void setListesMotifsAbs(TTabletInscrunite pInscr) {
		//On définit une liste des motifs possibles		
		listIdMotifsAbsences = new Vector<Integer>();
		listMotifsAbsences = new Vector<String>();
		listMotifsAbsences.add("Aucun motif");
		int idAct = pInscr.Inscription.IdAct;
		for (int iMot=0;iMot < Session.Liste.Motifs.size();iMot++) {
			if (idAct == Session.Liste.Motifs.get(iMot).IdActMot) {	//le motif est lié à l'act
				int idMot = Session.Liste.Motifs.get(iMot).IdMot;
				//Rechercher le libellé du motif dans TTabletInscrit.Libelles
				for (int iLib=0;iLib < TTabletInscrit.Libelles.size();iLib++) {
					if (TTabletInscrit.Libelles.get(iLib).TypTable.equals("MOT") && idMot == TTabletInscrit.Libelles.get(iLib).IdRec) {
						listIdMotifsAbsences.add(idMot);
						listMotifsAbsences.add(TTabletInscrit.Libelles.get(iLib).LibRec);
					}
				}
			}
		}
	}
	/**
	 * Planned mode makes one record per forecast, testing in order: no capacity gives the full
	 * range; an exact double-bound capacity gives a single point at the forecast start; a
	 * start-bounded capacity gives a point at the earlier end; an end-bounded one gives a point at
	 * the later start; anything else gives the full range, flagged when it overlaps a bounded
	 * capacity. Otherwise it collects the child's real records.
	 */
	public Vector<TabletPointage> GetPointages(TTabletInscrunite pInscr, boolean pPrevisionnel) {
		Vector<TabletPointage> listTP = new Vector<TabletPointage>();
		if (pPrevisionnel) {
			//si aucune capacite -> pointage entre la prev de début et la prev de fin
			for (int iPrev = 0; iPrev < pInscr.Inscription.Previsions.size(); iPrev++) {
				TTabletPrev prevCur = pInscr.Inscription.Previsions.get(iPrev);
				if (pInscr.Inscription.Capacites.size() == 0) { // Aucune capacité
					TabletPointage curTP = GeneratePointage(pInscr, "R", prevCur.HeuDebutDrs, prevCur.HeuFinDrs);
					listTP.add(curTP);
				} else {		// Une ou plusieurs capacité
					if (correspCapaciteDouble(pInscr.Inscription.Capacites, prevCur)) {	// Une des capacités correspond exactement aux heures de la prev
						TabletPointage curTP = GeneratePointage(pInscr, "R", "", "", prevCur.HeuDebutDrs);
						listTP.add(curTP);
					} else if (correspCapaciteDeb(pInscr.Inscription.Capacites, prevCur)) {	// Une des capacités bornée en début correspond à la prev
																						// Alors on borne la prevision de fin par la capacité
						int heureFin = 0;
						try {
							heureFin = Integer.parseInt(heuNonBorneeFin);
						} catch (Exception e) {}
						int prevHeureFin = 0;
						try {
							prevHeureFin = Integer.parseInt(prevCur.HeuFinDrs);
						} catch (Exception e) {}
						// Forecast 0800–1200 with start-bounded capacity 0800–1000 gives min(1000,
						// 1200) = 1000, stored as "1000". An unparsable value counts as 0, so the
						// minimum becomes 0, which FormatHeure turns into "00".
						TabletPointage curTP = GeneratePointage(pInscr, "R", "", "", String.valueOf(MiscHelper.min(heureFin, prevHeureFin)));
						listTP.add(curTP);
					} else if (correspCapaciteFin(pInscr.Inscription.Capacites, prevCur)) {	// Une des capacités bornée en fin correspond à la prev
																						// Alors on borne la prevision de début par la capacité
						int heureDeb = 0;
						try {
							heureDeb = Integer.parseInt(heuNonBorneeDeb);
						} catch (Exception e) {}
						int prevHeureDeb = 0;
						try {
							prevHeureDeb = Integer.parseInt(prevCur.HeuDebutDrs);
						} catch (Exception e) {}
						// Forecast 0730–1200 with end-bounded capacity 0800–1200 gives max(800,
						// 730) = 800, which becomes "800" and then "0800" after FormatHeure.
						TabletPointage curTP = GeneratePointage(pInscr, "R", "", "", String.valueOf(MiscHelper.max(heureDeb, prevHeureDeb)));
						listTP.add(curTP);
					} else {																// Aucune des capacités ne correspond exactement aux heures de la prev
						if (!chevaucheCapaciteBornee(pInscr.Inscription.Capacites, prevCur)) {	// Aucune capacitée bornée ne chevauche la prevision
							TabletPointage curTP = GeneratePointage(pInscr, "R", prevCur.HeuDebutDrs, prevCur.HeuFinDrs);
							listTP.add(curTP);
						} else {													//Une/des capacités bornées chevauchent la prevision : pointage marqué en erreur
							TabletPointage curTP = GeneratePointage(pInscr, "R", prevCur.HeuDebutDrs, prevCur.HeuFinDrs);
							curTP.LibErreurTap = "La pr\u00e9vision horaire chevauche une capacit\u00e9 born\u00e9e.";
							listTP.add(curTP);
						}
					}
				}
			}
		}
		else {
			// Only the child created by setInscription is non-null, so only its records are added.
			if (blocClassic != null)
				listTP.addAll(blocClassic.GetPointages(pInscr));
			if (blocDebut != null)
				listTP.addAll(blocDebut.GetPointages(pInscr));
			if (blocFin != null)
				listTP.addAll(blocFin.GetPointages(pInscr));
			if (blocDouble != null)
				listTP.addAll(blocDouble.GetPointages(pInscr));
		}
		return listTP;		
	}
	/**
	 * Range form: passes an empty point time, which FormatHeure returns unchanged.
	 */
	private TabletPointage GeneratePointage(TTabletInscrunite pInscr, String pTypConso, String pHeuDeb, String pHeuFin) {
		return GeneratePointage(pInscr, pTypConso, pHeuDeb, pHeuFin,"");
	}
	/**
	 * Every generated record has IdUni -1, the same marker hasPointageReal filters on, and
	 * TypRealprevTap "P" whatever the consumption type passed in.
	 */
	private TabletPointage GeneratePointage(TTabletInscrunite pInscr, String pTypConso, String pHeuDeb, String pHeuFin, String pHeuPso) {
		TabletPointage curTp = new TabletPointage();
		curTp.CodPeriphTap = Session.Config.CodPeriph;
		curTp.DatConsoTap = Session.DatePointage;
		curTp.IdAct = pInscr.Inscription.IdAct;
		curTp.IdIns = pInscr.Inscription.IdIns;
		curTp.IdLie = pInscr.Inscription.IdLie;
		curTp.IdUni = -1;
		curTp.IdNiv = pInscr.Inscription.IdNiv;
		curTp.IdClg = pInscr.Inscription.IdClg;
		curTp.IdClgrp = pInscr.Inscription.IdClg;
		curTp.IdClgScol = pInscr.Inscription.IdClgScol;
		curTp.NbConsoTap = 0d;
		curTp.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		curTp.HeuDebTap = FormatHeure(pHeuDeb);
		curTp.HeuFinTap = FormatHeure(pHeuFin);
		curTp.HeuPsoTap = FormatHeure(pHeuPso);
		curTp.SentToWS = false;
		curTp.TypActionTap = "A";
		curTp.TypRealprevTap = "P";	//previsionnel
		curTp.TypConsoTap = pTypConso;
		return curTp;
	}
	/**
	 * @param heure    La chaine représentant l'heure
	 * @return L'heure formatée au bon format
	 */
	private String FormatHeure(String heure) {
        // Pads with one leading zero whenever the length is not 4: "830" becomes "0830" and "0"
        // becomes "00". Null and "" come back unchanged.
        if (heure != null && !heure.equals(""))
            if (heure.length() != 4)
                heure = "0" + heure;
        return heure;
	}
	/**
	 * Forwards only to the child that exists; before setInscription no child exists and the
	 * listener is dropped.
	 */
	public void SetTimeClickListener(View.OnClickListener listener) {
		if (blocClassic != null)
			blocClassic.SetTimeClickListener(listener);
		if (blocDebut != null)
			blocDebut.SetTimeClickListener(listener);
		if (blocFin != null)
			blocFin.SetTimeClickListener(listener);
		if (blocDouble != null)
			blocDouble.SetTimeClickListener(listener);
	}
	public void SetTimeLongClickListener(View.OnLongClickListener listener) {
		if (blocClassic != null)
			blocClassic.SetTimeLongClickListener(listener);
		if (blocDebut != null)
			blocDebut.SetTimeLongClickListener(listener);
		if (blocFin != null)
			blocFin.SetTimeLongClickListener(listener);
		if (blocDouble != null)
			blocDouble.SetTimeLongClickListener(listener);
	}
}
