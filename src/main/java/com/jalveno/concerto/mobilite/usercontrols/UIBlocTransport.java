/*
 * Inflates a block that shows, in one text view, the labels of a person's planned transport
 * journeys.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TransportData;

import java.util.Vector;

public class UIBlocTransport extends LinearLayout {

	Context context;
	TextView tvTrajets;

	// Composants UI uniquement
	public UIBlocTransport(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_transport, this);
		getUI();		
	}

	// 	Récupère les id des composants UI
	private void getUI() {
		tvTrajets = (TextView) findViewById(R.id.txtTrajets);
	}
	
	/**
	 * The whole text is replaced on each call with the labels built by TransportData for every
	 * journey in the vector.
	 */
	public void setPrevision(Vector<TTabletTransport> trajets) {
		tvTrajets.setText(TransportData.GetLibellesTousTrajets(trajets));
	}
}
