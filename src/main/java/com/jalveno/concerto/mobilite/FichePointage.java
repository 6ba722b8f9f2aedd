package com.jalveno.concerto.mobilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MenuActivity;
import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHoraire;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocPointageTransport;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocResume;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocUnitaire;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocUniteExcl;
import com.jalveno.concerto.objects.CreneauPointage;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TrajetSequence;
import com.jalveno.concerto.objects.TransportData;
import com.jalveno.concerto.objects.UIPersonne;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FichePointage extends MenuActivity{
	
	LinearLayout llBasculement;
	Vector<UIBlocUniteExcl> blocsUnitesExcl;
	Vector<UIBlocUnitaire> blocsUnitaires;
	Vector<UIBlocHoraire> blocsHoraires;
	List<UIPersonne> personnes;
	/**
	 * Written by the send thread and read by its handler.
	 */
	int codeRetour;
	ProgressDialog mydialog;
	UIBlocPointageTransport blocTransport;
	LinearLayout llMain;
	Context context;
	/**
	 * Stays true until the first exclusive warning has been shown, so that warning appears once
	 * per sheet.
	 */
	boolean flagFirstRealChecked;
	
	/**
	 * Exclusive group ids with any pointage today for the single selected person. Their blocks are
	 * disabled.
	 */
	List<String> listIdUegPointages;
	/**
	 * The subset of those groups whose pointage is realised ("R"). It may hold duplicates.
	 */
	List<String> listIdUegPointagesReal;
	/**
	 * Key (idUeg, idAct) to the units of that exclusive group. It is built once in onCreate from
	 * Session.Liste.UnitesExcl.
	 */
	HashMap<Pair<Integer,Integer>, ArrayList<Integer>> mapGroupesExclusifs;
	boolean flagMultipleExclusiveReal = false;
	boolean ptgOK = true;
	Toast currentToast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Rendu du layout
		setContentView(R.layout.fiche_pointage);
		
		super.onCreate(savedInstanceState);
		
		context=getApplicationContext();
		flagFirstRealChecked = true;
		
		// Instanciation des variables
		blocsUnitaires = new Vector<UIBlocUnitaire>();
		blocsHoraires = new Vector<UIBlocHoraire>();
		blocsUnitesExcl = new Vector<UIBlocUniteExcl>();
		listIdUegPointages = new ArrayList<String>();
		listIdUegPointagesReal = new ArrayList<String>();
		blocTransport = null;
		llMain = (LinearLayout)findViewById(R.id.llMain);
		personnes = Session.SelectionMultiple;
		
		createMapUniteExclGroup(); // Pour les unités exclusives

		// Si on a une seule personne sélectionnée dans la liste des fiches
		if (personnes.size() == 1){
			// For a single person the sheet is filled asynchronously after the pointage lookup, so
			// the title below is set before the blocks exist.
			checkHasPointagesExcl(false); // Recherche des pointages exclusifs puis remplissage de la fiche
		}
		// Si on a plusieurs personnes sélectionnées dans la liste des fiches
		else{
			// Remplissage de la fiche de pointage
			RemplitFiche(personnes);
			if(blocsUnitaires.isEmpty() && blocsHoraires.isEmpty()) {
				llBasculement = (LinearLayout)findViewById(R.id.llBasculement);
				llBasculement.setVisibility(View.GONE);
			}
		}
		
		if (personnes.size() > 1)
			uibt.setTitle("Sélection multiple (" + personnes.size() + " pers) - " + DateHelper.IntDateToString(Session.DatePointage));
		else
			uibt.setTitle(personnes.get(0).Nom + " " + personnes.get(0).Prenom + " - " + DateHelper.IntDateToString(Session.DatePointage));
	}
	
	
	/** Cette méthode permet de créer le menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pointagemenu, menu);
        return true;
	}
	   
	/** Click sur un élément du menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		switch (item.getItemId()) {
	
		case R.id.goto_fichefamille:
			if(personnes.size() > 1) {
				Toast warning = Toast.makeText(getApplicationContext(), "Accès à la fiche famille impossible en sélection multiple !", Toast.LENGTH_SHORT);
				warning.setGravity(Gravity.CENTER, 0, 0);
				warning.show();
			}
			else {
				Intent intent = new Intent("com.jalveno.concerto.mobilite.FicheFamille");
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("UIPersonne", personnes.get(0));
				intent.putExtra("From", "FichePointage");
		                
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
			return true;
		default:
			return false;
		}
	}
	
	/** Click sur le bouton retour */
	@Override
	public void onBackPressed() {
		// checkHasPointages sets the result and returns at once. Its thread adds the pointages on
		// the UI thread after finish() has been called.
		checkHasPointages();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	
	/**
	 * Vérifie si un idUni fait parties des unités exclusives
	 * grâce au tableau d'ids unités donné en paramètres.
	 * @param idAct - id activité de l'isncrunite en cours
	 * @param idUni - id unité de l'isncrunite
	 * @param unitesInscrites - tableau d'ids unités de l'inscription en cours
	 * @return Retourne l'ID/la liste d'IDs UEG auxquels cet id unité fait partie si c'est le cas, sinon un tableau vide
	 */
	public List<String> getIdsUegForIdUniAndUnitesInscrites(int idAct, int idUni, ArrayList<Integer> unitesInscrites) {
		List<String> mapKeys = new ArrayList<String>();
		for(int i = 0; i < unitesInscrites.size(); i++){
			for (Map.Entry<Pair<Integer,Integer>, ArrayList<Integer>> entry: mapGroupesExclusifs.entrySet()) {
			    Pair<Integer,Integer> ids = entry.getKey();
			    ArrayList<Integer> values = entry.getValue();
			    // A group is added once, when another registered unit is found in it. Example: group
			    // (5, 2) = [10, 11, 12], idUni 10, others [11, 12] gives ["5"]. An empty
			    // unitesInscrites gives an empty list.
			    if((idAct == ids.second) && values.contains(idUni) && values.contains(unitesInscrites.get(i)) && !mapKeys.contains(entry.getKey().first.toString())) mapKeys.add(entry.getKey().first.toString());
			}
		}
		return mapKeys;
	}
	// Avec deux paramètres
	public List<String> getIdsUegForIdUni(int idAct, int idUni) {
		List<String> mapKeys = new ArrayList<String>();	
		// Parcours de la liste Session.Liste.UnitesExcl
		for(int i = 0; i < Session.Liste.UnitesExcl.size(); i++){
			// Unlike the three-argument version, this reads the raw exclusive list and ignores the
			// person's other units. It returns every group that lists this activity/unit pair.
			if((idAct == Session.Liste.UnitesExcl.get(i).IdActEx) && (idUni == Session.Liste.UnitesExcl.get(i).IdUniEx))
				mapKeys.add(String.valueOf(Session.Liste.UnitesExcl.get(i).IdUeg));
		}
		return mapKeys;
	}
	// Avec trois paramètres
	public boolean isExclForIdUniAndUnitesInscrites(int idAct, int idUni, ArrayList<Integer> unitesInscrites) {
		for(int i = 0; i < unitesInscrites.size(); i++){
			for (Map.Entry<Pair<Integer,Integer>, ArrayList<Integer>> entry: mapGroupesExclusifs.entrySet()) {
			    Pair<Integer,Integer> ids = entry.getKey();
			    ArrayList<Integer> values = entry.getValue();
			    // True only when another unit of the same registration shares an exclusive group
			    // with idUni. A unit whose group partners are not registered is therefore shown as
			    // an individual block.
			    if((idAct == ids.second) && values.contains(idUni) && values.contains(unitesInscrites.get(i))) return true;
			}
		}
		return false;
	}
	// Avec deux paramètres
	public boolean isExcl(int idAct, int idUni) {
		for(int i = 0; i < Session.Liste.UnitesExcl.size(); i++){
			// True if the pair appears in any exclusive group, whatever the person's other units.
			if((idAct == Session.Liste.UnitesExcl.get(i).IdActEx) && (idUni == Session.Liste.UnitesExcl.get(i).IdUniEx)) return true;
		}
		return false;
	}
	
	
	/**
	 * Stocke les idUeg, leurs idAct associés et les idUni associés.
	 * Garantit qu'un idUeg sera affecté d'un idAct.
	 * Les entrées sont uniques.
	 */
	public void createMapUniteExclGroup() {
		// Génère la HashMap pour les unités exclusives
		mapGroupesExclusifs = new HashMap<Pair<Integer,Integer>,ArrayList<Integer>>();	
		// On parcourt la liste Session.Liste.UnitesExcl
		for(int i = 0; i < Session.Liste.UnitesExcl.size(); i++){
			int idUeg = Session.Liste.UnitesExcl.get(i).IdUeg;
			int idAct = Session.Liste.UnitesExcl.get(i).IdActEx;
			int idUni = Session.Liste.UnitesExcl.get(i).IdUniEx;
			// The key is (idUeg, idAct) and the value holds its units. Example rows (5,2,10),
			// (5,2,11), (6,2,10) give {(5,2): [10, 11], (6,2): [10]}. Units are appended without a
			// duplicate check, so a repeated row repeats the unit.
			Pair<Integer,Integer> keyGroupeAct = new Pair<Integer, Integer>(idUeg, idAct);
			// Vérification si les entrées existent déjà
			if(!mapGroupesExclusifs.containsKey(keyGroupeAct)) {
				ArrayList<Integer> temp = new ArrayList<Integer>();
				temp.add(idUni);
				mapGroupesExclusifs.put(keyGroupeAct, temp);
			}
			else mapGroupesExclusifs.get(keyGroupeAct).add(idUni);
		}
		Log.e("TEST", ""+mapGroupesExclusifs.size());
	}
	
	
	/** Ajoute les blocs d'horaires. */
	public void addBlocsHoraires() {
		for(int i = 0; i < blocsHoraires.size(); i++){
			if(blocsHoraires.get(i).getParent() == null) llMain.addView(blocsHoraires.get(i));
		}
	}
	
	/** Ajoute les blocs d'unités exclusives. */
	public void addBlocsUniteExcl() {
		List<String> listTempIdUeg = new ArrayList<String>();
		boolean isEnable;
		for(int i = 0; i < blocsUnitesExcl.size(); i++){
			String idUegTemp = blocsUnitesExcl.get(i).getIdUeg();
			Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
			
			// Si ce n'est plus exclusif, ajout au layout sans sous-groupe
			if(!blocsUnitesExcl.get(i).getIsExcl()) {
				listTempIdUeg.add(idUegTemp);
				// A non-exclusive bloc is built around a single unit block, so only index 0 is
				// added, without a group frame.
				if(blocsUnitairesExclTemp.get(0).getParent() == null) llMain.addView(blocsUnitairesExclTemp.get(0));
			}
			// Si c'est exclusif, ajout au layout avec sous-groupe
			else {
				blocsUnitesExcl.get(i).addBlocsToView(llMain);
				for(int j = 0; j < blocsUnitairesExclTemp.size(); j++){
					// Every block of a group gets the same state. A group that already has a
					// pointage today is disabled.
					isEnable = checkEnableUIBlocExcl(idUegTemp);
					blocsUnitairesExclTemp.get(j).enableUIBlocExcl(isEnable);
					
					// Décocher si l'option est paramétrée et s'il y a plus d'une leçon d'unité
					if(Session.Config.PrevUniIndivCochee && blocsUnitairesExclTemp.size() > 1) blocsUnitairesExclTemp.get(j).getChkPrev().setChecked(false);
				}
			}
		}
		// This runs before the removal below, so blocsUnitaires receives every unit block,
		// exclusive or not. proceedOnClickBtnOK and onClickBasculPrev read only blocsUnitaires.
		for(int i = 0; i < blocsUnitesExcl.size(); i++){
			Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
			this.blocsUnitaires.addAll(blocsUnitairesExclTemp);
		}
		// Each non-exclusive id collected above removes the first bloc bearing that id. A null
		// lookup makes remove(null) a no-op.
		for(int i = 0; i < listTempIdUeg.size(); i++){
			blocsUnitesExcl.remove(getBlocsExclByIdUeg(listTempIdUeg.get(i)));
		}
	}
	
	/**
	 * Recherche les groupes exclusifs sur lesquels la personne a déjà des pointages
	 * (en interrogeant le serveur si l'option est paramétrée), puis remplit la fiche,
	 * ou, en rechargement, met à jour l'état des blocs d'unités exclusives.
	 * @param reload - vrai pour ne mettre à jour que les blocs exclusifs.
	 */
	@SuppressWarnings("unchecked")
	public void checkHasPointagesExcl(final boolean reload) {
		
		// Both lists are rebuilt on each call so a reload reflects the latest pointages.
		listIdUegPointages = new ArrayList<String>();
		listIdUegPointagesReal = new ArrayList<String>();
		final UIPersonne personne = personnes.get(0);
				
		// Thread pour effectuer le(s) web service(s) en tâche de fond
		new Thread() {
			
			Vector<TabletPointage> pointages = Session.Pointages.Data;
			
			// A Handler built with no argument binds to the looper of the thread running this
			// initializer, the UI thread here. So the view work below runs in handleMessage, after
			// run() has finished on the background thread.
			private Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// Boucle sur les pointages de la journée
					for(int i = 0; i < pointages.size(); i++) {
						TabletPointage pointage = pointages.get(i);
						
						// Si au moins une inscription possible pour la personne
						if (!personne.Inscriptions.isEmpty()) {
							// Boucle sur ses inscriptions
							for(int k = 0; k < personne.Inscriptions.size(); k++) {
								
								// Si l'ID clé de l'inscription est le même que l'ID de l'inscription du pointage
								if(pointage.IdIns == personne.Inscriptions.get(k).IdIns) {
									
									// Si l'activité/unité cochée est exclusive, alors on enregistre l'activité et l'unité
									// de ce pointage dans la liste.
									if(isExcl(pointage.IdAct, pointage.IdUni)){
										List<String> temp = getIdsUegForIdUni(pointage.IdAct, pointage.IdUni);
										for(int m = 0; m < temp.size(); m++){
											if(!listIdUegPointages.contains(temp.get(m))) listIdUegPointages.add(temp.get(m));
											
											// Si le pointage est réalisé
											if(pointage.TypConsoTap.equals("R"))
												listIdUegPointagesReal.add(temp.get(m));
										}
									}
								}
							}
						}
					}
					
					// Tester s'il faut remplir la fiche
					if(!reload){
						RemplitFiche(personnes);
						
						// Si la liste des unités et la liste des horaires sont vides, alors on masque le layout de basculement
						if(blocsUnitaires.isEmpty() && blocsHoraires.isEmpty()) {
							llBasculement = (LinearLayout)findViewById(R.id.llBasculement);
							llBasculement.setVisibility(View.GONE);
						}
					}
					// Si on doit juste changer l'état des checkboxes pour les exclusives
					else{
						// Parcourir tous les blocs unités exclusives
						for(int i = 0; i < blocsUnitesExcl.size(); i++){
							String idUegTemp = blocsUnitesExcl.get(i).getIdUeg();
							Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
							
							// Pour tous les blocs unités de cette unité exclusive, vérifier si leur checkbox doit être grisée s'il y a un pointage
							boolean bool;
							for(int j = 0; j < blocsUnitairesExclTemp.size(); j++){
								bool = checkEnableUIBlocExcl(idUegTemp);
								blocsUnitairesExclTemp.get(j).enableUIBlocExcl(bool);
								blocsUnitairesExclTemp.get(j).getChkReal().setChecked(false);
							}
						}
					}
				}
			};
			
			public void run() {
				
				// Si l'option est paramétrée
				if (Session.Config.InterrogerAutresPointages) {				
					Vector<Integer> listeIns = new Vector<Integer>();
					for (int i = 0; i < personne.Inscriptions.size(); i++) {
						listeIns.add(personne.Inscriptions.get(i).IdIns);
					}
					// If the server call returns null, the day's local pointages are used instead,
					// so the sheet still fills.
					if ((pointages=TabletPointage.WS_GetPointages(FichePointage.this, listeIns)) == null)
						pointages = Session.Pointages.Data;
				}				
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Retourne une booléen si le paramètre idUeg est présent ou non dans la liste.
	 * @param idUeg - ID unique groupe exclusif.
	 * @return Retourne une booléen si le paramètre idUeg est présent ou non dans la liste.
	 */
	public boolean checkEnableUIBlocExcl(String idUeg) {
		// Returns false, which greys out the group, when idUeg already has a pointage today. An
		// empty list always yields true.
		for(int i = 0; i < listIdUegPointages.size(); i++){
			if(idUeg.equals(listIdUegPointages.get(i))) return false;
		}
		return true;
	}
	
	
	/**
	 * Recharge et remplace les données de la fiche de pointage.
	 */
	public void reloadUI() {
		checkHasPointagesExcl(true);
	}
	
	
	/**
	 * Teste la fonction de début de l'activité, si toutes les activités/unités sont cochées.
	 * Si elles sont cochées, alors cela veut dire qu'il ne faut pas remplir la liste des pointages
	 * à afficher sur la fiche de pointage.
	 */
	@SuppressWarnings("unchecked")
	private void checkHasPointages() {
		// Runs only for a single person and only when the current filters do not cover all
		// activities/units.
		if(!Session.Config.CurrentFiltres.ContainsToutesActUni() && personnes.size() == 1) {
			final UIPersonne p = personnes.get(0);
			// This reads the first registration unguarded, so the person must have at least one.
			p.CreneauxPointage = CreneauPointage.BuildCreneaux(p.Inscriptions.get(0).Capacites);
			// The result must be set before finish(), which the callers run right after this.
			setResult(Activity.RESULT_OK);
			
			new Thread() {
				
				boolean hasPointageUni = false;
				Vector<TabletPointage> pointages = Session.Pointages.Data;
				
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						
						for(int i = 0; i < pointages.size(); i++) {
							TabletPointage pointage = pointages.get(i);
							
							// Only the first registration, and only units still to be displayed,
							// feed the person's pointages.
							if(!p.Inscriptions.isEmpty() && pointage.IdIns == p.Inscriptions.get(0).IdIns) {
								int inscritunitesSize = p.Inscriptions.get(0).Inscrunites.size();
								
								for(int k = 0; k < inscritunitesSize; k++) {
									
									if(pointage.IdUni == p.Inscriptions.get(0).Inscrunites.get(k).IdUni
											&& p.Inscriptions.get(0).Inscrunites.get(k).ToBeDisplayed) {
										if(pointage.IdUni != -1) hasPointageUni = true;
										p.AddPointage(pointage);
									}
								}
							}
						}
						
						// Si le pointage n'a pas d'unités
						if(!hasPointageUni) p.HasPointagesUnitaires = hasPointageUni;
					}
				};
				
				public void run() {
					
					// Si l'option est paramétrée
					if (Session.Config.InterrogerAutresPointages) {
						Vector<Integer> listeIns = new Vector<Integer>();
						for (int i = 0; i < p.Inscriptions.size(); i++) {
							listeIns.add(p.Inscriptions.get(i).IdIns);
						}
						if ((pointages=TabletPointage.WS_GetPointages(FichePointage.this, listeIns)) == null)
							pointages = Session.Pointages.Data;
					}				
					handler.sendEmptyMessage(0);
				}
				
			}.start();
		}
	}


	/**
	 * Construit les blocs d'unités exclusives pour une inscription à une activité/unité.
	 * @param actuInsc - inscription à l'unité
	 * @param otherIdUnites - ids des autres unités de l'inscription
	 */
	@SuppressWarnings("unchecked")
	private void buildBlocUniteExcl(TTabletInscrunite actuInsc, ArrayList<Integer> otherIdUnites) {
		
		// Récupérer les ids groupe exclusifs
		List<String> listId = getIdsUegForIdUniAndUnitesInscrites(actuInsc.Inscription.IdAct, actuInsc.IdUni, otherIdUnites);
		
		// Parcourir les groupes exclusifs
		for(int j = 0; j < listId.size(); j++){
			
			// Créer le bloc unité
			UIBlocUnitaire b = new UIBlocUnitaire(context, this);
			b.setInscription(actuInsc);
			b.setIdUeg(listId.get(j));
			
			// Cochage checkbox prev/real en fonction des paramètres
			b.setRealPrevChecked();
			
			// Blocs are keyed by group and place, so the same exclusive group at two places
			// (IdLie) gives two separate blocs.
			UIBlocUniteExcl temp = getBlocsExclByIdUegIdLie(listId.get(j), actuInsc.Inscription.IdLie);
			if(temp != null) temp.getBlocsUnitaires().add(b);
			else {
				// Créer le bloc unité exclusive qui stocke directement son bloc unité créé
				Vector<UIBlocUnitaire> vecBloc = new Vector<UIBlocUnitaire>();
				UIBlocUniteExcl bloc = new UIBlocUniteExcl(this, listId.get(j), actuInsc.Inscription.IdLie, vecBloc, true);
				bloc.getBlocsUnitaires().add(b);
				blocsUnitesExcl.add(bloc);	
			}
		}
	}
	
	/**
	 * Remplissage de la fiche de pointage pour TOUTES les personnes sélectionnées.
	 * @param personnes - liste des objets personnes sélectionnées.
	 */
	@SuppressWarnings("unchecked")
	private void RemplitFiche(List<UIPersonne> personnes) {
		
		
		/****************************************************************************************/
		/*************************** Une seule personne sélectionnée ****************************/
		/****************************************************************************************/
		
		
		if (personnes.size() == 1) {
			
			// Ajouter le résumé de la personne en haut de la fiche
			UIBlocResume uiblocresume = new UIBlocResume(FichePointage.this);
			uiblocresume.setPersonne(personnes.get(0));
			uiblocresume.setParent(this);
			llMain.addView(uiblocresume);
			
			Vector<TTabletInscrit> inscrits = personnes.get(0).Inscriptions;
			
			// Trier les inscrits par activités, par collèges et puis par lieux
			SortInscrits(inscrits);
			
			// Boucle sur les inscrits de la personne
			for(int i = 0; i < inscrits.size(); i++){
				
				Vector<TTabletInscrunite> inscrunites = inscrits.get(i).Inscrunites;
				
				// Trier les inscrunites par libellé
				SortUnites(inscrunites);
				
				// Boucle sur les inscrunites d'un inscrit
				for(int k = 0; k < inscrunites.size(); k++){
					
					boolean flagIsExcl;
					TTabletInscrunite actuInsc = inscrunites.get(k);
					
					// Vérifie si l'inscrunite doit être affichée
					if(actuInsc.ToBeDisplayed) {
						
						// Si c'est une horaire
						if(actuInsc.IdUni == -1){
							
							// Créer le bloc et le stocker
							UIBlocHoraire b = new UIBlocHoraire(getApplicationContext());
							b.setInscription(actuInsc);
							b.SetTimeClickListener(mClickListener);
							b.SetTimeLongClickListener(mLongClickListener);
			                blocsHoraires.add(b);
						} 
						// Sinon, c'est une unité
						else {
							ArrayList<Integer> otherIdUnites = getOtherIdUnites(actuInsc.IdUni, inscrunites);
							flagIsExcl = isExclForIdUniAndUnitesInscrites(actuInsc.Inscription.IdAct, actuInsc.IdUni, otherIdUnites);
							// Si l'unité est exclusive
							if(flagIsExcl) buildBlocUniteExcl(actuInsc, otherIdUnites);
							// Sinon, il est seul
							else {
								UIBlocUnitaire blocIndividuel = new UIBlocUnitaire(context, this);
								blocIndividuel.setInscription(actuInsc);
								// "indiv"+k is the unit's position in the sorted list. It is unique
								// within one registration but repeats across registrations; its
								// prefix keeps it apart from the real group ids.
								blocIndividuel.setIdUeg("indiv"+k);
								
								// Cochage checkbox prev/real en fonction des paramètres
								blocIndividuel.setRealPrevChecked();
								
								Vector<UIBlocUnitaire> blocUnitaires = new Vector<UIBlocUnitaire>();
								blocUnitaires.add(blocIndividuel);
								UIBlocUniteExcl blocUiBlocUniteExcl = new UIBlocUniteExcl(this, "indiv"+k, actuInsc.Inscription.IdLie, blocUnitaires, false);
								blocsUnitesExcl.add(blocUiBlocUniteExcl);	
							}
						}
					}
				}
			}

			// Views are appended in call order: summary, unit groups, time slots, then transports.
			addBlocsUniteExcl();
			addBlocsHoraires();

			// Ajout du bloc des transports
			if(!personnes.get(0).Transports.isEmpty()) {
				// Si les transport peuvent être pointés
				if(Session.Config.PointerTransports) {
					// Créer le Bloc transports
					blocTransport = new UIBlocPointageTransport(this);
					blocTransport.setTransports(personnes.get(0).Transports, personnes.get(0).IdTja, personnes.get(0).idPer);
					llMain.addView(blocTransport);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.setMargins(10, 10, 10, 10);
					
					TextView tvDisable = new TextView(FichePointage.this);
					tvDisable.setLayoutParams(params);
					tvDisable.setText("Le pointage des transports est désactivé, vous pouvez le réactiver dans les paramètres.");
					llMain.addView(tvDisable);
				}
			}
		} 
		
		
		
		/****************************************************************************************/
		/**************************** Plus d'une personne sélectionnée **************************/
		/****************************************************************************************/

		
		else {
			
			Vector<TTabletInscrunite> inscrunites;
			Vector<TTabletTransport> transports = new Vector<TTabletTransport>();
			Vector<TTabletInscrit> inscrits;
			UIPersonne p;
			TTabletInscrunite actuInsc;
			
			// Parcourir la liste des personnes sélectionnées
			for(int j = 0; j < personnes.size(); j++){
				p = personnes.get(j);
				
				inscrits = p.Inscriptions;
				
				// Parcourir les inscrits à une activité
				for(int i = 0; i < inscrits.size(); i++){
					inscrunites = inscrits.get(i).Inscrunites;
					
					SortUnites(inscrunites);
					
					// Parcourir les inscunites d'une personne à une activité
					for(int k = 0; k < inscrunites.size(); k++){
						
						boolean flagIsExcl;
						actuInsc = inscrunites.get(k);
						
						// Si cette inscription n'existe dans aucun bloc ET que cette inscription doit être affichée
						if(!pointageDejaPropose(actuInsc) && actuInsc.ToBeDisplayed) {
							
							// Si c'est une horaire
							if(actuInsc.IdUni == -1){
								
								UIBlocHoraire b = new UIBlocHoraire(FichePointage.this);
								b.setInscription(actuInsc);
								blocsHoraires.add(b);
								
								// Définir les listeners temporels
								b.SetTimeClickListener(mClickListener);
								b.SetTimeLongClickListener(mLongClickListener);

							} else { // Sinon, c'est une unité
															
								ArrayList<Integer> otherIdUnites = getOtherIdUnites(actuInsc.IdUni, inscrits.get(i).Inscrunites);
								flagIsExcl = isExclForIdUniAndUnitesInscrites(actuInsc.Inscription.IdAct, actuInsc.IdUni, otherIdUnites);
								
								// Si l'unité est exclusive
								if(flagIsExcl) buildBlocUniteExcl(actuInsc, otherIdUnites);
								// Sinon, elle est seule
								else {
									UIBlocUnitaire b = new UIBlocUnitaire(context, this);
									b.setInscription(actuInsc);
									b.setIdUeg("indiv"+k);
									
									// Cochage checkbox prev/real en fonction des paramètres
									b.setRealPrevChecked();
									
									Vector<UIBlocUnitaire> blocs = new Vector<UIBlocUnitaire>();
									blocs.add(b);
									UIBlocUniteExcl blocUiBlocUniteExcl = new UIBlocUniteExcl(this, "indiv"+k, actuInsc.Inscription.IdLie, blocs, false);
									if(!blocsUnitesExcl.contains(blocUiBlocUniteExcl)) blocsUnitesExcl.add(blocUiBlocUniteExcl);	
								}
							}
						}
					}
				}
				
				// Transports of all selected people are pooled into one bloc. It is built with the
				// first person's IdTja and -1 instead of a person id.
				transports.addAll(p.Transports);
			}
			
			addBlocsUniteExcl();
			addBlocsHoraires();
			
			// Construire le bloc transports
			if(!transports.isEmpty()) {
				// Si les transport peuvent être pointés
				if(Session.Config.PointerTransports) {
					blocTransport = new UIBlocPointageTransport(FichePointage.this);
					blocTransport.setTransports(transports, personnes.get(0).IdTja, -1);
					llMain.addView(blocTransport);
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.setMargins(10, 10, 10, 10);
					
					TextView tvDisable = new TextView(FichePointage.this);
					tvDisable.setLayoutParams(params);
					tvDisable.setText("Le pointage des transports est désactivé, vous pouvez le réactiver dans les paramètres.");
					llMain.addView(tvDisable);
				}
			}
		}
	}
	
	
	/**
	 * Retourne les IDs unités de l'inscription hors de l'élément cliqué.
	 * @param idUni - ID unité cliqué qu'on ne veut pas récupérer.
	 * @param unites - ensemble des unités de l'inscription.
	 * @return ArrayList<Integer> - tableau d'idsUnites des unités de l'inscription.
	 */
	private ArrayList<Integer> getOtherIdUnites(int idUni, Vector<TTabletInscrunite> unites){
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (int i = 0; i < unites.size(); i++) {
			// Every entry with the same IdUni is excluded, not just one. Example: [10, 11, 10, 12]
			// with idUni 10 gives [11, 12].
			if(unites.get(i).IdUni != idUni)
				array.add(unites.get(i).IdUni);
		}
		return array;
	}
	
	
	/**
	 * Trie les inscriptions par activités, puis par colleges, puis par lieux.
	 * @param inscrits - tableau des inscriptions.
	 */
	private void SortInscrits(List<TTabletInscrit> inscrits) {
		Collections.sort(inscrits, new Comparator<TTabletInscrit>() {
		    @Override
		    public int compare(TTabletInscrit inscrit1, TTabletInscrit inscrit2) {
		    	int res = 0;
		    	String activite1 = Session.Liste.GetLibelleFromId("ACT", inscrit1.IdAct).LibRec;
				String lieu1 = Session.Liste.GetLibelleFromId("LIE", inscrit1.IdLie).LibRec;
				// A registration without a college (IdClg -1) compares as "". It sorts before any
				// college of the same activity.
				String college1 = (inscrit1.IdClg != -1) ? Session.Liste.GetLibelleFromId("CLG", inscrit1.IdClg).LibRec : "";
				String activite2 = Session.Liste.GetLibelleFromId("ACT", inscrit2.IdAct).LibRec;
				String lieu2 = Session.Liste.GetLibelleFromId("LIE", inscrit2.IdLie).LibRec;
				String college2 = (inscrit2.IdClg != -1) ? Session.Liste.GetLibelleFromId("CLG", inscrit2.IdClg).LibRec : "";
		        
		        // The order is activity label, then college, then place, using String.compareTo,
		        // which is case-sensitive.
		        res = activite1.compareTo(activite2);
		        if (res == 0) {
			        res = college1.compareTo(college2);
			        if (res == 0)
				        res = lieu1.compareTo(lieu2);
		        }
		        return res;
		    }
		});
	}
	
	
	/**
	 * Trie les unités par libellés.
	 * @param unites - tableau des unités.
	 */
	private void SortUnites(List<TTabletInscrunite> unites) {
		Collections.sort(unites, new Comparator<TTabletInscrunite>() {
		    @Override
		    public int compare(TTabletInscrunite unite1, TTabletInscrunite unite2) {
		    	String libelleUnite1 = Session.Liste.GetLibelleFromId("UNI", unite1.IdUni).LibRec;
		        String libelleUnite2 = Session.Liste.GetLibelleFromId("UNI", unite2.IdUni).LibRec;
		        return libelleUnite1.compareTo(libelleUnite2);
		    }
		});
	}
	
	
	/**
	 * Test si le pointage à s'afficher est propose ou non dans un bloc.
	 * @param actuInsc
	 * @return Boolean stipulant si oui ou non le pointage est deja ajoute garce aux listes de blocks
	 */
	private boolean pointageDejaPropose(TTabletInscrunite actuInsc) {
		
		// Parcours les blocks des HORAIRES 
		if(actuInsc.IdUni == -1){
			for(int i=0;i<blocsHoraires.size();i++) {
				// Time slots (IdUni -1) match on activity only.
				if(blocsHoraires.get(i).getInscription().Inscription.IdAct == actuInsc.Inscription.IdAct) return true;
			}
		}
		// Parcours les blocks des UNITES
		else {
			for(int i = 0; i < blocsUnitesExcl.size(); i++){
				// Units match on activity, unit and place together. While the sheet fills, the unit
				// blocks sit in their groups; blocsUnitaires gathers them only afterwards.
				for(UIBlocUnitaire b : blocsUnitesExcl.get(i).getBlocsUnitaires())
					if(b.getInscription().Inscription.IdAct == actuInsc.Inscription.IdAct && b.getInscription().IdUni == actuInsc.IdUni && b.getInscription().Inscription.IdLie == actuInsc.Inscription.IdLie) return true;
			}
		}
		return false;
	}
	
	
	/** 
	 * Annuler les pointages et fermeture de la fenetre des pointages.
	 */
	public void onClickbtnAnnuler(View v) throws Exception {
		checkHasPointages();
		MiscHelper.VibrateShort(FichePointage.this);
		FichePointage.this.finish();
	}
	
	
	private TTabletInscrunite GetInscription(UIPersonne p, TTabletInscrunite inscription){
		for (int i = 0; i < p.Inscriptions.size(); i++) {
			TTabletInscrit ins = p.Inscriptions.get(i);
			for (int j = 0; j < ins.Inscrunites.size(); j++) {
				TTabletInscrunite inscrunite = ins.Inscrunites.get(j);
				// Returns the person's own inscrunite for the same activity, unit and
				// place, or null if the person is not registered to it.
				if (ins.IdAct == inscription.Inscription.IdAct &&
						inscrunite.IdUni == inscription.IdUni &&
						inscrunite.Inscription.IdLie == inscription.Inscription.IdLie)
					return inscrunite;
			}
		}
		return null;
	}
	
	private TTabletTransport GetTransport(UIPersonne p, TrajetSequence trajet) {
		for (int i = 0; i < p.Transports.size(); i++) {
			TTabletTransport transport = p.Transports.get(i);
			// Transports are matched on the trip sequence id. null means this person has no such
			// trip.
			if (transport.IdTjs == trajet.IdTjs)
				return transport;
		}
		return null;
	}
	
	/** Permet d'enregistrer les pointages pour toutes les personnes sélectionnée */
	@SuppressWarnings("unchecked")
	public void onClickbtnOK(View v) throws Exception {
		
		// Vibreur
		MiscHelper.VibrateShort(this);
		// The result is set before any check, so the caller gets RESULT_OK even if the dialog is
		// refused or nothing is sent.
		FichePointage.this.setResult(Activity.RESULT_OK, null);

		// The confirmation is needed only after checkMultipleExclReal has found several real boxes
		// ticked in one exclusive group.
		if(flagMultipleExclusiveReal) showDialog();
		else proceedOnClickBtnOK();
	}
	

	/**
	 * Enregistre les pointages après une tentative.
	 */
	@SuppressWarnings("unchecked")
	public void proceedOnClickBtnOK() {
		
		// Déclarations des variables
		final Vector<TabletPointage> pointages = new Vector<TabletPointage>();
	
		// Multi-Sélection
		if(personnes.size() > 1){
			
			/************* Unités *************/
			
			HashMap<Integer, ArrayList<Pair<Integer,Integer>>> activitesPtgs = new HashMap<Integer, ArrayList<Pair<Integer,Integer>>>();
			TTabletInscrunite inscription;
			
			// Parcourir les inscrunites à pointer
			for(int i = 0; i < blocsUnitaires.size(); i++){
				
				// Parcourir les personnes
				for(int j = 0; j < personnes.size(); j++){
					
					// People not registered to this bloc's activity/unit/place are skipped.
					inscription = GetInscription(personnes.get(j), blocsUnitaires.get(i).getInscription());
					if(inscription != null) {
						
						// Pas déjà d'idIns dans la map ? ajout dans la HashMap
						if(!activitesPtgs.containsKey(inscription.Inscription.IdIns)){
							activitesPtgs.put(inscription.Inscription.IdIns, new ArrayList<Pair<Integer,Integer>>());
						}
						// Si tous les paramètres sont respectés, ajouter le(s) pointage au tablette
						Vector<TabletPointage> pointagesBlocs = blocsUnitaires.get(i).GetPointages(inscription, false);
						for(int k = 0; k < pointagesBlocs.size(); k++){
							// Générer la clé à partir du couple idAct-idUni
							Pair<Integer,Integer> pairKey = new Pair<Integer,Integer>(pointagesBlocs.get(k).IdAct, pointagesBlocs.get(k).IdUni);
							// Clé existe déjà pour l'idIns ? Alors exclure cette entrée
							if(activitesPtgs.get(inscription.Inscription.IdIns).contains(pairKey)) continue;
							// Entrée unique, ajout du pointage au tablette
							else {
								activitesPtgs.get(inscription.Inscription.IdIns).add(pairKey);
								pointages.add(pointagesBlocs.get(k));
							}
						}
					}
				}
			}
			
			
			/************* Horaires *************/
			
			// Parcourir les inscrunites à pointer
			for(int i = 0; i < blocsHoraires.size(); i++){
				
				TTabletInscrunite inscr;
				
				// Parcourir les personnes
				for(int j = 0; j < personnes.size(); j++){					
					
					inscr = GetInscription(personnes.get(j), blocsHoraires.get(i).getInscription());
					if(inscr != null) {
						pointages.addAll(blocsHoraires.get(i).GetPointages(inscr, false));
					}
				}
			}
			
			
			/************* Transports *************/
			
			// Si le bloc des transports n'est pas null et que sa checkbox est cliquée
			if(blocTransport != null && blocTransport.IsChecked()){
				
				// Parcourir les personnes
				for(int i = 0; i < personnes.size(); i++){	
					
					// Récupérer le bon objet transport pour la tablette par rapport à la séquence du trajet
					TTabletTransport transport = GetTransport(personnes.get(i),  blocTransport.getTrajetSequence());
					if(transport != null){
						// Ajouter le pointage au tablette
						pointages.add(blocTransport.GeneratePointageTransport(transport));
					}
				}
			}
			  
				
			/********************************* Vérification saisie *********************************/
			
			
			// Si aucun pointage saisi, afficher un toast à l'utilisateur comme quoi il n'y a rien à envoyer
			if(pointages.size() ==  0){
				showToast("Aucun pointage à envoyer.", Toast.LENGTH_LONG);
				return;
			}
			
			// Si on a des erreurs de saisies pour des pointages horaires, on avertit
			if(!checkPointagesHoraires(pointages)) {
				showToast("Veuillez vérifier votre saisie.", Toast.LENGTH_LONG);
				return;
			}
			
		
					/************ SAUVEGARDE + ENVOI DES POINTAGES ************/
		
	
			// Lance un thread pour envoyer les pointages
			MiscHelper.DisableScreenOrientation(FichePointage.this);
			mydialog = ProgressDialog.show(FichePointage.this, "", "Sauvegarde des pointages...", true);
			
			new Thread() {
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						
						// Cache le Loading et active la rotation de l'appareil
						mydialog.dismiss();
						MiscHelper.EnableScreenOrientation(FichePointage.this);
						
						// Algorithme pour gérer quel toast afficher
						String message = "";
						Toast warning = Toast.makeText(FichePointage.this, "", Toast.LENGTH_SHORT);
						// codeRetour is written by the background thread and read here after the
						// message arrives. Codes 0 to 4 each have a message.
						switch (codeRetour) {
							case 0:
								message = "Pointages envoyés";
								break;
							case 1:
								message = "Envoi impossible\nPointages enregistrés";
								break;
							case 2:
								message = "Pointages enregistrés";
								break;
							case 3:
								message = "Aucun pointage à envoyer";
								break;
							case 4:
								warning.setDuration(Toast.LENGTH_LONG);
								message = "Pointages enregistrés\nCertains pointages transports ont été ignorés, impossible d'avoir une descente sans montée";
								break;
						}
						warning.setText(message);
						warning.setGravity(Gravity.CENTER, 0, 0);
						warning.show();
						
						FichePointage.this.finish();
					}
				};
				
				public void run() {
					codeRetour = ConnectionManager.ProcessSetPointages(FichePointage.this, pointages);
					handler.sendEmptyMessage(0);
				}
				
			}.start();
		} 
		
		
		// Mono-Sélection
		else {
			
			/************* Unités *************/

			ArrayList<Pair<Integer,Integer>> activitesPtgs = new ArrayList<Pair<Integer,Integer>>();
			
			// Parcourir les inscrunites à pointer
			for(int i = 0; i < blocsUnitaires.size(); i++){
				
				// Ajoute le pointage au tablette
				Vector<TabletPointage> pointagesBlocs = blocsUnitaires.get(i).GetPointages(blocsUnitaires.get(i).getInscription(), false);
				for(int k = 0; k < pointagesBlocs.size(); k++){
					// Générer la clé à partir du couple idAct-idUni
					Pair<Integer,Integer> pairKey = new Pair<Integer,Integer>(pointagesBlocs.get(k).IdAct, pointagesBlocs.get(k).IdUni);
					// Clé existe déjà ? Alors exclure cette entrée
					if(activitesPtgs.contains(pairKey)) continue;
					// Entrée unique, ajout du pointage au tablette
					else {
						activitesPtgs.add(pairKey);
						pointages.add(pointagesBlocs.get(k));
					}
				}
			}
			
			
			/************* Horaires *************/

			for(int i = 0; i < blocsHoraires.size(); i++){
				
				// Ajoute le pointage au tablette
				pointages.addAll(blocsHoraires.get(i).GetPointages(blocsHoraires.get(i).getInscription(), false));
			}
			
			// Si le bloc des transports n'est pas null et que sa checkbox est cliquée
			if(blocTransport != null && blocTransport.IsChecked())
				// Ajouter le pointage au tablette
				pointages.add(blocTransport.GeneratePointageTransport(GetTransport(personnes.get(0),  blocTransport.getTrajetSequence())));
			
			
			/********************************* Vérification saisie *********************************/
			
			// Si aucun pointage saisi, afficher un toast à l'utilisateur comme quoi il n'y a rien à envoyer
			if(pointages.size() ==  0){
				showToast("Aucun pointage à envoyer.", Toast.LENGTH_LONG);
				return;
			}
			
			// Si on a des erreurs de saisies pour des pointages horaires, on avertit
			if(!checkPointagesHoraires(pointages)) {
				showToast("Veuillez vérifier votre saisie.", Toast.LENGTH_LONG);
				return;
			}
			
			// Si on a des erreurs de saisies pour des pointages transports, on avertit
			int checkPtgsTransports = checkPointagesTransports(pointages);
			if(checkPtgsTransports == 1){
				showToast("La personne est déjà montée sans descendre.", Toast.LENGTH_LONG);
				return;
			} else if(checkPtgsTransports == 2){
				showToast("La personne ne peut pas descendre.\nSoit elle n'est pas montée ou déjà descendue, " +
					"soit l'arrêt se situe avant la montée.", Toast.LENGTH_LONG);
				return;
			}
			
			
			/************ SAUVEGARDE + ENVOI DES POINTAGES ************/
			
			
			// Lance un thread pour envoyer les pointages
			MiscHelper.DisableScreenOrientation(FichePointage.this);
			mydialog = ProgressDialog.show(FichePointage.this, "", "Sauvegarde des pointages...", true);
			
			new Thread() {
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						
						// Cache le Loading et active la rotation de l'appareil
						mydialog.dismiss();
						MiscHelper.EnableScreenOrientation(FichePointage.this);
						
						// Algorithme pour gérer quel toast afficher
						String message = "";
						Toast warning = Toast.makeText(FichePointage.this, "", Toast.LENGTH_SHORT);
						switch (codeRetour) {
							case 0:
								message = "Pointages envoyés";
								break;
							case 1:
								message = "Envoi impossible\nPointages enregistrés";
								break;
							case 2:
								message = "Pointages enregistrés";
								break;
							case 3:
								message = "Aucun pointage à envoyer";
								break;
							case 4:
								warning.setDuration(Toast.LENGTH_LONG);
								message = "Pointages enregistrés\nLe pointage transport a été ignoré, impossible d'avoir une descente sans montée";
								break;
						}
						warning.setText(message);
						warning.setGravity(Gravity.CENTER, 0, 0);
						warning.show();
						
						FichePointage.this.finish();
					}
				};
				
				public void run() {
					codeRetour = ConnectionManager.ProcessSetPointages(FichePointage.this, pointages);
					handler.sendEmptyMessage(0);
				}
				
			}.start();
		}
		

		// Si l'option est paramétrée
		if (!Session.Config.CurrentFiltres.ContainsToutesActUni()) {
			
			// Liste pointages à ajouter à la personne dans la liste
			Vector<TabletPointage> pl = new Vector<TabletPointage>();
			boolean hasPointagesUnitaires = false;
			
			for (int k = 0; k  < pointages.size(); k++) {
				// Pointages with IdUni -1 are copied to every selected person. Any other pointage
				// only sets HasPointagesUnitaires.
				if (pointages.get(k).IdUni == -1) {
					pl.add(pointages.get(k));						
				} else {
					hasPointagesUnitaires = true;
				}
			}
			
			for (int i = 0; i < personnes.size(); i++) {
				personnes.get(i).AddPointages(pl);
				personnes.get(i).HasPointagesUnitaires = hasPointagesUnitaires;
			}
		}
	}	
	
	
	/** Bascule toute les prévisions en réalisation */
	@SuppressWarnings("unchecked")
	public void onClickBasculPrev(View v) throws Exception {
		
		// Vibreur
		MiscHelper.VibrateShort(this);

		if(personnes.size() > 1){
			
			// Boite de dialogue
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			        switch (id) {
			        case DialogInterface.BUTTON_POSITIVE:
			        
						// Switching prev to real sends unit and time-slot pointages only. It
						// applies no duplicate filter and no input checks, and sends even when
						// empty.
						final Vector<TabletPointage> pointages = new Vector<TabletPointage>();
						
						// Parcourir les blocs unités de la multisélection
						for(int i = 0; i < blocsUnitaires.size(); i++){
							
							TTabletInscrunite inscription;
							
							// Parcourir les personnes
							for(int j = 0; j < personnes.size(); j++){
								
								inscription = GetInscription(personnes.get(j), blocsUnitaires.get(i).getInscription());
								if(inscription != null) {
									
									// Génere les pointages dans un vector
									pointages.addAll(blocsUnitaires.get(i).GetPointages(inscription, true));
								}
							}
						}
						
						// Parcourir les blocs horaires de la multisélection
						for(int i = 0; i < blocsHoraires.size(); i++){
							
							TTabletInscrunite inscription;
							
							// Parcourir les personnes
							for(int j = 0; j < personnes.size(); j++){
								
								inscription = GetInscription(personnes.get(j), blocsHoraires.get(i).getInscription());
								if(inscription != null) {
									
									// Génere le pointage dans un vector
									pointages.addAll(blocsHoraires.get(i).GetPointages(inscription, true));
								}
							}
						}
						  
			
									/************ SAUVEGARDE + ENVOI DES POINTAGES ************/
			
				
						// Lance un thread pour envoyer les pointages
						MiscHelper.DisableScreenOrientation(FichePointage.this);
						mydialog = ProgressDialog.show(FichePointage.this, "", "Sauvegarde des pointages...", true);
						
						new Thread() {
							private Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									
									// Cache le Loading et active la rotation de l'appareil
									mydialog.dismiss();
									MiscHelper.EnableScreenOrientation(FichePointage.this);
									
									// Algorithme pour gérer quel toast afficher
									String message = "";
									Toast warning;
									
									switch (codeRetour) {
										case 0:
											message = "Pointages envoyés";
											break;
										case 1:
											message = "Envoi impossible\nPointages enregistrés";
											break;
										case 2:
											message = "Pointages enregistrés";
											break;
										case 3:
											message = "Aucun pointage à envoyer";
											// Once false, ptgOK stays false for this activity. In
											// that case neither the result nor the people's
											// pointages are updated.
											ptgOK = false; // Marqueur pour ne pas enregistrer les actu dans le tablette si non envoyés
											break;
									}
									
									warning = Toast.makeText(FichePointage.this, message, Toast.LENGTH_SHORT);
									warning.setGravity(Gravity.CENTER, 0, 0);
									warning.show();	
									
									
									// Si les pointages ont été traités
									if(ptgOK){
										// Liste pointages à ajouter à la personne dans la liste
										Vector<TabletPointage> pl = new Vector<TabletPointage>();
										boolean hasPointagesUnitaires = false;
										
										for (int k = 0; k  < pointages.size(); k++) {
											if (pointages.get(k).IdUni == -1) {
												pl.add(pointages.get(k));						
											} else {
												hasPointagesUnitaires = true;
											}
										}
										
										// Here RESULT_OK is set only when the pointages were
										// processed, unlike onClickbtnOK.
										setResult(Activity.RESULT_OK);
										if (!Session.Config.CurrentFiltres.ContainsToutesActUni()) {
											for (int i = 0; i < personnes.size(); i++) {
												personnes.get(i).AddPointages(pl);
												personnes.get(i).HasPointagesUnitaires = hasPointagesUnitaires;
											}
										}
									}
									
									FichePointage.this.finish();
								}
							};
							
							public void run() {
								codeRetour = ConnectionManager.ProcessSetPointages(FichePointage.this, pointages);
								handler.sendEmptyMessage(0);
							}
							
						}.start();
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};
			
			// Ouverture de la boite de dialogue
			new AlertDialog.Builder(this)
		    .setMessage("Etes-vous sûr(e) de vouloir basculer les prévisions (hors transports) en réalisations de l'ensemble des personnes sélectionnées ?")
		    .setPositiveButton("Oui", dialogClickListener)
		    .setNegativeButton("Annuler", dialogClickListener).show();
		}
		// Sinon, on simplifie tout
		else {
		
			// Boite de dialogue
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			        switch (id) {
			        case DialogInterface.BUTTON_POSITIVE:
			        
						final Vector<TabletPointage> pointages = new Vector<TabletPointage>();
						
						// Parcourir les blocs unités
						for(int i = 0; i < blocsUnitaires.size(); i++){
							
							// Génere les pointages dans un vector
							pointages.addAll(blocsUnitaires.get(i).GetPointages(blocsUnitaires.get(i).getInscription(), true));
						}
						
						// Parcourir les blocs horaires
						for(int i = 0; i < blocsHoraires.size(); i++){
							
							// Génere le pointage dans un vector
							pointages.addAll(blocsHoraires.get(i).GetPointages(blocsHoraires.get(i).getInscription(), true));
						}
						  
			
									/************ SAUVEGARDE + ENVOI DES POINTAGES ************/
				
						// Lance un thread pour envoyer les pointages
						MiscHelper.DisableScreenOrientation(FichePointage.this);
						mydialog = ProgressDialog.show(FichePointage.this, "", "Sauvegarde des pointages...", true);
						
						new Thread() {
							private Handler handler = new Handler() {
								public void handleMessage(Message msg) {

									// Cache le Loading et active la rotation de l'appareil
									mydialog.dismiss();
									MiscHelper.EnableScreenOrientation(FichePointage.this);
									
									// Algorithme pour gérer quel toast afficher
									String message = "";
									Toast warning;
									
									switch (codeRetour) {
										case 0:
											message = "Pointages envoyés";
											break;
										case 1:
											message = "Envoi impossible\nPointages enregistrés";
											break;
										case 2:
											message = "Pointages enregistrés";
											break;
										case 3:
											message = "Aucun pointage à envoyer";
											ptgOK = false; // Marqueur pour ne pas enregistrer les actu dans le tablette si non envoyés
											break;
									}
									
									warning = Toast.makeText(FichePointage.this, message, Toast.LENGTH_SHORT);
									warning.setGravity(Gravity.CENTER, 0, 0);
									warning.show();
									
									
									// Si les pointages ont été traités
									if(ptgOK){
										// Liste pointages à ajouter à la personne dans la liste
										Vector<TabletPointage> pl = new Vector<TabletPointage>();
										boolean hasPointagesUnitaires = false;
										
										for (int k = 0; k  < pointages.size(); k++) {
											if (pointages.get(k).IdUni == -1) {
												pl.add(pointages.get(k));
											} else {
												hasPointagesUnitaires = true;
											}
										}
										
										setResult(Activity.RESULT_OK);
										if (!Session.Config.CurrentFiltres.ContainsToutesActUni()) {
											for (int i = 0; i < personnes.size(); i++) {
												personnes.get(i).AddPointages(pl);
												personnes.get(i).HasPointagesUnitaires = hasPointagesUnitaires;
											}
										}
									}
									
									FichePointage.this.finish();
								}
							};
							
							public void run() {
								codeRetour = ConnectionManager.ProcessSetPointages(FichePointage.this, pointages);
								handler.sendEmptyMessage(0);
							}
							
						}.start();
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};
			
			// Ouverture de la boite de dialogue
			new AlertDialog.Builder(this)
		    .setMessage("Etes-vous sûr(e) de vouloir basculer les prévisions en réalisations ?")
		    .setPositiveButton("Oui", dialogClickListener)
		    .setNegativeButton("Annuler", dialogClickListener).show();
		}
	}	
	
	
	/**
	 * Vérifie la saisie de l'utilisateur pour les pointages d'horaires.
	 * @param pointages - vector comprenant les pointages créés par la tablette.
	 * @return boolean stipulant si oui ou non la saisie de l'utilisateur est correcte.
	 */
	private boolean checkPointagesHoraires(Vector<TabletPointage> pointages) {
			    	
		for (int m = 0; m < pointages.size(); m++) {
			TabletPointage tptga = pointages.get(m);
			// Only time-slot pointages are checked: no unit, no trip, and no HeuPsoTap value. They
			// must have a start time.
			if (tptga.IdUni == -1 && tptga.IdTjs == -1 && (tptga.HeuPsoTap == null || tptga.HeuPsoTap.equals(""))) {
				if(tptga.HeuDebTap == null || tptga.HeuDebTap.equals("")) return false;
				else {
					if(tptga.HeuDebTap != null && !tptga.HeuDebTap.equals("") && tptga.HeuFinTap != null && !tptga.HeuFinTap.equals("")){
						// Times are compared as integers, so both must parse with
						// Integer.parseInt. For example 900 and 1730 pass, while 1730 and 900, or
						// equal values, are rejected.
						if(Integer.parseInt(tptga.HeuDebTap) >= Integer.parseInt(tptga.HeuFinTap)) return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Vérifie la saisie de l'utilisateur pour les pointages de transports.
	 * @param pointages - vector comprenant les pointages créés par la tablette.
	 * @return 0 si la saisie est correcte, 1 si la montée est impossible, 2 si la descente est impossible.
	 */
	private int checkPointagesTransports(Vector<TabletPointage> pointages) {
			    	
		for (int m = 0; m < pointages.size(); m++) {
			TabletPointage tptga = pointages.get(m);
			if(tptga.IdTjs != -1){
				// Only transport pointages (IdTjs set) are checked. Boarding is tested before
				// alighting, so a pointage with both ids set is checked only for boarding. The
				// first failure decides the code.
				if(tptga.IdPasMontee != -1) {
					// Tester si la personne a déjà pointé une montée sur ce trajet
					if(TransportData.PeutMonter(tptga) == false) return 1;
				} else if(tptga.IdPasDescente != -1) {
					// Tester si la personne peut descendre
					if(TransportData.PeutDescendre(tptga) == false) return 2;
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * Renvoit le block unité exclusif grâce à l'idUeg et idLie passés dans les paramètres.
	 * Ce block doit être unique on le retourne.
	 * @param String idUeg - id groupe exclusif
	 * @param int idLie - id lieu
	 * @return Retourne un block unité exclusif
	 */
	public UIBlocUniteExcl getBlocsExclByIdUegIdLie(String idUeg, int idLie) {
		for (int i = 0; i < blocsUnitesExcl.size(); i++){
			// Returns the first bloc matching both group and place, or null, in which case the
			// caller creates the bloc.
			if(blocsUnitesExcl.get(i).getIdUeg().equals(idUeg) && blocsUnitesExcl.get(i).getIdLie() == idLie) return blocsUnitesExcl.get(i);
		}
		return null;
	}
	// Avec un paramètre
	public UIBlocUniteExcl getBlocsExclByIdUeg(String idUeg) {
		for (int i = 0; i < blocsUnitesExcl.size(); i++){
			// Place is ignored and the first match wins.
			if(blocsUnitesExcl.get(i).getIdUeg().equals(idUeg)) return blocsUnitesExcl.get(i);
		}
		return null;
	}
	
	
	/**
	 * Décocher tous les CheckBoxes prev d'un même UIBlocUniteExcl.
	 * @param UIBlocUnitaire unitaire - Bloc unité sur lequel on récupère toutes les autres unités
	 * avec le même groupe exclusif. Vérification d'existence dans la liste de blocsUeg puis 
	 * décochage de toutes ses checkboxes prev.
	 */
	public void uncheckExclusivePrevs(UIBlocUnitaire unitaire) {

		for (int i = 0; i < blocsUnitesExcl.size(); i++){
			Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
			
			// Every group containing the clicked block is handled. All other blocks in those
			// groups lose their prev check, and the clicked block keeps its own.
			if(blocsUnitairesExclTemp.contains(unitaire)) {
				for(int j = 0; j < blocsUnitairesExclTemp.size(); j++){
					if(!blocsUnitairesExclTemp.get(j).equals(unitaire))
						blocsUnitairesExclTemp.get(j).getChkPrev().setChecked(false);
				}
			} 
		}
	}
	
	
	/** 
	 * @param idAct
	 * @param idUni
	 * @param idUeg
	 * @param isChecked
	 * @param type 1 : real / 2 : prev
	 * Vérifier si des unités identiques réalisées ou prévues sont choisies. Si elles le sont, alors on
	 * doit faire en sorte que ça s'applique aux autres blocs unités (sur tous les blocs d'unités exclusives).
	 */
	public void checkUniteExclDoubloons(int idAct, int idUni, String idUeg, boolean isChecked, int type) {
		boolean plusieursGroupes = false;
		Vector<String> lv = new Vector<String>();
		List<String> listTempIdUeg;
		// The lookup does not depend on i, so every pass yields the same ids. containsAll lets
		// only the first pass add them, so lv ends up as getIdsUegForIdUni(idAct, idUni). With no
		// person selected it stays empty and nothing is propagated.
		for(int i = 0; i < personnes.size(); i++){
			
			listTempIdUeg = getIdsUegForIdUni(idAct, idUni);
			if(!lv.containsAll(listTempIdUeg)) lv.addAll(listTempIdUeg);
		}
		// Propagation happens only when the unit belongs to more than one exclusive group.
		// Example: unit 10 of activity 2 in groups 5 and 6; ticking its real box in group 5 also
		// ticks unit 10 in every bloc of group 6.
		if(lv.size() > 1) plusieursGroupes = true;
		
		// Si les unités doivent être cochées sur tous les blocs unitaires, faire ça.
		if(plusieursGroupes){
			
			for(int i = 0; i < blocsUnitesExcl.size(); i++){
				Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
				
				// Si les unités appartiennent à différentes UEG
				if(!idUeg.equals(blocsUnitesExcl.get(i).getIdUeg())) {
					
					for(int j = 0; j < blocsUnitairesExclTemp.size(); j++){
						
						// Cocher ou décocher si ce bloc unité est l'unité cliquée
						if(blocsUnitairesExclTemp.get(j).getInscription().IdUni == idUni) {
							
							if(type == 1) blocsUnitairesExclTemp.get(j).getChkReal().setChecked(isChecked);
							else if(type == 2) {
								// A prev box is mirrored only while it is enabled, so blocks
								// greyed out by an existing pointage keep their state. Real boxes
								// are mirrored regardless.
								if(blocsUnitairesExclTemp.get(j).getChkPrev().isEnabled()) blocsUnitairesExclTemp.get(j).getChkPrev().setChecked(isChecked);
							}
						}
					}
				}
			}
		}
	}
	
	
	/** 
	 * @param idUegSelected - ID de l'unité exclusive de l'unité cliquée
	 * Boite de dialogue pour l'avertir que c'est une unité exclusive et qu'il ne peut en cocher qu'une seule.
	 */
	public void checkMultipleExclReal(String idUegSelected) {
		
		// Si l'option est paramétrée, ce n'est que la premiere fois qu'on clique. S'il
		// y a bien des unités exclusives
		if(Session.Config.RealUniIndivCochee && flagFirstRealChecked) {
			// The first-time warning is shown only if the sheet holds at least one exclusive
			// group. flagFirstRealChecked is cleared only when the toast is actually shown.
			if(checkBlocsExclIds()) {
				Toast toast = Toast.makeText(context, "Attention, ces unités sont exclusives.", Toast.LENGTH_SHORT);
				toast.show();
				flagFirstRealChecked = false;
			}
		}
	
		// This is reset on every call, so after the loop it reflects only the group of the last
		// clicked box. onClickbtnOK uses it to decide whether to ask for confirmation.
		flagMultipleExclusiveReal = false;
		// counter is declared outside the loop, so it adds up over every exclusive bloc with the
		// selected idUeg, including blocs of the same group at other places (IdLie). Each matching
		// bloc tests the running total.
		int counter = 0;
		
		for(int i = 0; i < blocsUnitesExcl.size(); i++){
			Vector<UIBlocUnitaire> blocsUnitairesExclTemp = blocsUnitesExcl.get(i).getBlocsUnitaires();
			String idUegTemp = blocsUnitesExcl.get(i).getIdUeg();
			
			// Si l'unité est exclusive
			if(blocsUnitesExcl.get(i).getIsExcl()) {
				
				// Si c'est bien le même groupe d'unités exclusives
				if(idUegTemp.equals(idUegSelected)) {
					for(int j = 0; j < blocsUnitairesExclTemp.size(); j++) {
						
						// Incrémenter s'il est coché
						if(blocsUnitairesExclTemp.get(j).getChkReal().isChecked()) counter++;
						
						// Si une seule personne est sélectionnée.
						if(personnes.size() == 1) {
							
							// Groupe déjà réalisé dans les pointages existants
							if(listIdUegPointagesReal.contains(idUegSelected)) counter++;
							
							// Bloc seul dans son groupe
							if(blocsUnitairesExclTemp.size() == 1) counter++;
						}
					}
					// Si une seule personne est sélectionnée.
					if(personnes.size() == 1) {
						
						// Worked numbers for one person: a two-block group not yet realised warns
						// at 2 checked real boxes. A two-block group already realised adds 1 per
						// block (counter 2), so it warns from the first checked box (3 > 2). A
						// lone block adds 1 for itself, so checking it gives 2 and warns unless
						// the group is already realised.
						if((counter > 1 && !listIdUegPointagesReal.contains(idUegSelected)) || (counter > 2 && listIdUegPointagesReal.contains(idUegSelected))) {
							Toast toast = Toast.makeText(context, "Attention, ces unités sont exclusives.", Toast.LENGTH_SHORT);
							toast.show();
							flagMultipleExclusiveReal = true;
						}
					}
					else {
						if(counter > 1) {
							Toast toast = Toast.makeText(context, "Attention, ces unités sont exclusives.", Toast.LENGTH_SHORT);
							toast.show();
							flagMultipleExclusiveReal = true;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Vérifier s'il y a des blocsExcl dans la fiche.
	 * @return Retourner vrai s'il y a des unités exclusives dans la fiche en cours sinon faux.
	 */
	public boolean checkBlocsExclIds(){
		for(int i = 0; i < blocsUnitesExcl.size(); i++){
			if(blocsUnitesExcl.get(i).getIsExcl()) return true;
		}
		return false;
	}
	
	
	/** 
	 * Ouvre une boite de dialogue pour avertir l'utilisateur qu'il a choisi plusieurs
	 * unités exclusives et lui laisser décider de poursuivre ou non.
	 * Si >oui< est cliqué -> enregistrement des pointages réalisées.
	 * Sinon -> retour à la fiche.
	 */
	public void showDialog() {
		// Not cancellable, so the user must pick Oui or Non. This no-argument overload is distinct
		// from Activity.showDialog(int) used for the time picker.
		new AlertDialog.Builder(this)
		.setTitle("Plusieurs unités exclusives choisies.\nVoulez-vous poursuivre ?")
		.setCancelable(false)
		.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				proceedOnClickBtnOK();
				dialog.dismiss();
			}
		})
		.setNegativeButton("Non", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}
	
	
	/**
	 * Fonction qui affiche une toast lors d'un contact avec l'utilisateur. 
	 * @param message - contenu du toast.
	 * @param duration - durée de l'affichage.
	 */

	private void showToast(String message, int duration) {
		// One Toast is reused so a new message replaces the shown text instead of queueing.
		// Gravity is set only when it is created.
		if(currentToast == null) {
			currentToast = Toast.makeText(this, message, duration);			
			currentToast.setGravity(Gravity.CENTER, 0, 0);
		}
		else {
			currentToast.setText(message);
		}
		
		currentToast.show();		
	}
	
	
    /*************************** 										***************************/
    /*************************** 		METHODES CLASS UNITAIRE ***************************/
    /*************************** 										***************************/
    
    
    /** Contiendra la vue du texte sur laquelle l'utilisateur clique */
    static View clickedTimeField;

    /** Cette methode permet de creer un composant TimePickerDialog */
    @Override
	protected Dialog onCreateDialog( int id ) {
        // There is a single dialog id. The picker opens in 24-hour mode, and the 0:00 start time
        // is replaced in onPrepareDialog each time it opens.
        return new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_DARK, mTimeSetListener, 0, 0, true);
    }
	
    /** Initialise le TimePicker avec l'heure du champ cliqué */
    @Override
	protected void onPrepareDialog( int id, Dialog dlg ) {
        super.onPrepareDialog( id, dlg );
        try{
	        TextView dummy = (TextView)clickedTimeField;
	        Calendar cal = Calendar.getInstance();
	        int currentHour = cal.get( Calendar.HOUR_OF_DAY );
	        int currentMinute = cal.get( Calendar.MINUTE );
	        String strDummy = dummy.getText().toString();
	        // "__:__" is the empty-field placeholder set by a long click, so the current time is
	        // shown instead. Otherwise the text is read as HH:MM, for example "09:05" gives 9 and
	        // 5. Any parse failure falls back to 00:00.
	        if( !strDummy.equals( "__:__" ) ) {
	            currentHour = Integer.parseInt(strDummy.substring(0,2));
	            currentMinute = Integer.parseInt(strDummy.substring(3,5));
	        }
	        ((TimePickerDialog)dlg).updateTime(currentHour,currentMinute);
        }
        catch (Exception ex){
        	((TimePickerDialog)dlg).updateTime(0,0);
        }
        
    }
    
    /** On click sur TimePicker */
	private View.OnClickListener mClickListener= new View.OnClickListener() {
		public void onClick (View v){
			clickedTimeField = v;
			// showDialog(0) is the Activity's managed dialog, created once in onCreateDialog and
			// refreshed by onPrepareDialog.
			showDialog(0);
		}
	};
	
	
	/** Click long sur TimePicker */
	private View.OnLongClickListener mLongClickListener= new View.OnLongClickListener() {

		public boolean onLongClick (View v){
			TextView view = (TextView) v;
			// Returning true consumes the long click, so clearing the field does not also open the
			// picker.
			view.setText( "__:__" );
			return true;
		}
		
	};
	
	
	/** Set l'heure */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
		public void onTimeSet (TimePicker view, int hour, int min){
				try{
					TextView dummy = (TextView)clickedTimeField;
					// Zero-padding keeps the HH:MM layout that onPrepareDialog reads by position.
					// For example 9 h 5 gives "09:05". Any failure leaves the field unchanged.
					dummy.setText(""+ (hour < 10 ? "0" : "") + hour
					+":"
					+ (min < 10 ? "0" : "") + min );
				} catch (Exception e){}
			}
	};
}
