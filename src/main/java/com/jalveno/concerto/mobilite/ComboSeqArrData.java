/*
 * Holds one trajet/arrêt filter choice, where -1 in IdTjs or IdTja means no restriction, and fills
 * a spinner with every such choice. The no-argument constructor takes the current choice from
 * Session.Config. FillComboSeqArr lists an all-entry, each sequence, and each stop of sequences
 * having several stops, then selects the entry matching the held ids or resets them to -1.
 */
package com.jalveno.concerto.mobilite;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalveno.concerto.objects.TrajetArret;
import com.jalveno.concerto.objects.TrajetSequence;
import com.jalveno.concerto.objects.TransportData;

import java.util.Vector;

public class ComboSeqArrData {
	public ComboSeqArrData(){
		IdTjs 	= Session.Config.CurrentIdTjs;
		IdTja 	= Session.Config.CurrentIdTja;
		LibNomTjs	= Session.Config.CurrentLibNomTjs;
		LibNomArr	= Session.Config.CurrentLibNomArr;
	}
	
	public ComboSeqArrData(int idTjs, String libNomTjs, int idTja, String libNomArr){
		IdTjs 		= idTjs;
		IdTja 		= idTja;
		LibNomTjs 	= libNomTjs;
		LibNomArr 	= libNomArr;
	}	
	public String toString(){
		// Sequence entries keep IdTja at -1; any other pair is a stop entry, shown indented under
		// its sequence.
		if (IdTjs == -1 && IdTja == -1) 	return 	"Tous Trajets et Arrêts";	
		else
		if (IdTjs != -1 && IdTja == -1) 	return 	LibNomTjs;
		else											
											return  "    - " + LibNomArr;
	}
	public String GetLibelleFiltre(){
		if (IdTjs == -1 && IdTja == -1) 	return 	"Tous Trajets";	
		else
		if (IdTjs != -1 && IdTja == -1) 	return 	LibNomTjs;
		else											
											return  LibNomTjs+"/"+LibNomArr;
	}
	
	public int 	 	IdTjs;
	public int 	 	IdTja;
	public String	LibNomTjs;
	public String 	LibNomArr;

	public void FillComboSeqArr(BaseActivity act, Spinner CbxTrajetsArrets){
		
		Vector<TrajetSequence> TrajetsSeq = TransportData.ExtractSequences(Session.Liste.Transports);

		ArrayAdapter<ComboSeqArrData> adapt = new ArrayAdapter<ComboSeqArrData>(act,
				android.R.layout.simple_spinner_dropdown_item);

		// Position 0 is always this all-entry, so an arrselected of 0 below means no match was
		// found.
		adapt.add(new ComboSeqArrData(-1, "", -1, ""));
		int arrselected = 0;
		// running position in the adapter, used to find the entry matching the current selection
		int countList   = (IdTjs == -1 && IdTja == -1) ? 0 : 1;
		int Pos = 0;
		while (Pos < TrajetsSeq.size()) {
			TrajetSequence TrajetVector = TrajetsSeq.get(Pos);
			adapt.add(new ComboSeqArrData(TrajetVector.IdTjs, TrajetVector.LibNomTjs, -1, ""));
			boolean trajetSelected = (IdTja == -1 && IdTjs == TrajetVector.IdTjs);
			if (trajetSelected) arrselected = countList;
			else countList++;
			// A sequence with only one stop gets no stop entries, so a held stop of such a
			// sequence is never matched.
			if (TrajetVector.TrajetsArret.size() > 1) {
				int PosArr = 0;
				while (PosArr < TrajetVector.TrajetsArret.size()) {
					TrajetArret ArretVector = TrajetVector.TrajetsArret.get(PosArr);
					adapt.add(new ComboSeqArrData(TrajetVector.IdTjs, TrajetVector.LibNomTjs,
							ArretVector.IdTja, ArretVector.LibNomArr));
					if (IdTja == ArretVector.IdTja && IdTjs == TrajetVector.IdTjs) arrselected = countList;
					else       countList++;
					PosArr++;
				}
			}
			Pos++;
		}
		CbxTrajetsArrets.setAdapter(adapt);
		// Example: sequence A with stops x and y, then sequence B, gives 0 all, 1 A, 2 A/x, 3 A/y,
		// 4 B; for IdTjs=B and IdTja=-1, countList goes 1, 2, 3, 4 and B is found at 4. With no
		// match, the ids fall back to -1 to agree with the spinner's default entry 0.
		if (arrselected != 0)
			CbxTrajetsArrets.setSelection(arrselected);
		else{
			IdTja 	= -1;
			IdTjs	= -1;
		}
	}
}
