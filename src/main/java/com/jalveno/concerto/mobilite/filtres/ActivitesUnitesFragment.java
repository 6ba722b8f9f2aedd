package com.jalveno.concerto.mobilite.filtres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.ActiviteUnite;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Tab of activity/unit checkboxes. A row whose IdUni is -2 is an activity, which acts as the
 * parent. Any other row with the same IdAct is one of its children and is indented.
 */
public class ActivitesUnitesFragment  extends FiltreFragment
{
	private LinearLayout layoutCbActUni;
    /**
     * Maps each (IdAct, IdUni) pair to its generated view id. Lookups compare the key fields in a
     * loop, so each one scans the whole map.
     */
    public Map<ActiviteUnite, Integer> dicoIdentifiant = new HashMap<ActiviteUnite, Integer>();
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{	
		// The view must be assigned before super.onCreateView, because the base class looks up the
		// two buttons inside it.
		view = inflater.inflate(R.layout.filtre_activites_unites_fragment, container, false);
		
		layoutCbActUni = (LinearLayout)view.findViewById(R.id.llCbActUni);
		
		CreerListeCheckBox();

		return super.onCreateView(inflater,container, savedInstanceState);
	}
	
	private void CreerListeCheckBox()
	{
		boolean isChecked;
		for(ActiviteUnite aunit : Session.Config.CurrentFiltres.AllActivitiesUnites)
		{
			isChecked = Session.Config.CurrentFiltres.ActivitiesUnitesSelected.contains(aunit);
			// This label text is only displayed for activity rows (IdUni -2). GetLibelle ignores
			// it for every other row.
			String text = Session.Config.CodeAct ? aunit.CodAct : aunit.LibNomAct;
			LinearLayout linearCb = CreerCheckBox(aunit.IdAct, text, aunit.IdUni, aunit.LibNomUni, aunit.HasMultiUnites, isChecked);
			//Les activités sont ajoutées sans marge, les autres lignes (unités) sont décalées vers la droite
			if(aunit.IdAct != -1 && aunit.IdUni == -2)
				layoutCbActUni.addView(linearCb);
			else
			{
				 LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.MATCH_PARENT);
				      // This margin is in pixels, so the indent shrinks on denser screens.
				      param.leftMargin=50; 
				layoutCbActUni.addView(linearCb,param);
			}
		}
	}
	
	
	/**
     * Créé une relation entre une checkbox parent et ses fils (ou frères). 
     * Réagira au clic sur un de ces éléments. On fera une action sur les autres checkbox en fonction
     * de l'état de celle que l'on a cliqué. Si cliqué sur la parente on cochera/décochera les frères.
     * SI cliqué sur un des frères, cela dépendra de l'état des autres frères :
     * - Si au moins un frère est coché alors la parent est cochée
     * - Si aucun frère n'est coché alors la parent est décochée
     */
	@Override
    public void CheckedCbLiee(View view, int id)
    {
        // GetParent returns the activity row, the one with IdUni -2, for this IdAct. It returns
        // null when no such row is registered.
        View parent = GetParent(id);
        if(view.getId() == parent.getId()) //C'est un clic sur le parent, tous les enfants prendront le même état que le parent
        {
        	for(View child : GetChildrensOrBrothers(id))
                ((CheckBox)child).setChecked(((CheckBox)view).isChecked());
        }
        else
        {
            // For children [off, on, off] the loop stops at the second child and the parent
            // becomes checked. When every child is off, the parent is unchecked.
            boolean one = false;
            boolean none = true;
            for(View child : GetChildrensOrBrothers(id))
            {
                if(one || ((CheckBox)child).isChecked())
                    one = true;
                if(none && ((CheckBox)child).isChecked())
                    none = false;
                if(one && !none)
                    break;
            }
            if( one )
                ((CheckBox)parent).setChecked(true);
            else if (none) //Aucun enfant coché : le parent est décoché
                ((CheckBox)parent).setChecked(false);
        }
    }
	
	/**
	 * The first request for a pair registers a new id. Later requests return that same id, so
	 * CreerCheckBox and SaveFiltre reach the same checkbox.
	 */
	@Override
    public int GetId(int IdAct, int IdUni)
    {
        for(Map.Entry<ActiviteUnite, Integer> currentElem : dicoIdentifiant.entrySet())
        {
            ActiviteUnite elem = currentElem.getKey();
            if(elem.IdAct == IdAct && elem.IdUni == IdUni)
                return currentElem.getValue();
        }
        int newid = ActiviteUnite.generateViewId();
        dicoIdentifiant.put(new ActiviteUnite(IdAct, IdUni), newid);
        return newid;
    }
	
    /**
     * Récupère la parente d'une checkbox
     * @param id ActUni
     * @return CheckBox
     */
    private View GetParent(int id)
    {
        for(Map.Entry<ActiviteUnite, Integer> currentElem : dicoIdentifiant.entrySet())
        {
            ActiviteUnite elem = currentElem.getKey();
            // This looks the view up through the activity, so it is null while the fragment is
            // detached or the row is not inflated.
            View view = getActivity().findViewById(currentElem.getValue());
            if(id == elem.IdAct && elem.IdUni == -2)
                return view;
        }
        return null;
    }
    
    /**
     * Récupère tous les enfants de la checkbox SANS le parent
     * @param id ActUni
     * @return Vector<CheckBox>
     */
    private Vector<View> GetChildrensOrBrothers(int id)
    {
    	Vector<View> fils = new Vector<View>();
        for(Map.Entry<ActiviteUnite, Integer> currentElem : dicoIdentifiant.entrySet())
        {
            ActiviteUnite elem = currentElem.getKey();
            View view = getActivity().findViewById(currentElem.getValue());
            // Children include every row of the activity except the parent, including the IdUni -1
            // "Arrivée-Départ" row.
            if(id == elem.IdAct && elem.IdUni != -2)
                fils.add(view);
        }

        return fils;
    }
    
    @Override
    public Vector<View> GetAllViews()
    {
    	Vector<View> out = new Vector<View>();
        // The order follows HashMap iteration, not display order. An entry can be null when its id
        // was registered without a displayed row.
        for(Map.Entry<ActiviteUnite, Integer> currentElem : dicoIdentifiant.entrySet())
        	out.add(getActivity().findViewById(currentElem.getValue()));
       
        return out;
    }
    
    /**
     * Construit le libellé affiché à côté de la checkbox
     */
    @Override
	public String GetLibelle(int IdAct, String LibAct, int IdUni, String LibUni)
	{
    	// (-1,-1) is the global row, (x,-2) an activity, (x,-1) its arrival/departure row, and
    	// anything else a unit.
    	if(IdAct == -1 && IdUni == -1) return "Toutes Activités et Unités";
    	else if(IdAct != -1 && IdUni == -2) return LibAct;
    	else if(IdAct != -1 && IdUni == -1) return "- <Arrivée-Départ>";
    	else return "- " + LibUni;
	}
    
    /**
     * Rebuilds the selection from the displayed checkboxes. When detached it returns before
     * clearing, so the previous selection is kept.
     */
    public void SaveFiltre()
	{
    	FragmentActivity act = getActivity();
		//Si le fragment n'est plus attaché à l'activité alors on ne sauvegarde pas
		if (act == null) 
			return;
    	
		Session.Config.CurrentFiltres.ActivitiesUnitesSelected.clear();
		CheckBox cb;
		for(ActiviteUnite aunit : Session.Config.CurrentFiltres.AllActivitiesUnites)
		{
			// An item with no displayed checkbox gets a fresh id here. findViewById then returns
			// null, so the item is left out of the selection.
			cb = (CheckBox)act.findViewById(GetId(aunit.IdAct, aunit.IdUni));
			if(cb != null && cb.isChecked())
				Session.Config.CurrentFiltres.ActivitiesUnitesSelected.add(aunit);
		}
	}
    
    @Override
	public String GetNomFragment()
	{
		return "Activités - Unités";
	}
	
}
