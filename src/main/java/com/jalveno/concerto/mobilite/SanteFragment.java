/*
 * Shows the health section of the person held by the host FicheFamille activity. Four status
 * fields are shown as yes, no or not-applicable icons, and three text fields are shown as rows
 * that hide when their text is empty. onCreateView binds every view first, then reads the person
 * from the activity, then calls RemplitFiche. That order matters because RemplitFiche writes
 * straight into the bound view fields.
 */
package com.jalveno.concerto.mobilite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalveno.concerto.objects.TTabletPersonne;

public class SanteFragment extends Fragment
{
	private TTabletPersonne pers;
	
	private ImageView 		imgFicheHosp,imgAutorisationHosp;
	private ImageView 		imgFicheHandicap,imgHandicape;
	private ImageView 		imgFichePAI,imgPAI;
	private ImageView 		imgFicheVaccinations,imgVaccinations;

	private TextView 		txtRegimes,txtAllergies;
	private TextView 		txtContreIndications;
	
	/**
	 * These rows are hidden as a whole, label included, when their matching text is empty.
	 */
	private LinearLayout	llHabitudeAlim;
	private LinearLayout 	llAllergies;
	private LinearLayout	llContreIndic;
	
	public SanteFragment() 
    {
    }
       
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View rootView = inflater.inflate(R.layout.sante_fragment, container, false);
    	
        imgFicheHosp = (ImageView) rootView.findViewById(R.id.imgFicheHosp);
        imgAutorisationHosp = (ImageView) rootView.findViewById(R.id.imgAutorisationHosp);
        
        imgFicheHandicap= (ImageView) rootView.findViewById(R.id.imgFicheHandicap);
        imgHandicape= (ImageView) rootView.findViewById(R.id.imgHandicape);
        
        imgFichePAI= (ImageView) rootView.findViewById(R.id.imgFichePAI);
        imgPAI= (ImageView) rootView.findViewById(R.id.imgPAI);

        imgFicheVaccinations= (ImageView) rootView.findViewById(R.id.imgFicheVaccinations);
        imgVaccinations= (ImageView) rootView.findViewById(R.id.imgVaccinations);
 
        
        llHabitudeAlim= (LinearLayout) rootView.findViewById(R.id.llHabitudeAlim);
        llAllergies= (LinearLayout) rootView.findViewById(R.id.llAllergies);
        llContreIndic= (LinearLayout) rootView.findViewById(R.id.llContreIndic);

        txtRegimes= (TextView) rootView.findViewById(R.id.txtRegimes);
        txtAllergies= (TextView) rootView.findViewById(R.id.txtAllergies);
        
        txtContreIndications= (TextView) rootView.findViewById(R.id.txtContreIndications);
        
        
        // The host must be a FicheFamille, or this cast throws ClassCastException. pers must be
        // set before RemplitFiche reads its fields.
        pers = ((FicheFamille)getActivity()).pers;

        RemplitFiche();
    	
    	return rootView;
    }

    public void RemplitFiche()
    {
    	// "O" shows the fiche_hosp_oui icon and "N" shows fiche_hosp_non. Any other value, for
    	// example "X" or "", falls through to fiche_hosp_na. Because equals is called on the
    	// field, it must not be null.
    	if(pers.OnAutorhospSan.equals("O"))
        {
        	imgAutorisationHosp.setImageResource(R.drawable.fiche_hosp_oui);
        }
        else
            if(pers.OnAutorhospSan.equals("N"))
            {
            	imgAutorisationHosp.setImageResource(R.drawable.fiche_hosp_non);
            }
            else
            {
            	imgAutorisationHosp.setImageResource(R.drawable.fiche_hosp_na);
            }
    	
    	// The other three flags reuse the same three drawables. Only the target ImageView changes.
    	if(pers.OnHandicapSan.equals("O"))
        {
        	imgHandicape.setImageResource(R.drawable.fiche_hosp_oui);
        }
        else
            if(pers.OnHandicapSan.equals("N"))
            {
            	imgHandicape.setImageResource(R.drawable.fiche_hosp_non);
            }
            else
            {
            	imgHandicape.setImageResource(R.drawable.fiche_hosp_na);
            }
    	
    	if(pers.OnPaiSan.equals("O"))
        {
        	imgPAI.setImageResource(R.drawable.fiche_hosp_oui);
        }
        else
            if(pers.OnPaiSan.equals("N"))
            {
            	imgPAI.setImageResource(R.drawable.fiche_hosp_non);
            }
            else
            {
            	imgPAI.setImageResource(R.drawable.fiche_hosp_na);
            }
    	
    	if(pers.OnVaccinsSan.equals("O"))
        {
        	imgVaccinations.setImageResource(R.drawable.fiche_hosp_oui);
        }
        else
            if(pers.OnVaccinsSan.equals("N"))
            {
            	imgVaccinations.setImageResource(R.drawable.fiche_hosp_non);
            }
            else
            {
            	imgVaccinations.setImageResource(R.drawable.fiche_hosp_na);
            }
    	
    	// An empty string hides the whole row, and any other value is copied into its TextView.
    	// This method only ever sets GONE, so when a row is visible, that state comes from the
    	// layout.
    	if(pers.LibRegimes.equals(""))
        {
    		llHabitudeAlim.setVisibility(View.GONE);
        }
        else
       	{
        	txtRegimes.setText(pers.LibRegimes);
        }
    	
    	// Same rule for allergies: "" hides llAllergies, and otherwise the text fills
    	// txtAllergies.
    	if(pers.LibAllergies.equals(""))
        {
    		llAllergies.setVisibility(View.GONE);
        }
        else
       	{
        	txtAllergies.setText(pers.LibAllergies);
        }

    	// Same rule for contraindications, using llContreIndic and txtContreIndications.
    	if(pers.LibContreIndic.equals(""))
        {
    		llContreIndic.setVisibility(View.GONE);
        }
        else
       	{
        	txtContreIndications.setText(pers.LibContreIndic);
        }
    	
    }
}
