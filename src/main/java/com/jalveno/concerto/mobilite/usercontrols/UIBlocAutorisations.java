/*
 * Shows a list of authorisations as grouped sub-views inside the llMain container of
 * ui_bloc_autorisations. Grouping is left to UIGroupeAutorisations, and this view only appends the
 * groups it returns.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.objects.TTabletAutorisation;

import java.util.Vector;

public class UIBlocAutorisations extends LinearLayout
{
	LinearLayout llMain;
	/**
	 * Kept so setAutorisations can pass it to the group factory.
	 */
	Context context;
	
	public UIBlocAutorisations(Context context) 
	{
		super(context);
		this.context = context;
				
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_autorisations, this, true);
        
        getUI();
	}

	public UIBlocAutorisations(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
				
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_autorisations, this, true);
        
        getUI();
	}
	
	private void getUI()
	{
		llMain = (LinearLayout)findViewById(R.id.llMain);					
	}

	public void setAutorisations(Vector<TTabletAutorisation> autorisations)
	{
		// Groups are appended, not replaced, so each call adds its groups after any already in
		// llMain.
		Vector<UIGroupeAutorisations> groupes = UIGroupeAutorisations.GetGroupesAutorisations(context, autorisations);
		
		for (UIGroupeAutorisations groupe: groupes)
		{
			llMain.addView(groupe);
		}
	}
}
