/*
 * A compound view for one end-of-slot time entry. It shows the slot's end bound, a time, and two
 * checkboxes that exclude each other: realised presence and absence. The caller constructs it,
 * then calls setInscription before any absence can be picked, because picking one reads
 * capacite.HeuDebutCct. It may then call setHasPointageReal or setRealChecked, and finally
 * GetPointages. That last call turns the checked box and the shown time into at most one
 * TabletPointage. Absence motives come from the two parallel vectors passed to the constructor.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Calendar;
import java.util.Vector;

public class UIBlocHBorneFin extends LinearLayout {

	LinearLayout layoutTxtAbsHoraires;
	CheckBox chkReal;
	CheckBox chkAbs;
	TextView txtBorneFin;
	TextView txtPointage;
	TextView txtAbsHoraires;
	/**
	 * Captured once at construction, so every null call to setHeurePointage shows that moment
	 * rather than the current time.
	 */
	final Calendar c;
	TTabletCapacite capacite;
	TTabletInscrunite inscription;
	
	String motifAbsence = "";
	boolean aucunMotifAbsence = false;
	int idMotAbsence;
	Context context;
	Vector<Integer> listIdsMotifsAbsences;
	Vector<String> listMotifsAbsences;
	Vector<TabletPointage> pointages;
	boolean hasPointageReal = false;
	
	public UIBlocHBorneFin(Context context, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
		super(context);
		this.context = context;
		this.listIdsMotifsAbsences = listIdsMotifsAbsences;
		this.listMotifsAbsences = listMotifsAbsences;
		
		this.c = Calendar.getInstance();

		//Affectation du fichier xml en tant que vue
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) this.context.getSystemService(infService);
		li.inflate(R.layout.ui_bloc_h_borne_fin, this, true);
		this.getUI();
	}
	
	public UIBlocHBorneFin(Context context, AttributeSet attrs, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
		super(context, attrs);
		this.context = context;
		this.listIdsMotifsAbsences = listIdsMotifsAbsences;
		this.listMotifsAbsences = listMotifsAbsences;
		
		this.c = Calendar.getInstance();
		
		//Affectation du fichier xml en tant que vue
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) this.context.getSystemService(infService);
		li.inflate(R.layout.ui_bloc_h_borne_fin, this, true);
		this.getUI();
	}
	
	private void getUI() {
		
		// The shared session pointage data is read here but never consulted elsewhere in this
		// class.
		this.pointages = Session.Pointages.Data;
		this.txtBorneFin = (TextView) this.findViewById(R.id.txtBorneFin);
		this.txtPointage = (TextView) this.findViewById(R.id.txtPointage);
		this.chkReal = (CheckBox) this.findViewById(R.id.chkReal);
		this.chkAbs = (CheckBox) this.findViewById(R.id.chkAbs);
		this.layoutTxtAbsHoraires = (LinearLayout) this.findViewById(R.id.layoutTxtAbsHoraires);
		this.txtAbsHoraires = (TextView) this.findViewById(R.id.txtAbsHoraires);
		
		
		this.chkReal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking reacts; unchecking real leaves the time and the absence state as
				// they are.
				if (isChecked) {
					chkAbs.setChecked(false);
					txtAbsHoraires.setText("");
					layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
					setHeurePointage(null);
				}
			}

			
		});
		
		// When absence entry is disabled, chkAbs is hidden and gets no listener, so GetPointages
		// can only produce "R" records.
		if (Session.Config.AutoriserSaisieAbs) {
			this.chkAbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						choisirMotif();
					} else {
						txtAbsHoraires.setText("");
						layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
						setHeurePointage(null);
					}
				}
			});
		} else {
			this.chkAbs.setVisibility(View.GONE);
		}
	}
	
	private void setHeurePointage(String heure) {
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (heure == null) {
			// Pads both fields to two digits, e.g. hour 9 and minute 5 give "09:05".
			this.txtPointage.setText((hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute);
		} else {
			this.txtPointage.setText(heure);
		}
	}
	
	public void setInscription(TTabletInscrunite inscription, TTabletCapacite capacite) {
		this.inscription = inscription;
		this.capacite = capacite;
		// Expects HeuFinCct to hold at least four digit characters, e.g. "1730" becomes "17:30"; a
		// shorter string throws StringIndexOutOfBoundsException.
		this.txtBorneFin.setText(this.capacite.HeuFinCct.substring(0, 2) + ":" + this.capacite.HeuFinCct.substring(2, 4));
		setHeurePointage(null);
	}
	
	public void setRealChecked() {
		// Modes 0 and 2 use the individual default and mode 1 the multi default; any other mode
		// leaves the box untouched.
		switch (Session.Config.ModePointage) {
		case 0 :
		case 2 :
			if (Session.Config.AutoriserSaisieReal && Session.Config.RealHorIndivCochee) {
				chkReal.setChecked(true);
			}
			break;
		case 1 :
			if (Session.Config.AutoriserSaisieReal && Session.Config.RealHorMultiCochee) {
				chkReal.setChecked(true);
			}
			break;
		}
	}

	/**
	 * Called when the absence box is checked. It records the motive, shows it, unchecks real and
	 * sets the time. Without a real pointage the time becomes the slot start rather than the
	 * construction time.
	 */
	private void choisirMotif() {

		// A single entry skips the dialog and is treated as an absence without motive, which
		// GetPointages turns into type "A".
		if (this.listMotifsAbsences.size() == 1) {
			this.aucunMotifAbsence = true;
			this.txtAbsHoraires.setText(this.listMotifsAbsences.get(0));
			this.layoutTxtAbsHoraires.setVisibility(View.VISIBLE);
			this.chkReal.setChecked(false);
			if (this.hasPointageReal) {
				setHeurePointage(null);
			} else {
				setHeurePointage(DateHelper.FormatDBTime(this.capacite.HeuDebutCct));
			}
		}
		else
		{
			
		
			// The root view's context is used to build the dialog; position 0 is preselected, so
			// OK with no change means no motive.
			AlertDialog.Builder dialogMotifs = new AlertDialog.Builder(this.getRootView().getContext())
			.setTitle("Choisir le motif d'absence")
			.setCancelable(false)
			.setSingleChoiceItems(this.listMotifsAbsences.toArray(new String[this.listMotifsAbsences.size()]), 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			// OK
			@Override
			public void onClick(DialogInterface dialog, int which) {					
				// The empty item listener above leaves the selection to the ListView, which is
				// read here when OK is pressed.
				ListView list = ((AlertDialog) dialog).getListView();
				int selectedPosition = list.getCheckedItemPosition();
				// Position 0 means no motive; any other position p maps to listIdsMotifsAbsences
				// at p - 1, e.g. position 2 reads id index 1.
				if (selectedPosition == 0) {
					aucunMotifAbsence = true;
				} else {
					aucunMotifAbsence = false;
					idMotAbsence = listIdsMotifsAbsences.get(selectedPosition - 1);
				}
				motifAbsence = list.getAdapter().getItem(selectedPosition).toString();
				txtAbsHoraires.setText(motifAbsence);
				layoutTxtAbsHoraires.setVisibility(View.VISIBLE);
				// Unchecking real here does not fire any reset, since the real listener only acts
				// on checking.
				chkReal.setChecked(false);
				if (hasPointageReal) {
					setHeurePointage(null);
				} else {
					setHeurePointage(DateHelper.FormatDBTime(capacite.HeuDebutCct));
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			// Annuler
			@Override
			public void onClick(DialogInterface dialog, int which) {
				motifAbsence = "";
				layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
				// Unchecking chkAbs fires its listener, which also clears the motive text and
				// resets the time.
				chkAbs.setChecked(false);
				dialog.dismiss();
			}
		});

		dialogMotifs.show();
		}
	}		
	
	/**
	 * Builds a vector holding at most one record from the current checkbox state. It returns an
	 * empty vector when the time shows "__:__" or when neither box is checked. Real takes priority
	 * over absence.
	 */
	public Vector<TabletPointage> GetPointages(TTabletInscrunite iIns) {
		Vector<TabletPointage> result = new Vector<TabletPointage>();
		if (!txtPointage.getText().toString().equals("__:__")) {
			if (chkReal.isChecked()) {
				// The colon is stripped, so "09:05" is stored as "0905".
				result.add(GeneratePointage(iIns, "R", null, txtPointage.getText().toString().replace(":", ""))); 
			} else if (chkAbs.isChecked()) {
				if (aucunMotifAbsence) {
					result.add(GeneratePointage(iIns, "A", null, txtPointage.getText().toString().replace(":", "")));
				} else {
					// Type "J" carries the motive id chosen in the dialog; type "A" above carries
					// none.
					result.add(GeneratePointage(iIns, "J", idMotAbsence, txtPointage.getText().toString().replace(":", "")));
				}
			}
		}
		return result;
	}	
	
	/**
	 * Static so other views can build records. Ids are copied from inscrunite.Inscription, and
	 * inscrunite must be non-null. The device code and date come from Session, and the clocking
	 * time is taken at the moment of the call.
	 */
	public static TabletPointage GeneratePointage(TTabletInscrunite inscrunite, String typConso, Integer idMot, String heurePso){
		TabletPointage pointage = new TabletPointage();
		pointage.CodPeriphTap = Session.Config.CodPeriph;
		pointage.DatConsoTap = Session.DatePointage;
		pointage.IdAct = inscrunite.Inscription.IdAct;
		// A null motive is stored as -1.
		if(idMot!=null)
		{pointage.IdMot =idMot;}
		else
		{pointage.IdMot = -1;}
		pointage.IdIns = inscrunite.Inscription.IdIns;
		pointage.IdLie = inscrunite.Inscription.IdLie;
		pointage.IdUni = -1;
		pointage.IdNiv = inscrunite.Inscription.IdNiv;
		pointage.IdClg = inscrunite.Inscription.IdClg;
		pointage.IdClgrp = inscrunite.Inscription.IdClg;
		pointage.IdClgScol = inscrunite.Inscription.IdClgScol;
		pointage.NbConsoTap = 0;
		pointage.HeuPsoTap = heurePso;
		pointage.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		
		// Marked unsent, with action "A" and real/forecast flag "P", whatever the consumption
		// type.
		pointage.SentToWS = false;
		pointage.TypActionTap= "A";
		pointage.TypRealprevTap = "P";
		pointage.TypConsoTap = typConso;
		return pointage;
	}
	
	/**
	 * Decides whether choosing an absence keeps the construction time or switches to the slot
	 * start time.
	 */
	public void setHasPointageReal(boolean value) {
		this.hasPointageReal = value;
	}

	/**
	 * Lets the caller handle taps on the time, e.g. to open a time picker that edits txtPointage.
	 */
	public void SetTimeClickListener(OnClickListener l) {
		this.txtPointage.setOnClickListener(l);
	}

	public void SetTimeLongClickListener(OnLongClickListener l) {
		this.txtPointage.setOnLongClickListener(l);
	}

}
