/*
 * Scans codes with the camera, matches the decoded QR text against the badge labels of a person
 * list built from the session's registrations, and records attendance for the matched person. It
 * either builds entries for that person directly and sends them, or opens the person sheet
 * activity, depending on IgnorerFichePointage. onCreate sets up the checkboxes and the scanner,
 * then checks camera permission; once permission is granted, load builds the list. Each decode
 * goes to the UI thread, passes through a confirmation dialog when exclusive units conflict, and
 * reaches handleDecode. The four checkboxes are kept mutually exclusive and choose the entry type
 * (P, R, A or J); configuration, filters, lists and login state are read from the static Session.
 */
package com.jalveno.concerto.mobilite.QR;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.mobilite.BaseActivity;
import com.jalveno.concerto.mobilite.ConnectionManager;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.mobilite.usercontrols.FiltresData;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneDebut;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneDouble;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneFin;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHClassic;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocUnitaire;
import com.jalveno.concerto.objects.ActiviteUnite;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.UIPersonne;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class QRCode extends BaseActivity
{

	/**
	 * People built by EtablitListe from the filtered session registrations; handleDecode searches
	 * it by LibBadge, and it is carried across rotation through PersistData.
	 */
	private Vector<UIPersonne> liste;

	private CodeScannerView codeScannerView;
	/**
	 * Bound to codeScannerView; preview is started in onResume only when logged in with
	 * permission, and resources are released in onPause.
	 */
	private CodeScanner mCodeScanner;

	TextView txtInfos;
	CheckBox chkPrev, chkReal, chkAbs, chkAbsJ;

	private Context context;

	/**
	 * Becomes true only once camera permission is granted; it gates startPreview in onResume and
	 * releaseResources in onPause.
	 */
	private boolean permissionChecked = false;

	/**
	 * True only while the real box is checked and the filtered units share an exclusive group; it
	 * routes every decode through showDialogExcl first.
	 */
	private boolean flagExclReal = false;

	/**
	 * One toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	Toast currentToast;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.qr_codes);
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Until the password is accepted, rotation is locked to portrait; onPwdPrincipalOK later
		// sets Session.logged and unlocks rotation.
		if (!Session.logged) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			showAlertDialogMainPwd(this, false);
		}
		// keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		codeScannerView = findViewById(R.id.scanner_view);

		// getUI must run first because it fills the checkbox fields and registers their listeners,
		// so the setChecked calls in setRealPrevChecked already fire those listeners.
		getUI();
		setRealPrevChecked();
		handleMultipleExclPrev();

		mCodeScanner = new CodeScanner(this, codeScannerView);
		mCodeScanner.setDecodeCallback(new DecodeCallback() {
			@Override
			public void onDecoded(@NonNull final Result result) {
				// The decode result is handled on the UI thread because the handling shows dialogs
				// and toasts and reads checkbox states.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (flagExclReal) {
								showDialogExcl(result);
							}
							else {
								handleDecode(result);
							}
							(new Thread(new Runnable() {
								@Override
								public void run() {

									try {
										Thread.sleep(2000);
										mCodeScanner.startPreview();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							})).start();
						} catch (NotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		// Tapping the scanner view restarts the preview by hand.
		codeScannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCodeScanner.startPreview();
			}
		});

		// The list is either loaded at once or later, from onRequestPermissionsResult, once the
		// user answers.
		checkPermission(Manifest.permission.CAMERA, Session.CAMERA_PERMISSION_CODE);
	}

	/**
	 * When permission is already held, the flag is set and the list loaded synchronously;
	 * otherwise the system prompt answers through onRequestPermissionsResult with the same
	 * requestCode.
	 */
	public void checkPermission(String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		} else {
			permissionChecked = true;
			load();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Session.CAMERA_PERMISSION_CODE) {
			// An empty grantResults is treated as a denial: the list is not loaded and
			// permissionChecked stays false, so onResume never starts the preview.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionChecked = true;
				load();
			} else {
				permissionChecked = false;
				Toast toast = Toast.makeText(this, "Vous devez accorder les droits pour utiliser le QR-code", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	private void load() {
		// A retained instance means the activity was recreated after a configuration change, so
		// the saved list is reused and only the filters are reinitialised without forcing the
		// filter bar.
		if (getLastNonConfigurationInstance() != null) // on fait tourner
		{
			liste = ((PersistData) getLastNonConfigurationInstance()).Liste;

			Session.Config.CurrentFiltres.Init(this, false);
			uibFiltre.setParent(this);
			uibFiltre.setLibelleFiltre();
		} else
			EtablitListe(Session.Liste.Inscriptions, Session.Liste.Transports, Session.Liste.Fiches);
	}

	private void getUI() {
		txtInfos = (TextView) findViewById(R.id.txtInfos);
		chkPrev = (CheckBox) findViewById(R.id.chkPrev);
		chkReal = (CheckBox) findViewById(R.id.chkReal);
		chkAbs = (CheckBox) findViewById(R.id.chkAbs);
		chkAbsJ = (CheckBox) findViewById(R.id.chkAbsJ);

		// Each listener is registered only when its entry type is allowed; setRealPrevChecked
		// hides the disallowed boxes as well.
		if (Session.Config.AutoriserSaisieReal)
		{
			chkReal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking R clears the other three and recomputes flagExclReal; unchecking R
					// simply clears the flag.
					if (isChecked) {
						chkPrev.setChecked(false);
						chkAbs.setChecked(false);
						chkAbsJ.setChecked(false);

						handleMultipleExclReal();
					}
					else {
						flagExclReal = false;
					}

				}
			});
		}

		if (Session.Config.AutoriserSaisiePrev)
		{
			chkPrev.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// On conflict the box is unchecked again and the three others are still
						// cleared below, so all four end unchecked and handleDecode adds no unit
						// entries.
						if (checkMultipleExclUnites()) {
							chkPrev.setChecked(false);
							showToast("Impossible de pointer en prévision sur des unités exclusives.");
						}
						chkReal.setChecked(false);
						chkAbs.setChecked(false);
						chkAbsJ.setChecked(false);
					}
				}
			});
		}
		if (Session.Config.AutoriserSaisieAbs)
		{
			chkAbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						chkReal.setChecked(false);
						chkPrev.setChecked(false);
						chkAbsJ.setChecked(false);
					}
				}
			});
			// Shares the AutoriserSaisieAbs setting with chkAbs and applies the same exclusion.
			chkAbsJ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						chkReal.setChecked(false);
						chkPrev.setChecked(false);
						chkAbs.setChecked(false);
					}
				}
			});
		}

	}

	private void setRealPrevChecked()
	{
		// Boxes are shown only with IgnorerFichePointage, the only path in handleDecode that reads
		// them, and only for allowed entry types.
		chkPrev.setVisibility(Session.Config.IgnorerFichePointage && Session.Config.AutoriserSaisiePrev ? View.VISIBLE : View.GONE);
		chkReal.setVisibility(Session.Config.IgnorerFichePointage && Session.Config.AutoriserSaisieReal ? View.VISIBLE : View.GONE);
		chkAbs.setVisibility(Session.Config.IgnorerFichePointage && Session.Config.AutoriserSaisieAbs ? View.VISIBLE : View.GONE);
		chkAbsJ.setVisibility(Session.Config.IgnorerFichePointage && Session.Config.AutoriserSaisieAbs ? View.VISIBLE : View.GONE);

		// récupérer sélection précédente
		chkPrev.setChecked(Session.Config.AutoriserSaisiePrev && Session.Config.PrevQrCodeCochee);
		// Checked after chkPrev, so if both saved states are true the chkReal listener unchecks
		// chkPrev and R wins.
		chkReal.setChecked(Session.Config.AutoriserSaisieReal && Session.Config.RealQrCodeCochee);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// For requestCode 0 with RESULT_OK the password is asked again if logged out, then the
		// list and check states are refreshed; requestCode 1 is the person sheet launched by
		// handleDecode.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			if (!Session.logged) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				showAlertDialogMainPwd(this, true);
			}

			this.reload(false);
			setRealPrevChecked();
		}
		else if (requestCode == 1)
		{
			this.reload(false);
		}

	}

	/**
	 * Called on every check of R and from reload, so the flag follows both the checkbox and the
	 * current filters.
	 */
	public void handleMultipleExclReal() {
		if (chkReal.isChecked() && checkMultipleExclUnites())
		{
			showToast("Attention plusieurs unitées filtrées sont exclusives.");
			flagExclReal = true;
		}
		else
			flagExclReal = false;
	}

	/**
	 * The prevision box is only greyed on conflict; it stays clickable, and its listener refuses
	 * the check.
	 */
	public void handleMultipleExclPrev() {
		if (!checkMultipleExclUnites())
		{
			chkPrev.setTextColor(getResources().getColor(R.color.result_text));
		}
		else
		{
			chkPrev.setTextColor(getResources().getColor(R.color.dark_gray));
		}
	}

	/**
	 * Collects the IdUeg of every exclusion row matching both the activity and the unit; a unit
	 * with no exclusions gives an empty list.
	 */
	public List<String> getIdsUegForIdUni(ActiviteUnite currentUnite)
	{
		List<String> ids = new ArrayList<String>();
		for (int i=0; i < Session.Liste.UnitesExcl.size(); i++) // get unites exclusives de l'unité sélectionnée en filtre
		{
			if (currentUnite.IdAct == Session.Liste.UnitesExcl.get(i).IdActEx && currentUnite.IdUni == Session.Liste.UnitesExcl.get(i).IdUniEx)
			{
				ids.add(String.valueOf(Session.Liste.UnitesExcl.get(i).IdUeg));
			}
		}

		return ids;
	}

	/**
	 * Returns true as soon as one IdUeg is seen twice, e.g. unit A gives [5, 7] and unit B gives
	 * [7], so 7 repeats; a null selection gives false.
	 */
	public boolean checkMultipleExclUnites()
	{
		boolean multipleExcls = false;
		FiltresData filtres = Session.Config.CurrentFiltres;

		List<String> exclUnites = new ArrayList<String>(); // get unites exclusives de toutes les unités sélectionnées en filtre
		if (filtres.ActivitiesUnitesSelected != null)
		{
			for (int i=0; i < filtres.ActivitiesUnitesSelected.size(); i++)
			{
				List<String> exclUnitesForUni = getIdsUegForIdUni(filtres.ActivitiesUnitesSelected.get(i));
				for (int j = 0; j < exclUnitesForUni.size(); j++) {
					if (exclUnites.contains(exclUnitesForUni.get(j))) {
						return true;
					}
					else
						exclUnites.add(exclUnitesForUni.get(j));
				}
			}
		}

		return multipleExcls;
	}

	@Override
	public void onPwdPrincipalOK(boolean reload) {
		Session.logged = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		mCodeScanner.startPreview();
	}

	/**
	 * Recomputes both exclusion states, refreshes the header, reinitialises filters and rebuilds
	 * the list; any exception during the rebuild is swallowed, leaving the previous list in place.
	 */
	public void reload(boolean ForceAfficheBarreFiltres)
	{
		handleMultipleExclReal();
		handleMultipleExclPrev();

		if (Session.Config != null)
		{
			String info = Session.Config.CodPeriph + " - " + DateHelper.IntDateToString(Session.DatePointage);
			// The list date is appended only when it differs from the entry date.
			if (Session.Liste.DatJour != Session.DatePointage)
				info = info + " (Liste du " + DateHelper.IntDateToString(Session.Liste.DatJour) + ")";

			txtInfos.setText(info);
		}

		if (Session.Liste.Inscriptions != null) {
			try {
				Session.Config.CurrentFiltres.Init(this, ForceAfficheBarreFiltres);
				EtablitListe(Session.Liste.Inscriptions, Session.Liste.Transports, Session.Liste.Fiches);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Only the person list is retained; load reads it back after rotation.
		PersistData data = new PersistData();
		data.Liste = liste;
		return data;
	}

	public void onClickMenu(View v) {
		openOptionsMenu();
	}

	public void EtablitListe(Vector<TTabletInscrit> inscrits, Vector<TTabletTransport> transports, Vector<TTabletPersonne> fiches)
	{
		Vector<TTabletPersonne> fich = new Vector<TTabletPersonne>();
		// Registrations pass through FiltreActUniNivClg first, and only the first element of the
		// returned pair is kept as the list.
		inscrits = TTabletInscrit.FiltreActUniNivClg(inscrits);
		liste = UIPersonne.GetFromListeInscrits(this, inscrits, transports, fiches, false, false).first;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The scanner is recreated if missing before the preview can be started.
		if (mCodeScanner == null)
			mCodeScanner = new CodeScanner(this, codeScannerView);
		if (Session.logged && permissionChecked) {
			mCodeScanner.startPreview();
		}

		if (Session.Config != null)
		{
			String info = Session.Config.CodPeriph + " - " + DateHelper.IntDateToString(Session.DatePointage);
			if (Session.Liste.DatJour != Session.DatePointage)
				info = info + " (Liste du " + DateHelper.IntDateToString(Session.Liste.DatJour) + ")";

			txtInfos.setText(info);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released only when permission was granted, the same condition required before the
		// preview is started.
		if (permissionChecked)
			mCodeScanner.releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Focus and camera hardware keys are consumed so they never reach the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_FOCUS)
			return true;
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public void showDialogExcl(final Result rawResult)
	{
		// Not cancelable, so the user must answer: Oui processes the scan, Non drops it with a
		// toast.
		new AlertDialog.Builder(QRCode.this)
				.setTitle("Plusieurs unités exclusives choisies.\nVoulez-vous poursuivre ?")
				.setCancelable(false)
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try {
							handleDecode(rawResult);
						} catch (NotFoundException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showToast("Pointage(s) non envoyé(s)");
						dialog.dismiss();
					}
				})
				.show();
	}

	public void handleDecode(final Result rawResult) throws NotFoundException {
		// Stops silently, without vibration or toast, when HasDroitPointage returns false.
		if (!HasDroitPointage())
			return;

		MiscHelper.VibrateTwice(getApplicationContext());

		String text = rawResult.getText();
		UIPersonne personne = null;
		// Other barcode formats are decoded by the scanner but rejected here.
		if (rawResult.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
			showToast( "Les codes à barres autres que QR-codes ne sont pas supportés.");
		} else {
			if (text.startsWith("http://")) {
				text = text.substring(7);
			}
			// trouver id de récupérer le vector correspondant dans liste
			for (int i = 0; i < liste.size(); i++) // lorsqu'on a l'id, on récupère la tt_personne
			{
				// The loop has no break, so if several people share a LibBadge the last match
				// wins; null badges are skipped.
				if (liste.get(i).LibBadge != null) {
					if (liste.get(i).LibBadge.equals(text)) {
						personne = liste.get(i);
					}
				}
			}

			if (personne != null) // si c'est détecté
			{
				//Detection code ok et personne ok
				if (Session.Config.IgnorerFichePointage) {
					FiltresData filters = Session.Config.CurrentFiltres;
					String nomPrenom = personne.Prenom + " " + personne.Nom;
					Vector pointages = new Vector<>();
					int heureActuelle;

					for (TTabletInscrit inscrit : personne.Inscriptions) {
						// Unless the filters select everything, registrations for unfiltered
						// activities are skipped whole.
						if (!filters.ContainsToutesActUni())
						{
							if (!filters.ContainsActivite(inscrit.IdAct))
								continue;
						}

						for (TTabletInscrunite iu : inscrit.Inscrunites) {
							if (!filters.ContainsToutesActUni())
							{
								// A unit is kept if its whole activity is selected or this
								// specific unit is selected.
								if (!filters.ContainsOnlyActivite(inscrit.IdAct) && !filters.ContainsActUnite(inscrit.IdAct, iu.IdUni))
									continue;
							}

							if (iu.IdUni == -1) // c'est une activité => pointage en cliquant directement
							{
								// Activity-level entries are only created in R mode; P, A and J
								// produce nothing for them.
								if (!chkReal.isChecked())
									continue;

								Calendar currentCal = Calendar.getInstance();
								// Time as HHMM, e.g. 14:35 gives 14*100+35 = 1435, compared with
								// the parsed block bounds.
								heureActuelle = currentCal.get(currentCal.HOUR_OF_DAY) * 100;
								heureActuelle += currentCal.get(currentCal.MINUTE);
								// check HeuDebutCct et HeuFinCct de iu.Inscription.Capacites

								boolean blocFound = false;
								for (int j = 0; j < iu.Inscription.Capacites.size(); j++)
								{
									TTabletCapacite cpct = iu.Inscription.Capacites.get(j);
									int debutCct = Integer.parseInt(cpct.HeuDebutCct);
									int finCct = Integer.parseInt(cpct.HeuFinCct);
									// heure actuelle comprise entre une des HeuDebut et HeuFin d'un bloc de capacite de cette activite
									if (heureActuelle >= debutCct && heureActuelle <= finCct && Session.Config.AffinerPointageHeure)
									{
										// vérification bloc
										if (cpct.OnBornedebCct.equals("O") && cpct.OnBornefinCct.equals("O"))
										{
											pointages.add(UIBlocHBorneDouble.GeneratePointage(iu, "R", null, DateHelper.GetCurrentTimeAsString()));

										}
										else if (cpct.OnBornedebCct.equals("O"))
										{
											pointages.add(UIBlocHBorneDebut.GeneratePointage(iu, "R", null, DateHelper.GetCurrentTimeAsString()));
										}
										else if (cpct.OnBornefinCct.equals("O"))
										{
											pointages.add(UIBlocHBorneFin.GeneratePointage(iu, "R", null, DateHelper.GetCurrentTimeAsString()));
										}
										else
											continue;

										blocFound = true;
									}
								}
								// si aucun bloc n'a été trouvé, on fait un pointage classique
								if (!blocFound)
									pointages.add(UIBlocHClassic.GeneratePointage(iu, "R", null, DateHelper.GetCurrentTimeAsString(), ""));

								continue;
							}

							double nbPrev;
							// A NbPrevCoj of -1 is sent as quantity 1.
							if (iu.NbPrevCoj != -1) // réalisé à -1 non saisi = présent
								nbPrev = iu.NbPrevCoj;
							else
								nbPrev = 1;

							// Only the first checked box applies; with none checked this unit adds
							// nothing.
							if (chkPrev.isChecked()) // P - prévision
								pointages.add(UIBlocUnitaire.GeneratePointage(iu, "P", nbPrev));
							else if (chkReal.isChecked()) // R - réalisation
								pointages.add(UIBlocUnitaire.GeneratePointage(iu, "R", nbPrev));
							else if (chkAbs.isChecked()) // A - absence
								pointages.add(UIBlocUnitaire.GeneratePointage(iu, "A", 0));
							else if (chkAbsJ.isChecked()) // J - absence justifiée
								pointages.add(UIBlocUnitaire.GeneratePointage(iu, "J", 0));
						}
					}


					// regroupement de la requete des pointages à envoyer pour effectuer un envoi unique
					(new Thread()
					{
						// All entries for this scan go in one ProcessSetPointages call on this
						// worker thread.
						public void run()
						{
							// The return code (0 to 3) travels in the message itself, so the toast
							// reflects this send's code even when two sends overlap.
							handler.sendEmptyMessage(ConnectionManager.ProcessSetPointages(QRCode.this, pointages));
						}

						// Initialised when the anonymous Thread is constructed on the UI thread,
						// so the no-argument Handler binds to the main looper and the toast is
						// shown there.
						private Handler handler = new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								//nombre de nouveaux pointages enregistrés + pour quel élève ?

								int nbPointages = pointages.size();
								String s = "";
								String msgErr = "";

								// %1$s is reused for both words, e.g. 3 entries give "Pointages
								// envoyés" and 1 gives "Pointage envoyé".
								if (nbPointages > 1)
									s = "s";

								switch (msg.what)
								{
									case 0: // Reseau OK
										msgErr = String.format("Pointage%1$s envoyé%1$s pour %2$s", s, nomPrenom);
										break;
									case 1: // Reseau KO => en cache
										msgErr = String.format("Envoi impossible\nPointage%1$s enregistré%1$s pour %2$s", s, nomPrenom);
										break;
									case 2: // Reseau KO => en cache
										msgErr = String.format("Pointage%1$s enregistré%1$s pour %2$s", s, nomPrenom);
										break;
									case 3:
										msgErr = "Aucun pointage à envoyer pour " + nomPrenom;
										break;
								}

								Toast toast = Toast.makeText(QRCode.this, msgErr, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						};
					}).start();

				} else {
					// redirection vers fiche élève
					Intent intent = new Intent( "com.jalveno.concerto.mobilite.FichePointage");
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

					Vector<UIPersonne> selectAEleve = new Vector<UIPersonne>();
					selectAEleve.add(personne);
					Session.SelectionMultiple = selectAEleve;
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}

			} else // personne non détectée
			{
				// Reached when the list is empty or no badge equals the stripped text.
				showToast("Aucune correspondance trouvée pour ce QR-Code !");
			}
		}
	}

	/**
	 * The toast is created on first use and its text replaced afterwards, so rapid scans never
	 * stack several toasts.
	 */
	private void showToast(String text)
	{
		if (currentToast == null)
		{
			currentToast = Toast.makeText(QRCode.this, text, Toast.LENGTH_SHORT);
			currentToast.setGravity(Gravity.CENTER, 0, 0);
		}
		else
			currentToast.setText(text);

		currentToast.show();
	}

    /**
     * Holder returned by onRetainNonConfigurationInstance and read back in load.
     */
    private class PersistData {
        public Vector<UIPersonne> Liste;
    }
}
