/*
 * Base screen for the pointage activities: it sets up the filter bar, handles the options menu,
 * runs data synchronisation and guards quitting and the device password. Synchronisation is a
 * chain of callbacks: DoSynchro confirms, RecupererListeJour and RecupererListeDemain set
 * reloadToday and reloadTomorrow through optional dialogs, then DoSynchroActions runs
 * ConnectionManager.ProcessSynchro on a worker thread and decodes its result on the UI thread.
 * Back presses go through terminateApp, which needs two presses within 3.5 seconds. Subclasses
 * react to a correct password through onPwdPrincipalOK.
 */
package com.jalveno.concerto.mobilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MenuActivity;
import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.mobilite.QR.QRCode;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocFiltre;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.HashMessage;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Vector;

public abstract class BaseActivity extends MenuActivity {
    public UIBlocFiltre uibFiltre;
    public Vector<TabletPointage> pointagesNotSent;
    /**
     * True for 3.5 seconds after a first Back press; a second press inside that window takes the
     * quit path.
     */
    private boolean finish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout holding R.id.uibFiltre must be in place when this runs, otherwise the lookup
        // returns null and setParent below fails.
        uibFiltre = (UIBlocFiltre)findViewById(R.id.uibFiltre);
        if( Session.Config.CurrentFiltres.IsLoadedFromConfig ) {
            Session.Config.CurrentFiltres.Init(this, false);
        } else {
            Session.Config.CurrentFiltres.InitFromConfig();
        }
        uibFiltre.setParent(this); // Affectation du parent après le initFromConfig
        uibFiltre.setLibelleFiltre();
        // Empty at creation; this is the list showAlertDialogSynchro hands to
        // ConnectionManager.EnvoiPointages.
        pointagesNotSent = new Vector<TabletPointage>();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the Param screen, refreshed only on RESULT_OK; code 1 is the filter
        // screen, refreshed whatever its result. Codes 2 (Listes) and 3 (Param from the password
        // dialog) trigger nothing here.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            uibFiltre.setLibelleFiltre();
        }

        if( requestCode == 1 ) {
            uibFiltre.setLibelleFiltre();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);

        return true;
    }
	
	/* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three mode items store ModePointage (1 multiple, 0 single, 2 QR), save the config
        // and finish this screen, so only the newly started screen remains.
        switch( item.getItemId() ) {
            case R.id.multiple:
                this.startActivity(new Intent("com.jalveno.concerto.mobilite.Multiple"));
                Session.Config.ModePointage = 1;
                Config.SauverConfig(this, Session.Config);
                finish();
                return true;
            case R.id.simple:
                this.startActivity(new Intent("com.jalveno.concerto.mobilite.Single"));
                Session.Config.ModePointage = 0;
                Config.SauverConfig(this, Session.Config);
                finish();
                return true;
            case R.id.qrcodes:
                // startActivity throws when no activity answers the intent; the QR choice then
                // falls back to the single screen and mode 0 before saving.
                try {
                    this.startActivity(new Intent("com.jalveno.concerto.mobilite.QR.QRCode"));
                    Session.Config.ModePointage = 2;
                } catch (Exception e) {
                    this.startActivity(new Intent("com.jalveno.concerto.mobilite.Single"));
                    Session.Config.ModePointage = 0;
                }
                Config.SauverConfig(this, Session.Config);
                finish();
                return true;

            case R.id.listes:
                // Result code 2 is not handled in onActivityResult, so returning from Listes
                // refreshes nothing.
                this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Listes"), 2);
                return true;
            case R.id.param:
                this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 0);
                return true;
            case R.id.synchro:
                DoSynchro();
                return true;
            default:
                // Returning false lets items not listed here get the platform's normal handling.
                return false;
        }
    }

    //region Filtres
    public void openFiltres() {
        this.startActivityForResult(new Intent("com.jalveno.concerto.mobilite.filtres.Filtres"), 1);
    }
    //endregion

    //region Synchro
    public void DoSynchro() {
        // Orientation stays locked until the synchronisation handler re-enables it at the end, or
        // until the dialogs are left without synchronising (Annuler, or Back on any of them).
        MiscHelper.DisableScreenOrientation(this); // On interdit le changement d'orientation de l'écran

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        reloadToday = true; // Par défaut, on récupère la liste d'aujourd'hui et de demain
                        reloadTomorrow = true;
                        // In any other mode both reload flags stay true and no list dialog is
                        // shown.
                        if (Session.Config.ModeReseau == 1 && Session.Config.ModeDemo == false) { // Mode réseau, pas démo => on synchronise
                           RecupererListeJour();
                        } else { // On lance directement la synchronisation
                            DoSynchroActions();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        MiscHelper.EnableScreenOrientation(BaseActivity.this);
                        return;
                }
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Vous êtes sur le point de synchroniser les données.\n\n" +
                "Souhaitez-vous continuer ?\n\n" +
                "Attention, une connexion internet est requise, ce qui implique de la consommation de données.")
                .setPositiveButton("Continuer", dialogClickListener)
                .setNegativeButton("Annuler", dialogClickListener)
                .setOnCancelListener(d -> MiscHelper.EnableScreenOrientation(BaseActivity.this))
                .show();
    }

    /**
     * Written by the worker thread in DoSynchroActions and read by its handler; it needs at least
     * six characters, each 'O' marking one step as successful, or substring throws.
     */
    String codeRetour;
    ProgressDialog mydialog;
    /**
     * Filled by the list dialogs before DoSynchroActions reads them and passes them to
     * ProcessSynchro.
     */
    boolean reloadToday, reloadTomorrow;

    /**
     * Asks about refetching only when a list already exists for this device and today; either
     * answer moves on to tomorrow. Leaving the dialog with Back re-enables orientation and ends
     * the chain without synchronising.
     */
    private void RecupererListeJour() {
        int dateInt = DateHelper.GetCurrentDateAsInt();
        if( ListeInscrits.ExisteListe(Session.Config.CodPeriph, dateInt) ) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            reloadToday = true;
                            RecupererListeDemain();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            reloadToday = false;
                            RecupererListeDemain();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setMessage("Une liste d'inscrits a déjà été obtenue pour aujourd'hui.\nSouhaitez-vous la récupérer à nouveau ?").setPositiveButton("Oui", dialogClickListener)
                    .setNegativeButton("Non", dialogClickListener)
                    .setOnCancelListener(d -> MiscHelper.EnableScreenOrientation(BaseActivity.this)).show();
        } else {
            reloadToday = true;
            RecupererListeDemain();
        }
    }

    /**
     * Last step before DoSynchroActions: same question for tomorrow's date, with the same Back
     * behaviour.
     */
    private void RecupererListeDemain() {
        final int dateInt = DateHelper.GetTomorrowDateAsInt();
        if( ListeInscrits.ExisteListe(Session.Config.CodPeriph, dateInt) ) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            reloadTomorrow = true;
                            DoSynchroActions();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            reloadTomorrow = false;
                            DoSynchroActions();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setMessage("Une liste d'inscrits a déjà été obtenue pour demain.\nSouhaitez-vous la récupérer à nouveau ?").setPositiveButton("Oui", dialogClickListener)
                    .setNegativeButton("Non", dialogClickListener)
                    .setOnCancelListener(d -> MiscHelper.EnableScreenOrientation(BaseActivity.this)).show();
        } else {
            reloadTomorrow = true;
            DoSynchroActions();
        }
    }

    /**
     * Returns false, with a centred toast, when the config forbids pointing on all activities or
     * all units and the current filter doesn't narrow to one. Example: both bans on and a filter
     * containing everything sets actiOK and uniteOK false, giving "Veuillez choisir une activité
     * et une unité pour pouvoir pointer".
     */
    protected boolean HasDroitPointage() {
        if( Session.Config.InterdirePointageToutesActivites || Session.Config.InterdirePointageToutesUnites) {
            boolean actiOK = Session.Config.CurrentFiltres.ContainsActivite(false, null);
            boolean uniteOK = true;
            if( Session.Config.CurrentFiltres.ContainsToutesActUni() ) {
                actiOK = false;
                uniteOK = false;
            } else if( Session.Config.CurrentFiltres.ContainsActiviteMutliUnites() )
                uniteOK = false;

            String message = "";
            if( Session.Config.InterdirePointageToutesActivites && !actiOK)
                message = "activité";
            if( Session.Config.InterdirePointageToutesUnites && !uniteOK) {
                // Comparing with "" by reference works here because message is either still that
                // same literal or a newly built string.
                if( message!="" )
                    message = message + " et une ";
                message = message + "unité";
            }
            if( message!="" ) {
                Toast toast = Toast.makeText(BaseActivity.this, "Veuillez choisir une " + message + " pour pouvoir pointer", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }
        }
        return true;
    }

	/**
	 * The progress dialog is indeterminate and stays up until the handler dismisses it after
	 * ProcessSynchro returns.
	 */
	private void DoSynchroActions() {
        mydialog = ProgressDialog.show(this, "", 
                "Synchronisation en cours...", true);
         
        new Thread() { 	 
            public void run() {
                codeRetour = ConnectionManager.ProcessSynchro(BaseActivity.this, reloadToday, reloadTomorrow);
                handler.sendEmptyMessage(0);
            }

            // This field initializer runs while the Thread is constructed, on the calling UI
            // thread, so the handler is bound to the UI looper and handleMessage may touch views.
            private Handler handler = new Handler() { 
                @Override
                public void handleMessage(Message msg) {
                    mydialog.dismiss(); 
					String contenu = "";
                    // Positions 0 to 5 flag licence, version, HTTP compression, pointages,
                    // contacts and lists. Example: "OOOOON" skips the first three branches and the
                    // success branch, producing only the lists problem line plus the network
                    // advice below.
                    boolean licenceOk = codeRetour.substring(0, 1).equals("O");
                    boolean versionOk = codeRetour.substring(1, 2).equals("O");
                    boolean httpCompressionOk = codeRetour.substring(2, 3).equals("O");
					boolean pointagesOk = codeRetour.substring(3, 4).equals("O");
					boolean contactsOk = codeRetour.substring(4, 5).equals("O");
					boolean listesOk = codeRetour.substring(5, 6).equals("O");

					// Of licence, version and compression, only the first failure is reported;
					// each failed data step (pointages, contacts, lists) is reported.
					if( licenceOk==false ) {
						contenu = "Défaut de Licence !";
					} else if( versionOk==false ) {
                        contenu = "Défaut de Version !";
                    } else if( httpCompressionOk==false ) {
                        contenu = "La compression du contenu dynamique du web service n'est pas activée";
                    } else if (pointagesOk == true && contactsOk == true && listesOk == true) //Si les 3 sont ok
					{
						contenu = "Synchronisation effectuée avec succès !";
					} else {
					    if( pointagesOk==false)
					        contenu = contenu + "\nProblème lors de l'envoi des pointages";
                        if( contactsOk==false)
                            contenu = contenu + "\nProblème lors de l'envoi des modifications de contacts";
                        if( listesOk==false)
                            contenu = contenu + "\nProblème lors de la récupération des listes d'inscrits";
					}

                    // The network advice is added only when the first three checks passed and at
                    // least one data step failed.
                    if( licenceOk==true && versionOk==true && httpCompressionOk==true && (pointagesOk==false || contactsOk==false || listesOk==false) )
                        contenu = contenu + "\nVeuillez vérifier votre connexion réseau.\n";

                    // Message personnalisé
                    showCustomToastMessage(contenu);

                    // Reloads the screen if it is one of these three types; any other subclass
                    // only gets the filter label refresh below.
                    if ( BaseActivity.this instanceof Single )
                        ((Single)BaseActivity.this).reload(false);

                    if ( BaseActivity.this instanceof Multiple )
                        ((Multiple)BaseActivity.this).reload(false);

                    if ( BaseActivity.this instanceof QRCode )
                        ((QRCode)BaseActivity.this).reload(false);

                    uibFiltre.setLibelleFiltre();

                    MiscHelper.EnableScreenOrientation(BaseActivity.this); // On remet le changement d'orientation de l'écran
                }
            };
        }.start();
	} 
    //endregion

    //region CustomToast
    public void showCustomToastMessage(String message){
        // Builds the toast view from custom_toast; it touches views, so callers must be on the UI
        // thread, as the synchronisation handler is.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,null);

        TextView text = (TextView) layout.findViewById(R.id.textCustomToast);

        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // position = bas de l'écran
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    //endregion

    //region Double-click to quit
    @Override
    public void onBackPressed() {
        terminateApp();
    }

    /**
     * First call shows a hint and arms finish, cleared by a background thread after 3.5 seconds. A
     * second call within that time finishes the activity, unless the user is logged in and some
     * entry of Session.Pointages.Data has SentToWS false, in which case it asks whether to
     * synchronise first.
     */
    public void terminateApp() {
        if (finish) {
            boolean pointagesASynchro = false;
            if(Session.logged) {
                for (int i = 0; i < Session.Pointages.Data.size(); i++) {
                    // Si un pointage n'a pas été envoyé au WS
                    if (!Session.Pointages.Data.get(i).SentToWS) {
                        pointagesASynchro = true;
                        break;
                    }
                }
            }

            if(pointagesASynchro) { // Si on a encore des pointages à synchro, on propose de synchro
                showAlertDialogSynchro();
            }
            else {
                finish();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Appuyez une autre fois pour quitter", Toast.LENGTH_LONG).show();
            finish = true;
            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(3500);
                    BaseActivity.this.finish = false;
                }
            }.start();
        }
    }
    //endregion

    //region AlertDialogSynchro
    public void showAlertDialogSynchro() {
        // Not cancelable, so the user must pick Oui or Non. Oui sends this activity's
        // pointagesNotSent on a worker thread; result 0 or 1 shows a toast, any other value shows
        // none, and the activity finishes either way.
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Voulez-vous synchroniser avant de quitter ?")
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {

                        new Thread() {
                            @Override
                            public void run() {
                                int r = ConnectionManager.EnvoiPointages(BaseActivity.this, pointagesNotSent, 1);
                                switch (r) {
                                    case 0:
                                        // The call runs on the worker thread, so the toast goes
                                        // through showToast, which posts to the UI thread.
                                        showToast("Pointages envoyés au WS");
                                        break;
                                    case 1:
                                        showToast("Connexion impossible, pointages stockés");
                                        break;
                                }
                                dialog.dismiss();
                                finish();
                            }
                        }.start();
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }
    //endregion

    //region AlerDialog MainPwd
    public void showAlertDialogMainPwd(Context context, boolean reload) {
        final EditText inputMainPwd = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Suggestions are turned off and PasswordTransformationMethod masks the typed characters.
        inputMainPwd.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputMainPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        inputMainPwd.setLayoutParams(lp);
        if( Session.Config.ModeDemo )
            inputMainPwd.setHint("Jalveno");

        final AlertDialog dialogPwdCMO = new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Mot de passe périphérique")
                .setView(inputMainPwd)
                .setCancelable(false)
                .setPositiveButton("OK",null)
                .setNegativeButton("Annuler", null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is acted on only at key up and when not cancelled, so one press
                        // counts once toward terminateApp's double-press rule; the dialog is not
                        // cancelable, so Back never closes it.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                            terminateApp();
                        return false;
                    }
                })
                .show();

        dialogPwdCMO.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enterPwd = inputMainPwd.getText().toString();
                // For non-demo use, PasswordPrincipal must hold the same form of hash this call
                // returns, or no password matches; in demo mode the hash is computed but not used.
                String hash = HashMessage.HashMessageToSHA_512(enterPwd); // Hachage SHA512
                if(Session.Config.ModeDemo) // Si mode démo, tout mot de passe est accepté
                {
                    dialogPwdCMO.dismiss();
                    onPwdPrincipalOK(reload);
                }
                else if (hash.equals(Session.profil.PasswordPrincipal)) {
                    dialogPwdCMO.dismiss();
                    onPwdPrincipalOK(reload);
                } else {
                    // A wrong password clears the field and leaves the dialog open for another
                    // try.
                    Toast.makeText(context, "ERREUR ! Mot de passe incorrect.", Toast.LENGTH_SHORT).show();
                    inputMainPwd.setText("");
                }
            }
        });

        dialogPwdCMO.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Annuler logs the session out and opens Param with request code 3, which
                // onActivityResult ignores; this listener leaves the dialog open.
                Session.logged = false;
                startActivityForResult(new Intent("com.jalveno.concerto.mobilite.Param"), 3);
            }
        });
    }
    //endregion

    //region API
    public abstract void onPwdPrincipalOK(boolean reload);

    /**
     * Lets worker threads, such as the one in showAlertDialogSynchro, show a toast by posting it
     * to the UI thread.
     */
    private void showToast(final String string) {
        runOnUiThread(() -> {
            Toast.makeText(BaseActivity.this, string, Toast.LENGTH_SHORT).show();
        });
    }
    //endregion
}
