/*
 * Base class for the filter tabs. A subclass must assign `view` with its inflated layout before it
 * calls super.onCreateView, which looks up the check-all and uncheck-all buttons in that view,
 * wires them to CocherTout and DecocherTout, and returns it. CreerCheckBox builds each filter row.
 * The row's checkbox id comes from the subclass's GetId, its label from GetLibelle, and its clicks
 * go to CheckedCbLiee. CocherTout and DecocherTout act on whatever GetAllViews returns.
 */
package com.jalveno.concerto.mobilite.filtres;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalveno.concerto.mobilite.R;

import java.util.Vector;

public abstract class FiltreFragment extends Fragment {

	private Button btnCocherTout;
	private Button btnDecocherTout;
	protected View view;
	
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{	
		btnCocherTout = (Button)view.findViewById(R.id.btnCocherTout);
		btnDecocherTout = (Button)view.findViewById(R.id.btnDecocherTout);
		
		btnCocherTout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CocherTout();
			}
		});
		
		btnDecocherTout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DecocherTout();
			}
		});
		
		return view;
	}
	
	abstract public void SaveFiltre();
	abstract public void CheckedCbLiee(View view, int id);
	abstract public int GetId(int idParent, int idEnfant);
	abstract public String GetLibelle(int idParent, String libelleParent, int idEnfant, String libelleEnfant);
	abstract public Vector<View> GetAllViews();
	abstract public String GetNomFragment();
	
	/**
	 * setChecked does not fire the OnClickListener set in CreerCheckBox, so CheckedCbLiee's
	 * parent/child syncing is not run here. That is not needed, because every box ends in the same
	 * state.
	 */
	public void CocherTout()
	{
		//On coche chaques cb one by one
		for(View view : GetAllViews())
			((CheckBox)view).setChecked(true);
    }

    public void DecocherTout()
    {
    	for(View view : GetAllViews())
			((CheckBox)view).setChecked(false);
	}
	
    @SuppressWarnings("deprecation") //getColor
    public LinearLayout CreerCheckBox(final int IdAct, String LibAct, final int IdUni, String LibUni, final Boolean MultiUnites, boolean checked)
	{
		LinearLayout.LayoutParams linearCb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams linearTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		
		// Returns a horizontal row holding the checkbox followed by its label.
		LinearLayout layoutCB = new LinearLayout(getActivity().getApplicationContext());
		layoutCB.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutCB.setOrientation(LinearLayout.HORIZONTAL);
		
		CheckBox cb = new CheckBox(getActivity().getApplicationContext());
		cb.setLayoutParams(linearCb);
		cb.setButtonDrawable(R.drawable.checkbox_theme);
		// The dimension comes back in pixels and is divided by density before use as a pixel
		// padding. For example, 32px at density 2 gives a padding of 16.
		cb.setPadding(20, 0, (int)(getResources().getDimension(R.dimen.padding_right) / getResources().getDisplayMetrics().density), 0);
		// GetId returns the same id for the same pair of keys, so SaveFiltre can later find this
		// box again with findViewById.
		cb.setId(GetId(IdAct, IdUni));
		cb.setChecked(checked);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The first key (IdAct), not the box's own id, is passed. The subclass uses it to
				// find the group's parent and children.
				CheckedCbLiee(view, IdAct);
			}
		});
		
		// Only set when a value is given; NiveauxClgFragment passes null, so its boxes get no tag.
		if(MultiUnites != null)
			cb.setTag(MultiUnites); //On reste sur des actuni on va donc avoir besoin de savoir si l'activité fonctionne sur plusieurs unités (si oui, des enfants sinon pas d'enfant)
		
		TextView textViewCB = new TextView(getActivity().getApplicationContext());
		textViewCB.setLayoutParams(linearTv);
		textViewCB.setGravity(Gravity.CENTER_VERTICAL);
		
		
		textViewCB.setText(GetLibelle(IdAct, LibAct, IdUni, LibUni));
		
		// setTextSize takes scaled pixels, so the pixel dimension is first divided by density, for
		// example 28px / 2 = 14.
		textViewCB.setTextSize((int)(getResources().getDimension(R.dimen.text_size) / getResources().getDisplayMetrics().density));
		textViewCB.setTextColor(getResources().getColor(R.color.fiche_data_text_dark));
		
		layoutCB.addView(cb);
		layoutCB.addView(textViewCB);
		
		return layoutCB;
	}
}
