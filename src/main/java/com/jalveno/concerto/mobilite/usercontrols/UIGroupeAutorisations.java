/*
 * Builds titled Android blocks of authorization rows from a flat list of authorizations.
 * GetGroupesAutorisations sorts the list by site, service and activity labels, files each entry
 * under the label of its most specific non-empty level, and creates one block per group. Each
 * block then sorts its own entries by authorization label and inflates one UIAutorisation row per
 * entry into its inner layout, with granted entries first. Both sorts reorder the caller's vectors
 * in place.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.UIAutorisation;
import com.jalveno.concerto.objects.TTabletAutorisation;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UIGroupeAutorisations extends LinearLayout {

	Context context;
	TextView tvTitre;
	/**
	 * llMain receives the rows and tvTitre shows the group label.
	 */
	LinearLayout llMain;
	
	/**
	 * The layout is inflated into this view before getUI, so the lookups by id find the title and
	 * the row container; the block stays empty until setAutorisations is called.
	 */
	public UIGroupeAutorisations(Context context) {
		super(context);
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_groupe_autorisation, this);
        
        getUI();
	}
	
	private void getUI()
	{
		tvTitre = (TextView) findViewById(R.id.tvTitre);
		llMain = (LinearLayout) findViewById(R.id.llMain);
	}
	
	/**
	 * Call this once per block: each call appends rows to llMain without clearing it, so a second
	 * call would add the entries again. The two passes over the sorted list put every granted
	 * entry before the rest, and each part stays in label order.
	 */
	public void setAutorisations(String titre, Vector<TTabletAutorisation> statuts)
	{
		SortAutorisationsByLibelle(statuts);
		
		tvTitre.setText(titre);
		AddAutorisations(statuts,true);
		AddAutorisations(statuts,false);
	}
	
	private void SortAutorisationsByLibelle(List<TTabletAutorisation> statuts)
	{
		// Labels must be non-null, since String.compareTo throws on null. Order is by UTF-16 code
		// value, so "Zone" sorts before "atelier", and "école" sorts after "zone".
		Collections.sort(statuts, new Comparator<TTabletAutorisation>() {
		    public int compare(TTabletAutorisation s1, TTabletAutorisation s2) {
		    	 
		    	    String l1 = s1.getLibelleAutorisation();
		    	    String l2 = s2.getLibelleAutorisation();
		    	 
		    	    return l1.compareTo(l2);
		    	}
		});
	}
	
	private void AddAutorisations(Vector<TTabletAutorisation> autorisations, boolean droit)
	{
		for (int i = 0; i < autorisations.size();i++)
		{
			TTabletAutorisation a = autorisations.get(i);
			
			// An entry goes in the pass whose droit matches whether OnAvoirDroitAup is exactly
			// "O": "O" goes in the true pass, and any other value, such as "N" or "o", goes in the
			// false pass.
			if ((a.OnAvoirDroitAup.equals("O") == droit)){
				UIAutorisation uiAutorisation = new UIAutorisation(this.context);
				uiAutorisation.setAutorisation(droit, a.getLibelleAutorisation());
				llMain.addView(uiAutorisation);
			}
		}
	}
	
	public static Vector<UIGroupeAutorisations> GetGroupesAutorisations(Context context, Vector<TTabletAutorisation> autorisations)
	{
		// The LinkedHashMap keeps groups in insertion order, which after the sort is the order in
		// which each title first appears.
		LinkedHashMap<String,Vector<TTabletAutorisation>> liste = new LinkedHashMap<String,Vector<TTabletAutorisation>>();
		
		SortAutorisationsByGroupe(autorisations);
		
		for(int i = 0; i<autorisations.size(); i++)
		{
			TTabletAutorisation a = autorisations.get(i);
			// The title is the most specific non-empty level: activity, else service, else site.
			// Entries whose three labels are all empty match no branch and are left out. Site,
			// service and activity titles share one map, so identical text at two levels ends up
			// in one group.
			if(a.getLibelleActivite().isEmpty() && a.getLibelleService().isEmpty() && !a.getLibelleSite().isEmpty()){
				// Titre = Site
				if (liste.containsKey(a.getLibelleSite()))
				{
					Vector<TTabletAutorisation> curSituations = liste.get(a.getLibelleSite());
					curSituations.add(a);
				}
				else
				{
					Vector<TTabletAutorisation> newSituations = new Vector<TTabletAutorisation>();
					newSituations.add(a);
					liste.put(a.getLibelleSite(), newSituations);
				}
			}else if(a.getLibelleActivite().isEmpty() && !a.getLibelleService().isEmpty()){
				// Titre = Service
				if (liste.containsKey(a.getLibelleService()))
				{
					Vector<TTabletAutorisation> curSituations = liste.get(a.getLibelleService());
					curSituations.add(a);
				}
				else
				{
					Vector<TTabletAutorisation> newSituations = new Vector<TTabletAutorisation>();
					newSituations.add(a);
					liste.put(a.getLibelleService(), newSituations);
				}
			}else if(!a.getLibelleActivite().isEmpty()){
				// Titre = Activite
				if (liste.containsKey(a.getLibelleActivite()))
				{
					Vector<TTabletAutorisation> curSituations = liste.get(a.getLibelleActivite());
					curSituations.add(a);
				}
				else
				{
					Vector<TTabletAutorisation> newSituations = new Vector<TTabletAutorisation>();
					newSituations.add(a);
					liste.put(a.getLibelleActivite(), newSituations);
				}
			}
		}
		Vector<UIGroupeAutorisations> uiListSituations = new Vector<UIGroupeAutorisations>();
		
		for(Map.Entry<String, Vector<TTabletAutorisation>> item : liste.entrySet())
		{
			String titre = item.getKey();
			Vector<TTabletAutorisation> situation = item.getValue();
			
			// Each group builds its block through setAutorisations, which also sorts that group's
			// vector by authorization label.
			UIGroupeAutorisations uiSituations = new UIGroupeAutorisations(context);
			uiSituations.setAutorisations(titre, situation);
			
			uiListSituations.add(uiSituations);
		}
		
		return uiListSituations;
	}
	
	private static void SortAutorisationsByGroupe(List<TTabletAutorisation> autorisation)
	{
		Collections.sort(autorisation, new Comparator<TTabletAutorisation>() {
		    @Override
			public int compare(TTabletAutorisation object1, TTabletAutorisation object2) {
		    	
		    	    String il1 = object1.getLibelleSite();
		    	    String l1 = object1.getLibelleService();
		    	    String al1 = object1.getLibelleActivite();
		    	    String il2 = object2.getLibelleSite();
		    	    String l2 = object2.getLibelleService();
		    	    String al2 = object2.getLibelleActivite();		    	    
		    	    
		    	    // Site decides first, then service, then activity. For example, (A, "", "")
		    	    // sorts before (A, S1, "") because "" precedes any non-empty string, so a
		    	    // site's own entries come before its services' entries.
		    	    int result = il1.compareTo(il2);
		    	    
		    	    if(result == 0){
		    	    	result = l1.compareTo(l2);
		    	    	
		    	    	if(result == 0)
		    	    	{
		    	    		result = al1.compareTo(al2);
		    	    	}
		    	    }
		    	    
		    	    return result; 
		    	}
		});
	}
}
