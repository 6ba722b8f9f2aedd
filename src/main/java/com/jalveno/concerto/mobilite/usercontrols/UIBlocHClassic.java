/*
 * Builds one row where the user records a single attendance entry for an enrolment: a real
 * presence, or an absence with an optional reason, given either as one time or as an
 * arrival/departure pair. The constructors inflate the layout and wire the listeners through
 * getUI. The caller then passes the enrolment to setInscription, which lists the planned slots and
 * remembers the slot that holds the current time, and may call setRealChecked to apply configured
 * defaults. The two checkboxes, the mode toggle and the displayed times share the fields
 * pointage_simple, borneArr, borneDep and aucunMotifAbsence. GetPointages reads that state back
 * into at most one record built by GeneratePointage.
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
import android.widget.TableRow;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletPrev;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Calendar;
import java.util.Vector;

public class UIBlocHClassic extends LinearLayout {
	Context context;

	TextView txtArrDep;
	TextView txtLibArrivee;
	TextView txtArrivee;
	TextView txtDepart;
	TextView txtPrev;
	TextView txtAbsHoraires;
	CheckBox chkReal;
	CheckBox chkAbs;
	LinearLayout layoutTxtAbsHoraires;

	TableRow trDepart;

	Vector<TabletPointage> pointages;
	/**
	 * Offset by one from listMotifsAbsences: dialog position 0 means no reason, so position p maps
	 * to the id at p-1 (position 2 gives index 1).
	 */
	Vector<Integer> listIdsMotifsAbsences;
	Vector<String> listMotifsAbsences;
	TTabletInscrunite inscription;
	
	String motifAbsence = "";
	/**
	 * Start and end of the planned slot that contained the current time, kept as the raw strings
	 * from the enrolment.
	 */
	String borneArr;
	String borneDep;
	/**
	 * When true, an absence is saved as type "A" without a reason id; otherwise it is saved as "J"
	 * with idMotAbsence.
	 */
	boolean aucunMotifAbsence = false;
	/**
	 * Only setInscription sets this, and only to true, so once a slot has matched the flag stays
	 * set for this view.
	 */
	boolean currentDateInPrev = false; 
	/**
	 * True means a single time with the departure row hidden. changeTypePointage flips it, so
	 * callers set the opposite value first to force a given mode.
	 */
	boolean pointage_simple = true;
	/**
	 * Set by the caller; when true, an absence keeps the arrival at the captured time instead of
	 * the slot start.
	 */
	boolean hasPointageReal = false;
	int idMotAbsence;
	/**
	 * Captured once at construction, so every "current" time this view displays is the
	 * construction time, not the moment of the click.
	 */
	final Calendar calendar;

	public UIBlocHClassic(Context context, AttributeSet attrs, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
		super(context, attrs);
		this.context = context;
		this.listIdsMotifsAbsences = listIdsMotifsAbsences;
		this.listMotifsAbsences = listMotifsAbsences;

		calendar = Calendar.getInstance();
		
		final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view must happen before getUI, whose findViewById calls depend on
		// it.
		inflater.inflate(R.layout.ui_bloc_h_classic, this);

		getUI();
	}

	public UIBlocHClassic(Context context, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
		super(context);
		this.context = context;
		this.listIdsMotifsAbsences = listIdsMotifsAbsences;
		this.listMotifsAbsences = listMotifsAbsences;

		calendar = Calendar.getInstance();

		final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_bloc_h_classic, this);

		getUI();
	}

	private void getUI() {
		pointages = Session.Pointages.Data;
		txtArrDep = (TextView) findViewById(R.id.txtArrDep);
		txtLibArrivee = (TextView) findViewById(R.id.txtLibArrivee);
		txtArrivee = (TextView) findViewById(R.id.txtArrivee);
		txtDepart = (TextView) findViewById(R.id.txtDepart);
		txtPrev = (TextView) findViewById(R.id.txtPrev);
		txtAbsHoraires = (TextView) findViewById(R.id.txtAbsHoraires);
		chkReal = (CheckBox) findViewById(R.id.chkReal);
		chkAbs = (CheckBox) findViewById(R.id.chkAbs);
		trDepart= (TableRow) findViewById(R.id.trDepart);
		layoutTxtAbsHoraires = (LinearLayout) findViewById(R.id.layoutTxtAbsHoraires);
		
		// Modifie le type de pointage
		txtArrDep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeTypePointage();
			}
		});

		// Evenements
		chkReal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isRealChecked) {
				// Unchecking chkAbs here fires its own listener, if one is installed, which
				// returns to single mode and resets the displayed times.
				if(isRealChecked) {

					chkAbs.setChecked(false);
					txtAbsHoraires.setText("");
					layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Without this setting no absence listener is attached and the box is hidden, so only real
		// entries can be produced.
		if (Session.Config.AutoriserSaisieAbs) {
			chkAbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isAbsChecked) {
					if(isAbsChecked) {
						choisirMotif();
					} else {
						// Forcing false before the toggle guarantees the result is single mode,
						// whatever the previous state.
						pointage_simple = false;
						changeTypePointage();
						
						changeTxtArrDep(false);
						
						txtAbsHoraires.setText("");
						layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
					}
				}
			});

		} else {
			chkAbs.setVisibility(GONE);
		}

	}

	private void changeTypePointage() {
		if(pointage_simple) {
			trDepart.setVisibility(View.VISIBLE);
			txtLibArrivee.setText("Arrivée");
			txtArrDep.setText("Pointage simple");
			pointage_simple = false;
		} else {
			trDepart.setVisibility(View.GONE);
			txtLibArrivee.setText("Pointage");
			txtArrDep.setText("Arrivée/Départ...");
			pointage_simple = true;
		}
	}
	
	/**
	 * For an absence, greys out and disables the mode toggle; the slot times are filled in only
	 * when a slot matched. Otherwise it re-enables the toggle and resets the times to the real
	 * defaults.
	 */
	private void changeTxtArrDep(boolean isAbsChecked) {
		if (isAbsChecked) {
			txtArrDep.setBackgroundResource(R.drawable.bg_cadre_unite_excl);
			txtArrDep.setTextColor(getResources().getColor(R.color.dark_gray));
			txtArrDep.setEnabled(false);
			if(currentDateInPrev)
				changeHoraires(false);
		} else {
			txtArrDep.setBackgroundResource(R.drawable.bg_cadre_fiche_pers);
			txtArrDep.setTextColor(getResources().getColor(R.color.fiche_data_text));
			txtArrDep.setEnabled(true);
			changeHoraires(true);
		}
		// Padding is applied again after the background change: 10dp horizontal and 5dp vertical.
		txtArrDep.setPadding(DpToPx(10), DpToPx(5), DpToPx(10), DpToPx(5));
	}
	
	/**
	 * Real: arrival is the captured time and departure is the "__:__" placeholder. Absent: arrival
	 * is the slot start (or the captured time if a real entry exists) and departure is the slot
	 * end.
	 */
	private void changeHoraires(boolean isReal) {
		if (isReal) { //reel
			setHeurePointage(txtArrivee, null);
			setHeurePointage(txtDepart, "__:__");
		} else { //absent
			if(hasPointageReal) {
				setHeurePointage(txtArrivee, null);
			} else {
				setHeurePointage(txtArrivee, DateHelper.FormatDBTime(borneArr));
			}
			setHeurePointage(txtDepart, DateHelper.FormatDBTime(borneDep));
			
		}
	}
	
	/**
	 * A null time means the captured hour and minute with zero padding, so 9:05 becomes "09:05".
	 */
	private void setHeurePointage(TextView textView, String time) {
		final int heure = calendar.get(Calendar.HOUR_OF_DAY);
    	final int minute = calendar.get(Calendar.MINUTE);
    	if (time == null) {
    		textView.setText((heure < 10 ? "0" : "") + heure + ":" + (minute >= 10 ? "" : "0") + minute);
    	} else {
    		textView.setText(time);
    	}
	}
	
	private void choisirMotif() {
		// Si un seul motif d'absence, cochage auto
		if (this.listMotifsAbsences.size() == 1) {
			aucunMotifAbsence = true;

			txtAbsHoraires.setText(listMotifsAbsences.get(0));
			layoutTxtAbsHoraires.setVisibility(View.VISIBLE);

			chkReal.setChecked(false);
			
			// Setting true and then toggling leaves arrival/departure mode, so an absence always
			// shows both times.
			pointage_simple = true;
			changeTypePointage();
			changeTxtArrDep(true);
		} else {
			// The dialog cannot be cancelled, so only OK or Annuler closes it; position 0 is
			// preselected.
			AlertDialog.Builder alert = new AlertDialog.Builder(getRootView().getContext())
			.setTitle("Choisir le motif d'absence").setCancelable(false)
			.setSingleChoiceItems(listMotifsAbsences.toArray(new String[listMotifsAbsences.size()]), 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// this method is called when clicking on OK
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					ListView lv = ((AlertDialog) dialog).getListView();
					int selectedPosition = lv.getCheckedItemPosition();

					if(selectedPosition == 0) {
						aucunMotifAbsence = true;	// Premier élément : aucun motif
					} else {
						aucunMotifAbsence = false;
						idMotAbsence = listIdsMotifsAbsences.get(selectedPosition-1);
					}

					// The stored label comes from the adapter at the checked position, which is
					// the same position used for the id lookup.
					motifAbsence = lv.getAdapter().getItem(selectedPosition).toString();
					txtAbsHoraires.setText(motifAbsence);
					layoutTxtAbsHoraires.setVisibility(View.VISIBLE);

					chkReal.setChecked(false);
					
					pointage_simple = true;
					changeTypePointage();
					
					changeTxtArrDep(true);
		
					dialog.dismiss();
				}

			}).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					motifAbsence = "";
					layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
					// Unchecking here fires the absence listener's else branch, which restores
					// single mode and the default times.
					chkAbs.setChecked(false);
					dialog.dismiss();
				}
            });
			alert.show();
		}
	}
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, 10dp gives 15.5 and casts to 15, and 5dp gives
	 * exactly 8.
	 */
	private int DpToPx(int dp){
		return (int)(dp*getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setInscription(TTabletInscrunite inscription) {
		this.inscription = inscription;

		// Si aucune prévision
		if(inscription.Inscription.Previsions.size() == 0) {
			chkAbs.setVisibility(View.GONE);
			layoutTxtAbsHoraires.setVisibility(View.INVISIBLE);
			txtPrev.setText("Aucune Prévision");
		} else {
			if(Session.Config.AutoriserSaisieAbs) {
				chkAbs.setVisibility(View.VISIBLE);
			}
			String txtPrevisions = "Prévisions : ";
			for (int i = 0; i < inscription.Inscription.Previsions.size(); i++) {
				TTabletPrev prevision = inscription.Inscription.Previsions.get(i);
				// Times are compared as parsed integers; with values like 830, 915 and 1200 the
				// current time falls inside the slot. If several slots match, the last one wins.
				if (Integer.parseInt(prevision.HeuDebutDrs) <= Integer.parseInt(DateHelper.GetCurrentTimeAsString()) && Integer.parseInt(DateHelper.GetCurrentTimeAsString())<= Integer.parseInt(prevision.HeuFinDrs)) {
					borneArr = prevision.HeuDebutDrs;
					borneDep= prevision.HeuFinDrs;
					currentDateInPrev = true;
				}	    			
				txtPrevisions += DateHelper.FormatDBTime(prevision.HeuDebutDrs) + "-" + DateHelper.FormatDBTime(prevision.HeuFinDrs);
				// Slots are separated by a newline, with none after the last.
				if (i != inscription.Inscription.Previsions.size() - 1) {
					txtPrevisions+="\n";
				}
			}
			txtPrev.setText(txtPrevisions);
		}
		
		int heure = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The arrival starts at the captured time, so GetPointages has a time to save once a box
		// is checked.
		txtArrivee.setText((heure < 10 ? "0" : "") + heure + ":" + (minute >= 10 ? "" : "0") + minute);
	}

	/**
	 * Modes 0 and 2 use the individual default and mode 1 the multi default; any other mode leaves
	 * the box alone. Checking it also clears an absence through the real listener.
	 */
	public void setRealChecked() {
		switch (Session.Config.ModePointage) {
		case 0:
		case 2:
			if (Session.Config.AutoriserSaisieReal) {
				if (Session.Config.RealHorIndivCochee) {
					// Si real coché par défaut, alors la case est cochée
					this.chkReal.setChecked(true);
				}
			}
			break;
		case 1:
			if (Session.Config.AutoriserSaisieReal) {
				if (Session.Config.RealHorMultiCochee) {
					// Si real coché par défaut, alors la case est cochée
					this.chkReal.setChecked(true);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns an empty vector unless the arrival holds a time and one box is checked; real wins
	 * over absence. "09:05" is saved as "0905", and the end is "" in single mode.
	 */
	public Vector<TabletPointage> GetPointages(TTabletInscrunite inscription) {
		Vector<TabletPointage> listPointagesToInsert = new Vector<TabletPointage>();

		if(!txtArrivee.getText().toString().equals("__:__") && (chkReal.isChecked() || chkAbs.isChecked())) {
			String heureDebut = txtArrivee.getText().toString().equals("__:__") ? null : txtArrivee.getText().toString().replace(":", "");
			String heureFin = txtDepart.getText().toString().equals("__:__") || pointage_simple == true ? "" : txtDepart.getText().toString().replace(":", "");

			if(chkReal.isChecked()){
				listPointagesToInsert.add(GeneratePointage(inscription, "R", null, heureDebut, heureFin));
			} else if (chkAbs.isChecked()){
				if(aucunMotifAbsence){
					listPointagesToInsert.add(GeneratePointage(inscription, "A", null, heureDebut, heureFin));
				} else {
					listPointagesToInsert.add(GeneratePointage(inscription, "J", idMotAbsence, heureDebut, heureFin));
				}
			}
		}

		return listPointagesToInsert;
	}

	/**
	 * Fills the record from Session and the enrolment; a null reason becomes -1. HeuPointageTap
	 * holds the time of saving, not the displayed times.
	 */
	public static TabletPointage GeneratePointage(TTabletInscrunite inscription, String typConsoTap, Integer IdMot, String heureDebut, String heureFin) {
		TabletPointage pointageToInsert = new TabletPointage();
		pointageToInsert.CodPeriphTap = Session.Config.CodPeriph;
		pointageToInsert.DatConsoTap = Session.DatePointage;
		pointageToInsert.IdAct = inscription.Inscription.IdAct;
		if (IdMot != null) {
			pointageToInsert.IdMot = IdMot;
		} else {
			pointageToInsert.IdMot = -1;
		}
		pointageToInsert.IdIns = inscription.Inscription.IdIns;
		pointageToInsert.IdLie = inscription.Inscription.IdLie;
		pointageToInsert.IdUni = -1;
		pointageToInsert.IdNiv = inscription.Inscription.IdNiv;
		pointageToInsert.IdClg = inscription.Inscription.IdClg;
		pointageToInsert.IdClgrp = inscription.Inscription.IdClg;
		pointageToInsert.IdClgScol = inscription.Inscription.IdClgScol;
		pointageToInsert.NbConsoTap = 0;
		pointageToInsert.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		pointageToInsert.HeuDebTap = heureDebut;
		pointageToInsert.HeuFinTap = heureFin;
		pointageToInsert.SentToWS = false;
		pointageToInsert.TypActionTap = "A";
		pointageToInsert.TypRealprevTap = "P";
		pointageToInsert.TypConsoTap =  typConsoTap;
		return pointageToInsert;
	}

	/**
	 * @param hasPointageReal the hasPointageReal to set
	 */
	public void setHasPointageReal(boolean hasPointageReal) {
		this.hasPointageReal = hasPointageReal;
	}
	
	/**
	 * One listener serves both time fields, so it must tell them apart by the View it receives.
	 */
	public void SetTimeClickListener(View.OnClickListener listener){
		this.txtArrivee.setOnClickListener(listener);
		this.txtDepart.setOnClickListener(listener);
	}
	
	public void SetTimeLongClickListener(View.OnLongClickListener listener){
		this.txtArrivee.setOnLongClickListener(listener);
		this.txtDepart.setOnLongClickListener(listener);
	}

}
