/*
 * Fills each grid cell from a totals entry: its activity label built from the reference lists in
 * Listes, the planned count with a collapsible list of planned people, and the done count with
 * collapsible details on complete and incomplete ranges. getView rebinds every part on each call.
 * Each expand icon's listener toggles its section and swaps the icon between expand and collapse,
 * and the same listener is reused to collapse sections on recycled cells.
 */
package com.jalveno.concerto.mobilite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

public class PointagesGridAdapter extends ArrayAdapter<UITotalisation>
{
	/**
	 * The same Vector handed to ArrayAdapter, read by position in getView.
	 */
	private Vector<UITotalisation> items;
	int resId;

	public PointagesGridAdapter(Context context, int textViewResourceId, Vector<UITotalisation> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.resId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views get their texts and click listeners set again on every call, and start
		// collapsed, so they act on the current item.
		View v = convertView;
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout root's parameters are not applied against the
			// grid.
			v = vi.inflate(resId, null);
		}

		UITotalisation total = items.get(position);
		if (total != null)
		{
			TextView tv = (TextView)v.findViewById(R.id.LIB_CELL);
			// The label is built from the shared reference lists for activities, places, classes,
			// levels, trips and stops.
			tv.setText(total.GetLibAct(
					Listes.refActivites,
					Listes.refLieux,
					Listes.refClasses,
					Listes.refNiveaux,
					Listes.refTrajets,
					Listes.refArrets));

            RelativeLayout rlPrev = (RelativeLayout)v.findViewById(R.id.rlPrev);
            
            TextView tvTot = (TextView)v.findViewById(R.id.TOT_CELL_PREV);
            String s = total.GetLibPointagesPrev();
            
            // An empty planned label hides the whole planned block.
            if (s.equals(""))
            	rlPrev.setVisibility(View.GONE);
            else {
            	rlPrev.setVisibility(View.VISIBLE);
            	tvTot.setText(s);
            }
            
            // Récupérer les libellés des personnes prévues
            String listePersPrev = total.GetPersonnesPrev();
            
            final TextView persPrev = (TextView)v.findViewById(R.id.persPrev);
            persPrev.setText(listePersPrev);
            
            final ImageView imgShowPrev = (ImageView)v.findViewById(R.id.imgShowPrev);
            imgShowPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The visibility of the people list is the toggle state, and the icon shows
					// the action the next click will take.
					if (persPrev.getVisibility() == View.VISIBLE) {
						persPrev.setVisibility(View.GONE);
						imgShowPrev.setBackgroundResource(R.drawable.expand);
					}
					else {
						persPrev.setVisibility(View.VISIBLE);
						imgShowPrev.setBackgroundResource(R.drawable.collapse);
					}
				}
			});
            // A recycled cell left expanded starts collapsed, as a new one.
            if (persPrev.getVisibility() == View.VISIBLE)
            	imgShowPrev.callOnClick();
            
            // Réalisés
            tv = (TextView)v.findViewById(R.id.TOT_CELL_REAL);
            tv.setText(total.GetLibPointagesReal());

            // Récupérer les libellés des personnes pointées
        	final String listePersRealCompl = total.GetPersonnesReal(true);
        	final String listePersRealIncompl = total.GetPersonnesReal(false);
        	
        	final TextView persRealCompl = (TextView)v.findViewById(R.id.persRealCompl);
        	persRealCompl.setText(listePersRealCompl);
        	
        	final TextView resRealCompl = (TextView)v.findViewById(R.id.resumeRealCompl);
        	final TextView resRealIncompl = (TextView)v.findViewById(R.id.resumeRealIncompl);
        	final TextView persRealIncompl = (TextView)v.findViewById(R.id.persRealIncompl);

        	final Vector<String> libsPlagesReal = total.GetLibPlagesReal();
        	// When not null, entry 0 is the label for complete ranges and entry 1 the label for
        	// incomplete ones. When null, a recycled cell's labels are cleared.
        	if (libsPlagesReal != null) {
        		resRealCompl.setText(libsPlagesReal.get(0));
        		resRealIncompl.setText(libsPlagesReal.get(1));
        		persRealIncompl.setText(listePersRealIncompl);
        	}
        	else {
        		resRealCompl.setText("");
        		resRealIncompl.setText("");
        		persRealIncompl.setText("");
        	}
        	
        	final ImageView imgShowReal = (ImageView)v.findViewById(R.id.imgShowReal);
        	imgShowReal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// A visible complete list or range label counts as expanded, so one click
					// hides all four views.
					if (persRealCompl.getVisibility() == View.VISIBLE || resRealCompl.getVisibility() == View.VISIBLE) {
						resRealCompl.setVisibility(View.GONE);
						resRealIncompl.setVisibility(View.GONE);
						persRealCompl.setVisibility(View.GONE);
						persRealIncompl.setVisibility(View.GONE);
						
						imgShowReal.setBackgroundResource(R.drawable.expand);
					}
					else {						
						// Expanding shows only parts with content: complete people when their list
						// is not empty, and range labels plus incomplete people only when ranges
						// exist.
						if (!listePersRealCompl.equals("")) {
							persRealCompl.setVisibility(View.VISIBLE);
						}

						if (libsPlagesReal != null) {
							resRealCompl.setVisibility(View.VISIBLE);
							resRealIncompl.setVisibility(View.VISIBLE);
							
							if (!listePersRealIncompl.equals("")) {
								persRealIncompl.setVisibility(View.VISIBLE);
							}
						}
						
						imgShowReal.setBackgroundResource(R.drawable.collapse);
						
					}
				}
			});
        	// The done section of a recycled cell is collapsed in the same way, through its own
        	// listener, which also resets its icon.
        	if (persRealCompl.getVisibility() == View.VISIBLE || resRealCompl.getVisibility() == View.VISIBLE)
        		imgShowReal.callOnClick();
		}
		
		return v;
	}
}
