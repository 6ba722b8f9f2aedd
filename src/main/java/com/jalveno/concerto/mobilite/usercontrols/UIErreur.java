/*
 * Inflates the ui_erreur layout into itself, either from code or from XML through the AttributeSet
 * constructor; UIBlocResume shows or hides it after a remote fetch.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jalveno.concerto.mobilite.R;

public class UIErreur extends LinearLayout {

	Context context;

	// Composants UI uniquement
	public UIErreur(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_erreur, this);
	}
	
	public UIErreur(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_erreur, this);
	}
}
