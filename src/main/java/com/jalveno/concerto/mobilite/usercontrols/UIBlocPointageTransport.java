/*
 * Lets the user pick a route sequence and one of its stops from two linked spinners and mark
 * boarding or alighting, then turns that choice into a transport record. setTransports stores the
 * stop and person ids, extracts the sequences and fills the first spinner. Choosing a sequence
 * refills the stop spinner and preselects the stop whose IdTja equals the stored one; choosing a
 * stop presets the checkboxes. GeneratePointageTransport reads the current sequence, stop and
 * checkbox state, so selections must exist before it is called.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TrajetArret;
import com.jalveno.concerto.objects.TrajetSequence;
import com.jalveno.concerto.objects.TransportData;

import java.util.Vector;

public class UIBlocPointageTransport  extends LinearLayout {
	Spinner spinTrajetsSequence, spinArrets;
	CheckBox chkMontee, chkDescente;
	Context context;
	
	ArrayAdapter<String> adapterTrajet, adapterArret;
	String[] array_spinTrajet, array_spinArret;
	Vector<TrajetSequence> sequences;
	TrajetArret currentTrajetArret;
	TrajetSequence currentTrajetSequence;
	/**
	 * idPer -1 marks a non-person context: stop labels get no forecast tags, and the checkboxes
	 * are not preset.
	 */
	int idTja,idPer;
	public UIBlocPointageTransport(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_pointage_transport,this);
		getUI();
	}
	
	private void getUI() {
		spinTrajetsSequence = (Spinner)findViewById(R.id.spTrajetsSequence);
		spinArrets = (Spinner)findViewById(R.id.spArrets);
		
		spinTrajetsSequence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				try {
					// The spinner position indexes sequences directly, because RemplitTrajets
					// builds the label array in the same order; any failure, such as null
					// sequences, is swallowed.
					currentTrajetSequence = sequences.get(spinTrajetsSequence.getSelectedItemPosition());
					RemplitArrets();
				}catch (Exception e) {}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		spinArrets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				try {
					// Presets the checkbox for the chosen stop. A forecast boarding stop checks
					// boarding, a forecast alighting stop checks alighting, and otherwise a person
					// already on board is assumed to alight here.
					currentTrajetArret = currentTrajetSequence.TrajetsArret.get(spinArrets.getSelectedItemPosition());
					if (idPer != -1) {
						if (currentTrajetArret.IsMontee)
							chkMontee.setChecked(true);
						else if (currentTrajetArret.IsDescente)
							chkDescente.setChecked(true);
						else {
							if (TransportData.EstMontee(idPer)) {	//On presume a priori que la personne est montée
								chkDescente.setChecked(true);
								chkMontee.setChecked(false);
							}
							// Sinon on est au seul cas où la personne a été conduite qq part mais n'est pas montée dans le véhicule
							else {
								chkMontee.setChecked(true);
								chkDescente.setChecked(false);
							}
						}
					}
				}catch (Exception e) {}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		chkMontee = (CheckBox)findViewById(R.id.chkMontee);
		chkDescente = (CheckBox)findViewById(R.id.chkDescente);
		// Checking one box clears the other; unchecking clears nothing, so both can end unchecked
		// and IsChecked then returns false.
		chkMontee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)  {
				if (isChecked && chkDescente.isChecked())
					chkDescente.setChecked(false);
			}
		});
		chkDescente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)  {
				if (isChecked && chkMontee.isChecked())
					chkMontee.setChecked(false);
			}
		});
	}
	public TrajetSequence getTrajetSequence() {
		return currentTrajetSequence;
	}
	public boolean IsChecked() {
		return chkMontee.isChecked() || chkDescente.isChecked();
	}
	/**
	 * Must be called before any selection, since the spinner listeners read sequences and idPer
	 * set here.
	 */
	public void setTransports(Vector<TTabletTransport> pTransports, int pIdTja, int pIdPer) {
		idTja = pIdTja;
		idPer = pIdPer;
		sequences = TransportData.ExtractSequencesPrev(pTransports);
		RemplitTrajets();
	}

	private void RemplitTrajets() {
		try {
			// Any failure here is swallowed, leaving the sequence spinner without a new adapter.
			array_spinTrajet = new String[sequences.size()];
			for (int is=0;is<sequences.size();is++) {
				array_spinTrajet[is]=sequences.get(is).LibNomTjs;
			}
			adapterTrajet = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, array_spinTrajet);
			adapterTrajet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinTrajetsSequence.setAdapter(adapterTrajet);
			adapterTrajet.notifyDataSetChanged();
		}
		catch (Exception ex) {}
	}
	private void RemplitArrets() {
		try {
			array_spinArret = new String[currentTrajetSequence.TrajetsArret.size()];
			// Defaults to the first stop when none matches idTja; if several match, the last one
			// is selected.
			int idTarret = 0;
			for (int ia=0;ia<currentTrajetSequence.TrajetsArret.size();ia++) {
				TrajetArret curTA = currentTrajetSequence.TrajetsArret.get(ia);
				String curLib = curTA.LibNomArr;
				if (idPer != -1) 		//Si on se place dans le cadre d'un pointage transport
					curLib += (curTA.IsMontee?" (pr\u00e9v. mont.)":"") + (curTA.IsDescente?" (pr\u00e9v. desc.)":"");
				array_spinArret[ia] = curLib;
				if (curTA.IdTja == idTja)
					idTarret = ia;
			}
			adapterArret = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, array_spinArret);
			adapterArret.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinArrets.setAdapter(adapterArret);
			spinArrets.setSelection(idTarret);
			adapterArret.notifyDataSetChanged();
		}
		catch (Exception ex) {}
	}
	/**
	 * Builds a real ("R") record of kind "E" for the person. Only one of IdPasMontee and
	 * IdPasDescente is set, from the current stop, and neither is set when no box is checked. A
	 * sequence must already be selected.
	 */
	public TabletPointage GeneratePointageTransport(TTabletTransport pTransport) {
		TabletPointage curTP = new TabletPointage();
		curTP.CodPeriphTap = Session.Config.CodPeriph;
		curTP.DatConsoTap = Session.DatePointage;
		curTP.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		curTP.SentToWS = false;
		curTP.TypActionTap = "A";
		curTP.TypConsoTap = "R";
		curTP.TypRealprevTap = "E";
		curTP.IdPer = pTransport.IdPer;
		curTP.IdTjs = currentTrajetSequence.IdTjs;
		if (chkMontee.isChecked())
			curTP.IdPasMontee = currentTrajetArret.IdPas;
		else if (chkDescente.isChecked())
			curTP.IdPasDescente = currentTrajetArret.IdPas;
		return curTP;
	}
}
