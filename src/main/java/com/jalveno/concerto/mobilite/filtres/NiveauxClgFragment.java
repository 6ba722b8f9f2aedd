package com.jalveno.concerto.mobilite.filtres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.NiveauClasseGroupe;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Levels go into one list, and classes, groups or places go into another. Checkbox clicks here are
 * not linked to each other.
 */
public class NiveauxClgFragment  extends FiltreFragment
{
	private LinearLayout layoutCbNiv;
	private LinearLayout layoutCbClg; //Classe groupe scolaire
	private TextView tvTitreClasseGrpScol;
	/**
	 * Maps each (IdNiv, IdClg) pair to its generated view id. Lookups compare the fields in a
	 * loop, as in GetId.
	 */
	public Map<NiveauClasseGroupe, Integer> dicoIdentifiant = new HashMap<NiveauClasseGroupe, Integer>();
    
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{	
		view = inflater.inflate(R.layout.filtre_niveaux_clg_fragment, container, false);
		
		layoutCbNiv = (LinearLayout)view.findViewById(R.id.llCbNiv);
        layoutCbClg = (LinearLayout)view.findViewById(R.id.llCbClg);

        tvTitreClasseGrpScol = (TextView)view.findViewById(R.id.tvTitreClasseGrpScol);
		//Texte modifié en fonction du type appliqué (ClasseScol, LieuScol, LieuInscr ou Classe-Grp)
        String libelle = Session.Config.ClasseScol ? "Classes-Scolaires" : Session.Config.LieuScol ? "Lieux-Scolaires" : Session.Config.LieuInscr ? "Lieux-Inscriptions" : "Classes-Groupes";
		// The flags are checked in the order ClasseScol, LieuScol, LieuInscr. The first one that
		// is true chooses the title.
		tvTitreClasseGrpScol.setText(libelle);
		
		CreerListeCheckBox();
		
		return super.onCreateView(inflater,container, savedInstanceState);
	}
	
	private void CreerListeCheckBox()
	{
		boolean isChecked;
		for(NiveauClasseGroupe niveauClgGrp : Session.Config.CurrentFiltres.AllNiveauxClg)
		{
			// A row with IdNiv other than -1 goes to the level list, including IdNiv 0. A row with
			// IdNiv -1 and IdClg -1 is never displayed.
			isChecked = Session.Config.CurrentFiltres.NiveauxClgSelected.contains(niveauClgGrp);
			
			//Si IdNiv = -1 alor on est dans les checkbox ClasseGrp ou ClasseScol sinon on est dans les checkbox niveau
			if(niveauClgGrp.IdNiv != -1)
				layoutCbNiv.addView(CreerCheckBox(niveauClgGrp.IdNiv, niveauClgGrp.LibNomNiv, niveauClgGrp.IdClg, niveauClgGrp.LibNomClg, null, isChecked));
			else
			{
				//Si l'IdClg est différent de -1 afin de ne pas avoir une checkbox "Tous" en plus
				if(niveauClgGrp.IdClg != -1)
					layoutCbClg.addView(CreerCheckBox(niveauClgGrp.IdNiv, niveauClgGrp.LibNomNiv, niveauClgGrp.IdClg, niveauClgGrp.LibNomClg, null, isChecked));
			}
		}
	}
	
	/**
	 * The first request for a pair registers a new id. Later requests return that same id.
	 */
	@Override
    public int GetId(int IdNiv, int IdClg)
    {
        for(Map.Entry<NiveauClasseGroupe, Integer> currentElem : dicoIdentifiant.entrySet())
        {
            NiveauClasseGroupe elem = currentElem.getKey();
            if(elem.IdNiv == IdNiv && elem.IdClg == IdClg)
                return currentElem.getValue();
        }
        int newid = NiveauClasseGroupe.generateViewId();
        dicoIdentifiant.put(new NiveauClasseGroupe(IdNiv, IdClg), newid);
        return newid;
    }
	
	@Override
    public Vector<View> GetAllViews()
    {
    	Vector<View> out = new Vector<View>();
        for(Map.Entry<NiveauClasseGroupe, Integer> currentElem : dicoIdentifiant.entrySet())
        	out.add(getActivity().findViewById(currentElem.getValue()));
       
        return out;
    }
	
	/**
	 * IdNiv 0 gives "Pas de Niveau" whatever IdClg is. For class rows, IdClg 0 gives the "Pas de
	 * …" label and -1 gives "".
	 */
	@Override
	public String GetLibelle(int IdNiv, String LibNiv, int IdClg, String LibClg)
	{
		//Libellé tout
		if(IdNiv == -1 && IdClg == -1) return "Tous Niveaux et " + (Session.Config.LieuScol ? "Lieux-Scolaires" : Session.Config.LieuInscr ? "Lieux-Inscriptions" : String.format("Classes-%s", Session.Config.ClasseScol ? "Scolaires" : "Groupes"));
		//Si IdNiv égal à 0 alors libelle en plus pour dire qu'il n'y a pas de niveau
		else if(IdNiv == 0) return "Pas de Niveau";
		//Si je suis dans la partie des niveaux autre que "Tous Niveaux"
		else if(IdNiv != -1) return LibNiv;
		//Si je suis dans la partie des classe-groupe
		if(IdClg == 0) return Session.Config.ClasseScol ? "Pas de Classe-Scolaire" : Session.Config.LieuScol ? "Pas de Lieu-Scolaire" : Session.Config.LieuInscr ? "Pas de Lieu-Inscriptions" : "Pas de Classe-Groupe";
		else if(IdClg != -1) return LibClg;
		else return "";
	}
	
	@Override
	public String GetNomFragment()
	{
		return "Niveaux - " + ( Session.Config.LieuScol ? "Lieux-Scolaires" : Session.Config.LieuInscr ? "Lieux-Inscriptions" : String.format("Classes-%s", Session.Config.ClasseScol ? "Scolaires" : "Groupes"));
	}
	
	
	 /**
	  * No parent/child linkage on this tab: a click only toggles its own box.
	  */
	 @Override
	 public void CheckedCbLiee(View view, int id) 
	 {
	 }

	/**
	 * Rebuilds the selection from the displayed checkboxes. When detached it returns before
	 * clearing.
	 */
	public void SaveFiltre()
	{
		FragmentActivity act = getActivity();
		//Si le fragment n'est plus attaché à l'activité alors on ne sauvegarde pas
		if (act == null) 
			return;
	    	
		Session.Config.CurrentFiltres.NiveauxClgSelected.clear();
		CheckBox cb;
		for(NiveauClasseGroupe niveauclg : Session.Config.CurrentFiltres.AllNiveauxClg)
		{
			// The undisplayed (-1,-1) entry gets a fresh id here and no view is found for it, so
			// it is never kept in the selection.
			cb = (CheckBox)act.findViewById(GetId(niveauclg.IdNiv, niveauclg.IdClg));
			if(cb != null && cb.isChecked()) 
				Session.Config.CurrentFiltres.NiveauxClgSelected.add(niveauclg);
		}
	}
}
