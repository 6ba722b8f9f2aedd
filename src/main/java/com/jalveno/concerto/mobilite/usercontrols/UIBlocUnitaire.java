/*
 * Shows one inscription unit of the pointage sheet and turns the user's choices into
 * TabletPointage records. setInscription stores the unit and fills the label, quantity and
 * prevision texts. The plus and minus buttons keep the quantity between 1 and the unit's maximum,
 * and the four checkboxes (prevision, real, absence, justified absence) exclude each other. Each
 * box listener is installed only when Session.Config allows that kind of entry, and the prevision
 * and real listeners report to the owning FichePointage. GetPointages then reads the quantity and
 * the boxes to build the records through GeneratePointage.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.FichePointage;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Vector;

public class UIBlocUnitaire extends LinearLayout {

	/**
	 * Only set by the constructor that takes a FichePointage; the prevision and real listeners
	 * call it, so a bloc built from XML has none.
	 */
	FichePointage currentFichePointage;

	TextView tvAct;
	TextView txtQte;
	TextView txtPrev;
	Button btnPlus;
	Button btnMoins;
	CheckBox chkPrev;
	CheckBox chkReal;
	CheckBox chkAbs;
	CheckBox chkAbsJ;
	TTabletInscrunite inscription;
	/**
	 * Group identifier passed to the FichePointage callbacks; set with setIdUeg.
	 */
	String idUeg;
	
	// Composants UI uniquement
	public UIBlocUnitaire(Context context, FichePointage fp) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_unitaire, this);
		currentFichePointage = fp;
		getUI();		
	}
	
	public UIBlocUnitaire(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_unitaire, this);
		getUI();
	}

	// Récupère les id des composants UI
	private void getUI() {
		tvAct = (TextView) findViewById(R.id.txtActivite);
		txtQte = (TextView) findViewById(R.id.txtQte);
		txtPrev = (TextView) findViewById(R.id.txtPrev);
		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnMoins = (Button) findViewById(R.id.btnMoins);
		chkPrev = (CheckBox) findViewById(R.id.chkPrev);
		chkReal = (CheckBox) findViewById(R.id.chkReal);
		chkAbs = (CheckBox) findViewById(R.id.chkAbs);
		chkAbsJ = (CheckBox) findViewById(R.id.chkAbsJ);
		
		btnMoins.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// txtQte must hold an integer or parseInt throws. The minus button never goes
				// below 1: at 1 the decremented 0 is rejected and the text stays 1.
				int qte = Integer.parseInt(txtQte.getText().toString());
				if (--qte < 1)
					return;
				txtQte.setText(String.valueOf(qte));
			};
		});
		
		btnPlus.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				int qte = Integer.parseInt(txtQte.getText().toString());
				// The upper bound is the unit's NbMaxconsoUna, so setInscription must have run
				// first. With a maximum of 3, a tap at 3 tries 4 and leaves the text at 3.
				if (++qte > inscription.NbMaxconsoUna)
					return;
				txtQte.setText(String.valueOf(qte));
			};
		});
		
		if (Session.Config.AutoriserSaisieReal) {
			chkReal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// On coche un reel
					if (isChecked) {
						// On décoche les autres cases
						chkPrev.setChecked(false);
						chkAbs.setChecked(false);
						chkAbsJ.setChecked(false);
					}
					// Runs for both checking and unchecking, with 1 marking a real entry.
					// Unchecking the other boxes above fires their own listeners whenever their
					// state changes, so they report too.
					currentFichePointage.checkUniteExclDoubloons(inscription.Inscription.IdAct, inscription.IdUni, idUeg, isChecked, 1);
					// Called after every change of the real box, checked or not, with this bloc's
					// group.
					currentFichePointage.checkMultipleExclReal(idUeg);
				}
			});			
		}
		else
			chkReal.setVisibility(View.GONE);
		
		if (Session.Config.AutoriserSaisiePrev) {
			chkPrev.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// On coche une prévision
					if (isChecked) {
						// On décoche les autres cases
						chkReal.setChecked(false);
						chkAbs.setChecked(false);
						chkAbsJ.setChecked(false);
						// On décoche toutes les prévisions exclusives
						currentFichePointage.uncheckExclusivePrevs(UIBlocUnitaire.this);
					}					
					// Same report as for the real box, but with 2 for a prevision; when checking,
					// it is made after the other exclusive previsions have been cleared.
					currentFichePointage.checkUniteExclDoubloons(inscription.Inscription.IdAct, inscription.IdUni, idUeg, isChecked, 2);				
				}
			});			
		}
		else
			chkPrev.setVisibility(View.GONE);
		
		// With neither real nor prevision allowed, the quantity controls are disabled from the
		// start, and the absence listeners below never re-enable them.
		if (!Session.Config.AutoriserSaisieReal && !Session.Config.AutoriserSaisiePrev)
			enablePrevRealInfos(false);
				
		// Both absence boxes are shown or hidden together under one setting. Checking either one
		// clears the other boxes and disables the quantity; unchecking re-enables it only if real
		// or prevision entry is allowed.
		if (Session.Config.AutoriserSaisieAbs) {
			chkAbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// On coche une Absence
						if (isChecked) {
							// On décoche les autres cases
							chkReal.setChecked(false);
							chkPrev.setChecked(false);
							chkAbsJ.setChecked(false);						
						}
							// On grise/ferme la qte et prev (restent grisées si ni réel ni prév autorisés)
						enablePrevRealInfos(!isChecked && (Session.Config.AutoriserSaisieReal || Session.Config.AutoriserSaisiePrev));
					}
				});
				
				chkAbsJ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						// On coche une Absence
						if (isChecked) {
							// On décoche les autres cases
							chkReal.setChecked(false);
							chkPrev.setChecked(false);
							chkAbs.setChecked(false);						
						}
						// On grise qte et prev (restent grisées si ni réel ni prév autorisés)
						enablePrevRealInfos(!isChecked && (Session.Config.AutoriserSaisieReal || Session.Config.AutoriserSaisiePrev));
					}
				});
		}
		else {
			chkAbs.setVisibility(View.GONE);
			chkAbsJ.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Enables or greys out only the prevision box, and switches its text colour to match.
	 */
	public void enableUIBlocExcl(boolean value) {
		chkPrev.setEnabled(value);
		if (value)
			chkPrev.setTextColor(getResources().getColor(R.color.fiche_data_text));
		else {
			chkPrev.setTextColor(getResources().getColor(R.color.dark_gray));
		}
	}
	
	/**
	 * Covers the quantity text and both buttons; the text also loses touch focus when disabled.
	 */
	public void enablePrevRealInfos(boolean value) {
		btnMoins.setEnabled(value);
		btnPlus.setEnabled(value);
		txtQte.setEnabled(value);
		txtQte.setFocusableInTouchMode(value);
	}
	
	public void setRealPrevChecked() {
		// Modes 0 and 2 use the individual defaults and mode 1 the multiple ones; any other mode
		// checks nothing. Checking a box fires its listener, so inscription, idUeg and the
		// FichePointage must already be set.
		switch (Session.Config.ModePointage) {
			case 0 : case 2 :
				if (Session.Config.AutoriserSaisiePrev && Session.Config.PrevUniIndivCochee)
					chkPrev.setChecked(true);
				if (Session.Config.AutoriserSaisieReal && Session.Config.RealUniIndivCochee)
					chkReal.setChecked(true);
				break;
			case 1 :				
				if (Session.Config.AutoriserSaisiePrev && Session.Config.PrevUniMultiCochee)
					chkPrev.setChecked(true);				
				if (Session.Config.AutoriserSaisieReal && Session.Config.RealUniMultiCochee)
					chkReal.setChecked(true);
				break;
		}
	}
	
	public TTabletInscrunite getInscription() {
		return inscription;
	}

	public void setInscription(TTabletInscrunite inscription) {
		this.inscription = inscription;
		
		
		String strAct;
		
		// CodeAct selects the activity code rather than its label.
		if (Session.Config.CodeAct.booleanValue()) {
			strAct = Session.Liste.GetLibelleFromId("ACT", inscription.Inscription.IdAct).CodRec;
		}
		else {
			strAct = Session.Liste.GetLibelleFromId("ACT", inscription.Inscription.IdAct).LibRec;
		}
		String strUni = Session.Liste.GetLibelleFromId("UNI", inscription.IdUni).LibRec;
		String strLie = Session.Liste.GetLibelleFromId("LIE", inscription.Inscription.IdLie).LibRec;
		String strClg = "";
		String strAffLibRec = "";
		
		if (inscription.Inscription.IdClg != -1)
			strClg = Session.Liste.GetLibelleFromId("CLG", inscription.Inscription.IdClg).LibRec;
		
		if(tvAct != null){
			// Activity and unit are upper-cased, but group and place are not: activity judo, unit
			// matin, no group and place gym give JUDO / MATIN (gym).
			strAffLibRec = strAct.toUpperCase() + " / " + strUni.toUpperCase();
			if(inscription.Inscription.IdClg != -1)
				strAffLibRec = strAffLibRec + " / " + strClg;
			strAffLibRec =  strAffLibRec + " (" + strLie + ")";
			tvAct.setText(strAffLibRec );
		}
		
	
		// A maximum of 0 shows 0 and hides both buttons, so GetPointages then produces no
		// prevision or real record for this unit.
		if(inscription.NbMaxconsoUna == 0){
			txtQte.setText("0");
			btnMoins.setVisibility(View.INVISIBLE);
			btnPlus.setVisibility(View.INVISIBLE);
		}
		
		// -1 means the unit has no prevision.
		if (inscription.NbPrevCoj!=-1) {
			txtPrev.setText("Prévisions : " + String.valueOf(inscription.NbPrevCoj));
		}
		else {
			txtPrev.setText("Aucune Prévision");
		}
	}
	
	// Renvoie une collection de pointages à ajouter pour UNE inscrunite
	public Vector<TabletPointage> GetPointages(TTabletInscrunite inscrunite, boolean forceAsPrev) {
		Vector<TabletPointage> pointages = new Vector<TabletPointage>();
		
		// Si forceAsPrev=true on génère un réel à partir de la prévision existante
		if (forceAsPrev) {
			// In forced mode the boxes and the quantity are ignored. The result is one real record
			// with the prevision's count, or an empty vector when the unit has no prevision (-1).
			if (inscrunite.NbPrevCoj != -1) 
				pointages.add(GeneratePointage(inscrunite, "R", inscrunite.NbPrevCoj));
		}
		else {
			// Prevision and real records need a quantity above 0 and carry that quantity, while
			// absences are added whatever the quantity, with 0. For example, quantity 2 with real
			// checked gives one R record of 2, and absence checked gives one A record of 0.
			if (Integer.parseInt(txtQte.getText().toString()) > 0) {
				if (chkPrev.isChecked())
					pointages.add(GeneratePointage(inscrunite, "P", Integer.parseInt(txtQte.getText().toString())));
				if (chkReal.isChecked())
					pointages.add(GeneratePointage(inscrunite, "R", Integer.parseInt(txtQte.getText().toString())));
			}
			if (chkAbs.isChecked())
				pointages.add(GeneratePointage(inscrunite, "A", 0));
			if (chkAbsJ.isChecked())
				pointages.add(GeneratePointage(inscrunite, "J", 0));
		}
		return pointages;
	}
		
	// Création d'un pointage à partir d'une ligne d'inscription
	public static TabletPointage GeneratePointage(TTabletInscrunite inscrunite, String type, double qte) {
		TabletPointage pointage = new TabletPointage();
		
		// Création d'un pointage
		pointage.CodPeriphTap = Session.Config.CodPeriph;
		pointage.DatConsoTap = Session.DatePointage;
		pointage.IdAct = inscrunite.Inscription.IdAct;
		pointage.IdIns = inscrunite.Inscription.IdIns;
		pointage.IdLie = inscrunite.Inscription.IdLie;
		pointage.IdUni = inscrunite.IdUni;
		// IdClgrp and IdClg both take the inscription's IdClg.
		pointage.IdClgrp = inscrunite.Inscription.IdClg;
		pointage.IdNiv = inscrunite.Inscription.IdNiv;
		pointage.IdClg = inscrunite.Inscription.IdClg;
		pointage.IdClgScol = inscrunite.Inscription.IdClgScol;
		pointage.NbConsoTap = qte;
		pointage.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		pointage.SentToWS = false;
		// TypRealprevTap is P for both the P and R types, while A and J keep their own letter.
		// TypConsoTap always keeps the given type, so an R record carries P then R.
		pointage.TypActionTap = "M";
		// Si le type de pointage est R ou P, on indique un pointage prévu, sinon le type prend la valeur du type normal
		if (type.equals("P") || type.equals("R")) 
			pointage.TypRealprevTap = "P";
		else
			pointage.TypRealprevTap = type;
		// Le type de pointage prend la valeur du type passé en paramètre
		pointage.TypConsoTap = type;
		
		return pointage;		
	}
	
	/**
	 * Returns the live checkbox, so setting it from outside fires the same listener as a tap.
	 */
	public CheckBox getChkPrev() {
		return chkPrev;
	}
	
	public CheckBox getChkReal() {
		return chkReal;
	}
	
	public void setIdUeg(String idUeg) {
		this.idUeg = idUeg;		
	}
}
