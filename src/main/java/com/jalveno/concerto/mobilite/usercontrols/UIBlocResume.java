/*
 * Shows a collapsible summary of a person's pointages, with one UILigneResume row for each match.
 * setPersonne takes the pointages held in Session, or, when the config asks for it, fetches them
 * on a worker thread for the person's inscriptions. Back on the looper thread, it matches each
 * pointage to one of the person's inscription units or transports and adds a row. nbLignes counts
 * the rows; each row calls OnRowDeleted when removed, which updates the count and asks the parent
 * FichePointage to reload. Tapping the title bar rolls the data area closed or open.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.commun.animation.RollAnimation;
import com.jalveno.concerto.mobilite.FichePointage;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.UIPersonne;

import java.util.Vector;

public class UIBlocResume extends LinearLayout {

	Context context;
	UIErreur uiErreur;
	LinearLayout llData;
	LinearLayout llTitre;
	ImageView imgExpand;
	TextView txtResume;

	FichePointage parent;
	/**
	 * Number of rows added by setPersonne minus those removed through OnRowDeleted; at zero the
	 * empty text is shown.
	 */
	int nbLignes = 0;
	/**
	 * Starts true to match the collapse icon set in getUI, so the first tap on the title collapses
	 * the data area.
	 */
	boolean isExpanded = true;

	// Composants UI uniquement
	public UIBlocResume(Context context) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_resume, this);
		getUI();		
	}
	
	public UIBlocResume(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ui_bloc_resume, this);
		getUI();	
	}

	// Récupère les id des composants UI
	private void getUI() {
		uiErreur = (UIErreur) findViewById(R.id.uiErreur);
		llData = (LinearLayout) findViewById(R.id.llData);
		llTitre = (LinearLayout) findViewById(R.id.llTitre);
		imgExpand = (ImageView) findViewById(R.id.imgExpand);
		txtResume = (TextView) findViewById(R.id.txtResume);
		
		imgExpand.setBackgroundResource(R.drawable.collapse);
		
		llTitre.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Collapsing only runs the roll animation on llData, while expanding first makes
				// llData visible and then animates it in. In both cases the flag and the icon are
				// swapped, so the next tap does the opposite.
				if (isExpanded) {
					RollAnimation animation = new RollAnimation(1.0f, 1.0f, 1f, 0f, 200, llData, true);
					llData.startAnimation(animation);
					isExpanded = false;
					imgExpand.setBackgroundResource(R.drawable.expand);
				}
				else {
					llData.setVisibility(LinearLayout.VISIBLE);
					RollAnimation animation = new RollAnimation(1.0f, 1.0f, 0f, 1f, 200, llData, false);
					llData.startAnimation(animation);
					isExpanded = true;	
					imgExpand.setBackgroundResource(R.drawable.collapse);
				}
			}
		});
	}
	
	// Méthode appelée par une ligne du résumé lors de sa suppression
	public void OnRowDeleted() {
		// parent must have been set through setParent before any row is deleted, since reloadUI is
		// called on it every time.
		nbLignes--;
		if (nbLignes == 0) {
			txtResume.setText("Aucun pointage");
			txtResume.setVisibility(LinearLayout.VISIBLE);
		}
		parent.reloadUI();
	}
	
	public void setPersonne(final UIPersonne uip) {
		// The thread object's fields are built here on the calling thread, so the Handler binds to
		// that thread's looper. setPersonne must therefore be called from a thread with a looper,
		// normally the UI thread.
		Thread thread = new Thread() {
			boolean showError = false;

			// Defaults to the locally held pointages; run may replace it with the list fetched
			// from the web service.
			Vector<TabletPointage> pointages = Session.Pointages.Data;

			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A pointage is matched by inscription when IdIns is set, otherwise by
					// transport when IdPer is set. A pointage with both at -1, or with no match
					// for this person, adds no row.
					for (int i = 0; i < pointages.size(); i++) {
						TabletPointage pointage = pointages.get(i);
						if (pointage.IdIns != -1) {
							TTabletInscrunite inscription = getInscriptionPersonne(uip, pointage.IdIns, pointage.IdUni, pointage.IdLie);
							if (inscription != null) {
								UILigneResume uilr = new UILigneResume(context);
								uilr.setPointage(pointage, inscription);
								uilr.setParent(UIBlocResume.this);
								llData.addView(uilr);
								nbLignes++;
							}
						} else if (pointage.IdPer != -1) {
							TTabletTransport transport = getTransportPersonne(uip, pointage.IdPer, pointage.IdTjs);
							if (transport != null) {
								UILigneResume uilr = new UILigneResume(context);
								uilr.setPointage(pointage, transport);
								uilr.setParent(UIBlocResume.this);
								llData.addView(uilr);
								nbLignes++;
							}							
						}
					}
					// With no rows the empty text stays in place; otherwise it is hidden.
					if (nbLignes == 0) {
						txtResume.setText("Aucun pointage");						
					}
					else {
						txtResume.setVisibility(LinearLayout.GONE);
					}
					// The error view appears only when the remote fetch returned null and the
					// local list was used instead.
					uiErreur.setVisibility(showError?LinearLayout.VISIBLE:LinearLayout.GONE);
				}
			};

			public void run() {
				// Runs on the worker thread, and the handler moves the result back to the UI
				// thread. listeIns holds the IdIns of every inscription of the person.
				if (Session.Config.InterrogerAutresPointages) {
					Vector<Integer> listeIns = new Vector<Integer>();
					for (int i = 0; i < uip.Inscriptions.size(); i++) {
						listeIns.add(uip.Inscriptions.get(i).IdIns);
					}
					pointages = TabletPointage.WS_GetPointages(context, listeIns);
					// A null result falls back to the local pointages and sets showError, so the
					// handler can show uiErreur.
					if (pointages == null) {
						pointages = Session.Pointages.Data;
						showError = true;
					}
				}
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();		
	}
	
	/**
	 * Returns the unit with idUni from the first inscription of the person that matches both idIns
	 * and idLie and holds that unit. Later matching inscriptions are tried when an earlier one
	 * lacks the unit, and null means none matched.
	 */
	private TTabletInscrunite getInscriptionPersonne(UIPersonne uip, int idIns, int idUni, int idLie) {
		// Pour chaque inscription
		for (int i = 0; i < uip.Inscriptions.size(); i++) {
			// On appelle l'inscription encours i
			TTabletInscrit inscrit = uip.Inscriptions.get(i);
			// Si cette inscription correspond a une de celle du pointage on renvoie les inscrunites
			if (inscrit.IdIns == idIns && inscrit.IdLie == idLie) {
				for (int j = 0; j < inscrit.Inscrunites.size(); j++) {
					TTabletInscrunite inscrunite = inscrit.Inscrunites.get(j);
					if (inscrunite.IdUni == idUni) {
						return inscrunite;
					}
				}
			}	
		}
		return null;
	}
	
	/**
	 * Returns the first transport of the person with both the given IdPer and IdTjs, or null when
	 * there is none.
	 */
	private TTabletTransport getTransportPersonne(UIPersonne uip, int idPers, int idTjs) {
		for (int i = 0; i < uip.Transports.size(); i++) {
			TTabletTransport transport = uip.Transports.get(i);
			if ((transport.IdPer == idPers) && (transport.IdTjs == idTjs)) {
				return transport;
			}
		}
		return null;		
	}
	
	/**
	 * Must be called before any row deletion reaches OnRowDeleted.
	 */
	public void setParent(FichePointage parent) {
		this.parent = parent;		
	}
}
