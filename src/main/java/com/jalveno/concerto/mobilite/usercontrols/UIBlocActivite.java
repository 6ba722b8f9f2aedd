/*
 * Shows one enrolment on a card inflated from ui_bloc_activite. The activity and class ids are
 * turned into labels through the session's label list, and the registration code is shown as is.
 * The balance row is either filled with an amount and date or removed. Both constructors inflate
 * the layout and cache its children, which setInscription then fills.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletInscrit;

import java.text.DecimalFormat;

public class UIBlocActivite extends LinearLayout
{
	TableRow trSolde;
	TextView tvAct;
	TextView tvIdIns;
	TextView tvClasse;
	TextView tvSolde;
	ImageView imgActivite;
	
	public UIBlocActivite(Context context) 
	{
		super(context);
				
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_activite, this, true);
        
        // Must run after inflate, since findViewById searches the children that the inflate call
        // has just attached.
        getUI();
	}

	public UIBlocActivite(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
				
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_activite, this, true);
        
        getUI();
	}
	
	private void getUI()
	{
		imgActivite = (ImageView)findViewById(R.id.imgActivite);
		tvAct = (TextView)findViewById(R.id.txtActivite);
		tvIdIns = (TextView)findViewById(R.id.txtIdIns);
		tvClasse = (TextView)findViewById(R.id.txtClasse);
    	tvSolde = (TextView)findViewById(R.id.txtSolde);
    	trSolde = (TableRow)findViewById(R.id.trSolde);
	}

	public void setInscription(TTabletInscrit ins)
	{		
		if (tvAct != null && tvIdIns != null && tvClasse != null)
		{
			String libAc = Session.Liste.GetLibelleFromId("ACT", ins.IdAct).LibRec;
			String libClg = Session.Liste.GetLibelleFromId("CLG", ins.IdClg).LibRec;
			
			imgActivite.setBackgroundResource(R.drawable.fiche_activite_unite);
			tvAct.setText(libAc.toUpperCase());
			tvIdIns.setText(ins.CodMatriculeIns);
			tvClasse.setText(libClg);
		}
		
		// Only the balance row depends on HasSoldeCfa; the text block above is filled whenever its
		// three text views exist.
		if (ins.HasSoldeCfa)
		{
			// The pattern gives two decimals and a literal euro suffix, so 12.5 shows as "12.50 €"
			// or "12,50 €" depending on the default locale's decimal separator.
			DecimalFormat df = new DecimalFormat("0.00 \u20AC");
			tvSolde.setText(df.format(ins.MntTmpsoldeCfa) + " ( au " + DateHelper.IntDateToString(ins.DatTmpsoldeCfa) + " )");
		}
		else
		{
			// GONE removes the row from the layout; nothing in this class makes it visible again.
			trSolde.setVisibility(View.GONE);
		}
	}
}
