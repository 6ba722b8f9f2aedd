/*
 * Shows up to two contact blocks for the representatives of the person held by the host
 * FicheFamille activity. onCreateView inflates the layout, reads that person and fills the list
 * once. RemplitFiche(true) can be called again later to clear the list and rebuild it.
 */
package com.jalveno.concerto.mobilite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.jalveno.concerto.mobilite.usercontrols.UIBlocContact;
import com.jalveno.concerto.objects.TTabletPersonne;

public class RepresentantsFragment extends Fragment 
{
    private TTabletPersonne pers;
    private LinearLayout layoutRepresentants;
    private UIBlocContact blocRep1;
    private UIBlocContact blocRep2;

    public RepresentantsFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View rootView = inflater.inflate(R.layout.representants_fragment, container, false);
    	
        layoutRepresentants = (LinearLayout)rootView.findViewById(R.id.layoutRepresentants);

        // The host must be a FicheFamille, or this cast throws ClassCastException. pers has to be
        // set here, before RemplitFiche dereferences it.
        pers = ((FicheFamille)getActivity()).pers;
        
    	RemplitFiche(false);
    	
    	return rootView;
    }

    public void RemplitFiche(boolean ReInit)
    {
    	
        // With ReInit false, new blocks are added after any views already in the layout. Passing
        // true clears them first, so a refill shows each representative once.
        if (ReInit == true)
        {
        	layoutRepresentants.removeAllViewsInLayout();
        	
            blocRep1 = null;
            blocRep2 = null;
        }

        
    	
        // A null representative gets no block, so the layout ends with zero, one or two blocks.
        if (pers.Representant1 != null)
        {
            blocRep1 = new UIBlocContact(getActivity());
            
            blocRep1.setContact(pers.Representant1,pers.IdPer);
            
            layoutRepresentants.addView(blocRep1);
        }

        if (pers.Representant2 != null)
        {
            blocRep2 = new UIBlocContact(getActivity());
            
            blocRep2.setContact(pers.Representant2, pers.IdPer);

            layoutRepresentants.addView(blocRep2);
        }
    }
}
