/*
 * Groups the UIBlocUnitaire views that share one group id and place, with a flag saying whether
 * the group is exclusive. The unit blocs are held in a vector, which the caller fills through
 * getBlocsUnitaires when the short constructor is used. addBlocsToView then places them into a
 * target layout, wrapped in this view only when there is more than one.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jalveno.concerto.mobilite.R;

import java.util.Vector;

public class UIBlocUniteExcl extends LinearLayout {

	Context context;
	
	private Vector<UIBlocUnitaire> blocsUnitaires;
	LinearLayout layoutBloc;
	private int idLie;
	private String idUeg;
	private boolean isExcl;

	public UIBlocUniteExcl(Context context, String idUeg, int idLie, Vector<UIBlocUnitaire> blocsUnitaires, boolean isExcl) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_unite_excl, this);
		
		this.idLie = idLie;
		this.idUeg = idUeg;				
		
		layoutBloc = (LinearLayout) findViewById(R.id.layoutUIBlocUniteExcl);
		this.context = context;
		this.blocsUnitaires = blocsUnitaires;
		this.isExcl = isExcl;
	}
	
	public UIBlocUniteExcl(Context context, String idUeg, int idLie) {
		// Starts with an empty vector and the exclusive flag set.
		this(context, idUeg, idLie, new Vector<UIBlocUnitaire>(), true);
	}
		
	public void addBlocsToView(LinearLayout l) {
		
		int marge = (int) getResources().getDimension(R.dimen.margin_ui_bloc);
		LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prms.setMargins(marge, 0, marge, 0);
		
		// Si une seule unité, il ne faut pas afficher le bloc d'exclusivité
		if (blocsUnitaires.size() == 1) {
			// A lone unit goes straight into l with no wrapper. The parent check keeps a view that
			// is already attached from being added again, which Android rejects with an exception.
			if (blocsUnitaires.get(0).getParent() == null)
				l.addView(blocsUnitaires.get(0));
		}
		else {
			// With zero or several units, each bloc not yet attached goes inside the wrapper, and
			// the wrapper itself is added to l with side margins.
			for (int i=0; i < blocsUnitaires.size(); i++) {
				if (blocsUnitaires.get(i).getParent() == null)
					layoutBloc.addView(blocsUnitaires.get(i));
			}
			l.addView(this, prms);
		}			
	}

	/**
	 * Returns the vector itself, so changes made by the caller are seen by addBlocsToView.
	 */
	public Vector<UIBlocUnitaire> getBlocsUnitaires() {
		return blocsUnitaires;
	}

	public String getIdUeg() {
		return idUeg;
	}

	public int getIdLie() {
		return idLie;
	}

	public void setIdUeg(String idUeg) {
		this.idUeg = idUeg;
	}

	public void setIdLie(int idLie) {
		this.idLie = idLie;
	}

	public boolean getIsExcl() {
		return isExcl;
	}	
}
