/*
 * Shows the people registered for the day as a checkable list, narrowed by a transport
 * sequence/stop spinner and by the session filters, and opens the family sheet for one person or
 * the pointage sheet for the checked ones. proceed wires the views once the main password is
 * accepted. RemplitListe builds the list on a worker thread, and a Handler created on the UI
 * thread swaps the adapter in and refreshes the counter. listeUIPersonne is the list every action
 * reads, and it is kept across configuration changes through onRetainNonConfigurationInstance.
 */
package com.jalveno.concerto.mobilite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.StringCollatorComparator;
import com.jalveno.concerto.mobilite.usercontrols.UIErreur;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TrajetSequence;
import com.jalveno.concerto.objects.TransportData;
import com.jalveno.concerto.objects.UIPersonne;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class Multiple extends BaseActivity
{
	// Bouton pour afficher la liste des seq./arr.
	Button btnSeqArr;
	
	// Spinner pour choisir la sequence et l'arret
	Spinner spSeqArr;
	/**
	 * Becomes true on the first selection callback, which is swallowed, so only later picks
	 * refilter the list; it is reset to false when a retained list is restored.
	 */
	boolean bspSeqArrActive = false;
	
	// Spinner pour cocher/décocher la liste des élèves
	Spinner spCheckAll;
	/**
	 * Stays false after proceed, so the check-all spinner does nothing until onClickCheckAll turns
	 * it on.
	 */
	boolean bspCheckAllActive = false;

	Button btnNbElements;

	/**
	 * Result of the last RemplitListe run, already filtered and sorted; the same Vector then
	 * becomes listeUIPersonne.
	 */
	Vector<UIPersonne> listeFiltree;

	UIPersonneAdapter adapter;

	// Infos transport
	ComboSeqArrData filterSeqArr;

	// Permet d'afficher ou non les erreurs en cas de certains filtres
	static boolean showMessage = false;
	
	/**
	 * Holder handed to the system across a configuration change, so the new instance shows the
	 * built list without refiltering.
	 */
	private class PersistData
	{
		public Vector<UIPersonne> Liste;
	}
	
	/**
	 * The list on screen, read by selection, check-all, the counter and pointage; setting Selected
	 * on its items changes the checkboxes once notifyDataSetChanged runs.
	 */
	Vector<UIPersonne> listeUIPersonne;	
	
	/**
	 * Kept so repeated empty pointage attempts reuse one toast instead of queuing several.
	 */
	Toast currentToast;
	
	// Composants graphiques
	ListView lvMain;
	LinearLayout conteneurTransport;
	UIErreur uiErreur;
	
	/**
	 * Static, so it also blocks a fill started by another instance of this activity; RemplitListe
	 * returns at once while it is set, and the handler clears it.
	 */
	static boolean isAlreadyRunning = false;
	Vector<UIPersonne> selection;
	
	/**
	 * dialog covers list building, mydialog covers opening the family or pointage sheet.
	 */
	ProgressDialog dialog;
	ProgressDialog mydialog;

	StringCollatorComparator comparator = new StringCollatorComparator(Collator.PRIMARY);

	@Override	
	public void onCreate(Bundle savedInstanceState)
	{  
		setContentView(R.layout.multiple);
		super.onCreate(savedInstanceState);
		
		// Without a logged session the password dialog comes first; onPwdPrincipalOK(false) then
		// calls proceed.
		if (!Session.logged) {
			showAlertDialogMainPwd(this, false);
		} else {
			proceed();
		}
	}
	
	public void proceed() {
		Session.logged = true;
		uiErreur = (UIErreur)findViewById(R.id.uiErreur);
		
		// Liste d'élèves
		lvMain = (ListView)findViewById(R.id.lvMain);
		
		// Filtrer par séquence/arrêt
		spSeqArr = (Spinner)findViewById(R.id.spSeqArr);
		btnSeqArr = (Button)findViewById(R.id.btnSeqArr);
		
		conteneurTransport = (LinearLayout)findViewById(R.id.conteneur_transport);
		
		btnNbElements = (Button)findViewById(R.id.btnNbElements);

		spCheckAll = (Spinner)findViewById(R.id.spCheckAll);
		
		// Titre de la fenêtre
		setActivityTitle();
		
		// Starts from the default filter; its label goes on the button and the spinner is filled
		// around it.
		filterSeqArr = new ComboSeqArrData();
		btnSeqArr.setText(filterSeqArr.GetLibelleFiltre());
		
		uiErreur.setVisibility(showMessage ? View.VISIBLE : View.GONE);

		// Remplit le combo de séquences/arrêts
		filterSeqArr.FillComboSeqArr(this, spSeqArr);

		// La première sélection (à l'initialisation) est ignorée
		spSeqArr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (!bspSeqArrActive) {
					bspSeqArrActive = true;
					return;
				}
				
				// The picked item becomes the filter and is copied into Session.Config, so the
				// current sequence and stop stay in the session.
				filterSeqArr = (ComboSeqArrData)spSeqArr.getItemAtPosition(position); 
				
				RemplitListe(
						Session.Liste.Inscriptions,
						Session.Liste.Transports,
						Session.Liste.Fiches,
						filterSeqArr,
						"*");
				
				btnSeqArr.setText(filterSeqArr.GetLibelleFiltre());
				
				Session.Config.CurrentIdTjs = filterSeqArr.IdTjs;
				Session.Config.CurrentLibNomTjs = filterSeqArr.LibNomTjs;
				Session.Config.CurrentIdTja = filterSeqArr.IdTja;
				Session.Config.CurrentLibNomArr = filterSeqArr.LibNomArr;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// Transport controls are hidden when the session has no transport data.
		if (
				(Session.Liste.Transports == null) || 
				(Session.Liste.Transports.isEmpty())
			)
		{
			conteneurTransport.setVisibility(View.GONE);
		}

		try
		{
			// Non-null only after a configuration change: the retained list is shown as is and the
			// asynchronous fill is skipped.
			Object data = getLastNonConfigurationInstance();
			if (data != null)
			{
				bspSeqArrActive = false;
				bspCheckAllActive = false;

				listeUIPersonne = ((PersistData)data).Liste;

				adapter = new UIPersonneAdapter(this, R.layout.row_multiple, listeUIPersonne);
				lvMain.setAdapter(adapter);
				lvMain.setFastScrollEnabled(true);
				
				uibFiltre.setLibelleFiltre();
				AfficheNbElements();
			}
			else
			{					
				// Fresh start: build the list from the session data.
				RemplitListe(
						Session.Liste.Inscriptions,
						Session.Liste.Transports,
						Session.Liste.Fiches,
						filterSeqArr,
						"*");
			}
		}
		catch (Exception e)
		{
			
		}
		
		FillComboCheckAll();
		
		spCheckAll.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Until onClickCheckAll enables the flag, every selection is ignored, including
				// the one fired when the adapter is set.
				if (!bspCheckAllActive) return;

				onCheckAction(index);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				if (!bspCheckAllActive) return;
				
				// Re-applies the current position when nothing is selected.
				int index = spCheckAll.getSelectedItemPosition();
				onCheckAction(index);
			}
		});
	}
	
	// Permet de supporter le retour à l'activité de fiche famille
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Codes 0 and 2 reload only on RESULT_OK, asking for the main password first if the
		// session was logged out; onPwdPrincipalOK(true) then reloads.
		if ((requestCode == 0) || (requestCode == 2))
		{
			if (resultCode == RESULT_OK)
			{
				if (!Session.logged) {
					showAlertDialogMainPwd(this, true);
				} else {
					reload(false);
				}
			}
		}
		
		// Code 1 comes from onClickPointage: the list reloads whatever the result, and on success
		// the checks on the current list are also cleared.
		if (requestCode == 1)
		{
			reload(false);
			
			if (resultCode == RESULT_OK)
			{
				// Décocher la sélection
				for (int i = 0; i < listeUIPersonne.size(); i++)
					listeUIPersonne.get(i).Selected = false;
				
				adapter.notifyDataSetChanged();
				AfficheNbElements();
			}
		}
	}
	
	@Override
	public void onPwdPrincipalOK(boolean reload) {
		if (!reload) {
			proceed();
		} else {
			reload(false);
		}
	}

	/**
	 * Refreshes the title, filters, transport controls and list from the session; firstTime is
	 * only passed on to the filter initialisation.
	 */
	public void reload(boolean firstTime)
	{
		if (Session.Config != null)
			setActivityTitle();
		
		if (Session.Liste.Inscriptions != null)
		{
			Session.Config.CurrentFiltres.Init(this, firstTime);
		}
		
		if (
				(Session.Liste.Transports != null) &&
				(!Session.Liste.Transports.isEmpty())
			)
		{
			// Remplit le combo avec les séquences
			filterSeqArr.FillComboSeqArr(this, spSeqArr);
			
			conteneurTransport.setVisibility(View.VISIBLE);
		}
		else
			conteneurTransport.setVisibility(View.GONE);
		
		// The list is rebuilt when there are registrations or at least one transport.
		if (
				(Session.Liste.Inscriptions != null) ||
				((Session.Liste.Transports != null) && (!Session.Liste.Transports.isEmpty()))
			)
		{
			try {
				RemplitListe(
						Session.Liste.Inscriptions,
						Session.Liste.Transports,
						Session.Liste.Fiches,
						filterSeqArr,
						"*");
			} catch (Exception e) {
				
			}			
		}
	}
	
	/**
	 * Index follows the FillComboCheckAll entries: 0 checks everyone, 1 checks people with
	 * previsions and unchecks the rest, 2 unchecks everyone, and 3 matches neither branch and
	 * changes nothing. Example: with index 1, a person whose HasPrevisions is false ends unchecked
	 * even if checked before.
	 */
	private void onCheckAction(int index) {
		UIPersonne personne;
		
		for (int i = 0; i < listeUIPersonne.size(); i++)
		{
			personne = listeUIPersonne.get(i);
			
			if ((personne.HasPrevisions && (index == 1)) || (index == 0))
			{
				personne.Selected = true;
			}
			else if ((!personne.HasPrevisions && (index == 1)) || (index == 2))
			{
				personne.Selected = false;
			}
		}
		
		adapter.notifyDataSetChanged();
		AfficheNbElements();
	}
	
	private void setActivityTitle() {
		String title = Session.Config.CodPeriph + " - " + DateHelper.IntDateToString(Session.DatePointage);
		
		// When the loaded list belongs to another day than the pointage date, that day is appended
		// to the title.
		if (Session.Liste.DatJour != Session.DatePointage)
			title += " (Liste du " + DateHelper.IntDateToString(Session.Liste.DatJour) + ")";
		
		uibt.setTitle(title);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		PersistData data = new PersistData();
		data.Liste = listeUIPersonne;

		return data;
	}

	public void onClickFicheFamille(final View v) throws Exception
	{
		MiscHelper.VibrateShort(this);
		
		try {
			MiscHelper.DisableScreenOrientation(this);
			
			mydialog = ProgressDialog.show(this, "",
                    "Accès à la fiche famille...", true);
	        
	        new Thread() {
	        	// The Handler is a field initialiser, so it is built when new Thread() runs on the
	        	// UI thread and handles its messages there, while run() executes on the worker
	        	// thread.
	        	private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						mydialog.dismiss();
						MiscHelper.EnableScreenOrientation(Multiple.this);
					}
	        	};
	        	
	        	public void run()
	        	{
					// Walks up from the clicked view to its row: child 1 of the row is a
					// LinearLayout whose first child is a TextView tagged with the row's
					// UIPersonne, so row_multiple must keep this shape.
					View row = (View) v.getParent();
					LinearLayout ll = (LinearLayout)row;				
					LinearLayout main = (LinearLayout)ll.getChildAt(1);
					
					TextView tv = (TextView)main.getChildAt(0);
					
					Intent intent = new Intent("com.jalveno.concerto.mobilite.FicheFamille");
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("UIPersonne", (UIPersonne)tv.getTag());
					intent.putExtra("From", "Multiple");
					
					// Request code 0 brings onActivityResult back here to reload on RESULT_OK.
					startActivityForResult(intent, 0);
	        		
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					
					handler.sendEmptyMessage(0);
	        	}
	        }.start();
		}
		catch (Exception e) {
			
		}
	}

	public void onClickPointage(View view) throws Exception
	{
		// Users without the pointage right get nothing, not even the vibration.
		if (!HasDroitPointage()) return;

		MiscHelper.VibrateShort(this);

		try {
			// A new selection on each click, so people from a previous tap are not carried over.
			selection = new Vector<UIPersonne>();
			
			MiscHelper.DisableScreenOrientation(this);
			
			mydialog = ProgressDialog.show(
					this,
					"", 
					"Accès à la fiche de pointage...",
					true);
	        
	        new Thread() {
	        	private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						mydialog.dismiss();
						MiscHelper.EnableScreenOrientation(Multiple.this);
						
						// A what of 1 means nothing was checked; the dialog is dismissed either
						// way.
						if (msg.what == 1)
						{
							if (currentToast == null)
							{
								currentToast = Toast.makeText(
										Multiple.this,
										"Veuillez sélectionner au moins une personne",
										Toast.LENGTH_SHORT);
								
								currentToast.setGravity(Gravity.CENTER, 0, 0);
							}
							else
								currentToast.setText("Veuillez sélectionner au moins une personne");
							
							currentToast.show();
						}
					}
	        	};
	        	
	        	public void run()
	        	{
	        		for (int i = 0; i < listeUIPersonne.size(); i++) {
	        			UIPersonne personne = listeUIPersonne.get(i);

	        			if (personne.Selected) {
	        				// Each checked person is stamped with the stop of the current filter
	        				// before being passed on.
	        				personne.IdTja = filterSeqArr.IdTja;
	        				selection.add(personne);
	        			}
	        		}
	        		
	        		if (selection.size() > 0)
	        		{
						Intent intent = new Intent("com.jalveno.concerto.mobilite.FichePointage");
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// The selection goes through Session.SelectionMultiple rather than the
						// intent; request code 1 triggers the reload and uncheck in
						// onActivityResult.
						Session.SelectionMultiple = selection;
						
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		        		
						handler.sendEmptyMessage(0);
	        		}
	        		else
	        			handler.sendEmptyMessage(1);
	        	}
	        }.start();
		}
		catch (Exception e) {
			
		}
	}
	
	public void onClickSelectionPersonne(View view) throws Exception
	{
		try {
			CheckBox ckb = (CheckBox)view;
			UIPersonne personne = (UIPersonne)ckb.getTag();
			
			// The checkbox tag holds its UIPersonne, so the click writes straight into the list
			// item and only the counter needs refreshing.
			personne.Selected = ckb.isChecked();
		
			AfficheNbElements();
		}
		catch (Exception e) {
			
		}
	}

	// Filtrer les résultats avec les transports
	public void onClickSeqArr(View view) throws Exception
	{
		spSeqArr.performClick();
	}
	
	public void onClickProchain(View view) throws Exception
	{
		// Moves the filter to the sequence TransportData finds and to its first stop; when none is
		// found or it has no stops, nothing changes, and the list itself is not rebuilt here.
		TrajetSequence ts = TransportData.FindTrajetSequence();
		
		if ((ts != null) && (!ts.TrajetsArret.isEmpty()))
		{
			filterSeqArr = new ComboSeqArrData(
				ts.IdTjs,
				ts.LibNomTjs,
				ts.TrajetsArret.get(0).IdTja,
				ts.TrajetsArret.get(0).LibNomArr);
			
			filterSeqArr.FillComboSeqArr(this, spSeqArr);
			
			btnSeqArr.setText(filterSeqArr.GetLibelleFiltre());
		}
	}
	
	public void onClickCheckAll(View view) throws Exception {
		// The spinner is moved to the last entry with the listener off, so any of the first three
		// entries is then a change and fires onItemSelected; if the callback for position 3 still
		// arrives after the flag is back on, index 3 changes no checkbox.
		bspCheckAllActive = false;
		spCheckAll.setSelection(3, true);
		bspCheckAllActive = true;
		
		spCheckAll.performClick();
	}
	
	private void FillComboCheckAll() {
		// Order matters: onCheckAction and onClickCheckAll rely on these positions 0 to 3.
		String[] tab = { "Cocher tout", "Cocher les prévus", "Décocher tout", "Annuler" }; 

		ArrayAdapter<String> spa = new ArrayAdapter<String>(
				this, 
			    R.layout.dropdown_item,
			    tab);

		spCheckAll.setAdapter(spa);
	}

	// Trier la liste
	public void Sort(final String field, List<UIPersonne> liste)
	{
		// Sorts in place with the primary-strength comparator, under which accent and case
		// differences compare equal, so such names tie and fall back to the second key. "Nom"
		// sorts by last then first name, "Prenom" the reverse, and any other field by Classe then
		// by first or last name according to TriPrenom. Collections.sort is stable, so full ties
		// keep their order.
		Collections.sort(liste, new Comparator<UIPersonne>() {
			@Override
			public int compare(UIPersonne object1, UIPersonne object2) {
				int diff = 0;
				
				if (field.equals("Nom")) {
					diff = comparator.compare(object1.Nom, object2.Nom);
					
					if (diff == 0)
						diff = comparator.compare(object1.Prenom, object2.Prenom);
				}
				else if (field.equals("Prenom")) {
					diff = comparator.compare(object1.Prenom, object2.Prenom);
					
					if (diff == 0)
						diff = comparator.compare(object1.Nom, object2.Nom);						
				}
				else {
					diff = comparator.compare(object1.Classe, object2.Classe);

					if (diff == 0) {
						if (Session.Config.TriPrenom)
							diff = comparator.compare(object1.Prenom, object2.Prenom);
						else
							diff = comparator.compare(object1.Nom, object2.Nom);
					}
				}
				
				return diff;
			}
		});
	}
	
	public void RemplitListe(
			final Vector<TTabletInscrit> vInscrits,
			final Vector<TTabletTransport> vTransports,
			final Vector<TTabletPersonne> vPersonnes,
			final ComboSeqArrData filtreSeqArr,
			final String filtre)
	{
		// A call made while a fill is running is dropped, not queued, so the list keeps the
		// earlier filter until the next call.
		if (isAlreadyRunning) {
			return;
		}
		
		isAlreadyRunning = true;
		
		lvMain.invalidate();
		
		dialog = ProgressDialog.show(this, "",
                "Création de la liste...", true);
		
		MiscHelper.DisableScreenOrientation(this);
		
        new Thread() {
        	private Handler handler = new Handler() {
        		public void handleMessage(Message msg) {
        			// The scroll position is read before the adapter is replaced and restored at
        			// the end, so a refill does not jump back to the top.
        			int pos = lvMain.getFirstVisiblePosition();
        			
        			dialog.dismiss();
        			
        			adapter = new UIPersonneAdapter(Multiple.this, R.layout.row_multiple, listeFiltree);
					lvMain.setAdapter(adapter);
					lvMain.setFastScrollEnabled(true);
					AfficheNbElements();
					
					MiscHelper.EnableScreenOrientation(Multiple.this);
					
					// Cleared only here, after the list is shown, so a new fill can start.
					isAlreadyRunning = false;
					
					uiErreur.setVisibility(showMessage ? View.VISIBLE : View.GONE);
					
					lvMain.setSelection(pos);
        		}
        	};
        	
        	public void run()
        	{
    			// Filtrer la liste avec le prochain sequence/arret
    			Vector<TTabletInscrit> tInscrits = new Vector<TTabletInscrit>();
    			Vector<TTabletTransport> trajets = new Vector<TTabletTransport>();
    			
    			// Registrations are narrowed first, then transports to the chosen sequence and
    			// stop; an IdTjs of -1 means no sequence filter, so forTrajet is false.
    			tInscrits = TTabletInscrit.FiltreActUniNivClg(vInscrits);
    			
    			trajets = TransportData.FiltrerSeqArr(vTransports, filtreSeqArr.IdTjs, filtreSeqArr.IdTja);
    			boolean forTrajet = (filtreSeqArr.IdTjs != -1);
    			
    			Pair<Vector<UIPersonne>, Boolean> liste = 
    				UIPersonne.GetFromListeInscrits(
    						Multiple.this,
    						tInscrits,
    						trajets,
    						vPersonnes,
    						true,
    						forTrajet);

    			Vector<UIPersonne> list = liste.first;
    			// The second value of the pair decides whether the error panel is shown once the
    			// handler runs.
    			showMessage = liste.second;

    			// OnlyPrevus wins over OnlyPresents when both are set.
    			if (Session.Config.CurrentFiltres.OnlyPrevus)
    			{
    				listeFiltree = new Vector<UIPersonne>();

    				for (int i = 0; i < list.size(); i++)
    					if (list.elementAt(i).HasPrevisionsFiltre)
    						listeFiltree.add(list.elementAt(i));
    			
    			}
    			else if (Session.Config.CurrentFiltres.OnlyPresents)
    			{
    				Integer heure = null;
    				
    				if (Session.Config.CurrentFiltres.IsHeureDifferee)
    				{
    					// A deferred hour such as "14:05" becomes 1405 for IsPresent; with no
    					// deferred hour, heure stays null.
    					if (!Session.Config.CurrentFiltres.HeureDifferee.isEmpty())
    						heure = Integer.parseInt(Session.Config.CurrentFiltres.HeureDifferee.replace(":", ""));
    				}
    				
    				listeFiltree = new Vector<UIPersonne>();
    				
    				for (int i = 0; i < list.size(); i++)
    					if (list.elementAt(i).IsPresent(heure))
    						listeFiltree.add(list.elementAt(i));
    			}
    			else
    				listeFiltree = list;
    			
    			// TriParClasses takes precedence over the name order.
    			if (Session.Config.TriParClasses)
    				Sort("Classe", listeFiltree);
    			else {
    				if (Session.Config.TriPrenom)
    					Sort("Prenom", listeFiltree);
    				else
    					Sort("Nom", listeFiltree);
    			}
    			
    			// Set on the worker thread before the message is sent, so the handler and later
    			// actions see the new list.
    			listeUIPersonne = listeFiltree;

        		// Exécuter le Handler
        		handler.sendEmptyMessage(0);
        	}
        }.start();
	}
	
	private void AfficheNbElements()
	{
		// Counts checked and already pointed people in one pass. Example: 3 people, 1 checked and
		// 2 pointed give "3 personnes (1 sélect., 2 point.)" with the brackets in small text; 0 or
		// 1 person keeps the singular, and the pointed part is left out when it is zero.
		int n = listeUIPersonne.size();
		int selected = 0;
		int pointes = 0;
		
		for (int i = 0; i < n; i++) {
			if (listeUIPersonne.get(i).Selected)
				selected++;

			if (listeUIPersonne.get(i).HasPointage()) {
				pointes++;
			}				
		}
		
		String s = n + " personne" + (n > 1 ? "s" : "");
		
		if (pointes > 0)
			s += "<small> (" + selected + " sélect., " + pointes + " point.)</small>";
		else
			s += "<small> (" + selected + " sélect.)</small>";
				
		btnNbElements.setText(Html.fromHtml(s));
	}
}
