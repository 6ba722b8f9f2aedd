/*
 * Shows the people registered for the current pointage date as a list, filtered by a transport
 * sequence and stop and by the session filters, and opens a person's family sheet or pointage
 * sheet when tapped. onCreate either waits for the password dialog or calls proceed. proceed binds
 * the views, fills the sequence spinner, and then either reuses the list kept across a
 * configuration change or builds a new one through RemplitListe. RemplitListe filters, merges and
 * sorts on a worker thread, then posts to a Handler on the calling thread, which installs a fresh
 * adapter and updates the count label. A choice in the spinner is written back into Session.Config
 * as the current sequence and stop. reload runs the same rebuild when returning from other screens
 * or after the password is entered again.
 */
package com.jalveno.concerto.mobilite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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

public class Single extends BaseActivity
{

  /**
   * PRIMARY strength ignores accent and case differences, so "élodie" and "Elodie" compare equal
   * and Sort falls through to its tie-break field.
   */
  StringCollatorComparator comparator = new StringCollatorComparator(Collator.PRIMARY);
  ProgressDialog dialog;
  UIErreur uiErreur;
  ListView lvMain;
  Spinner spSeqArr;
  Button btnSeqArr;
  LinearLayout conteneurTransport;
  Button btnNbElements;
  /**
   * Static, so it is shared with any new instance created after a rotation. RemplitListe sets it
   * and its handler clears it, so at most one rebuild runs at a time.
   */
  static boolean isAlreadyRunning = false;
  // Fiches de pointages;
  Vector<UIPersonne> vect;
  // Contexte de la liste;
  Vector<UIPersonne> listeUIPersonne;


  /**
   * Second value returned by UIPersonne.GetFromListeInscrits; it decides whether uiErreur is
   * shown. Being static, it survives activity recreation.
   */
  static boolean showMessage = false;
  /**
   * Output of the latest RemplitListe after filtering and sorting. The same vector is also stored
   * in listeUIPersonne.
   */
  Vector<UIPersonne> listeFiltree;

  UIPersonneAdapter adapter;

  boolean bspActUniActive = false;
  boolean bspNivClgActive = false;
  /**
   * The first onItemSelected after the listener is attached only sets this flag to true, so the
   * initial selection does not start a second rebuild.
   */
  boolean bspSeqArrActive = false;

  // Filtre d'un lien depuis la cartographie des transports;
  ComboSeqArrData filterSeqArr;

  /**
   * When no password has been entered, the list is not built here; onPwdPrincipalOK(false) calls
   * proceed later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    setContentView(R.layout.single);

    super.onCreate(savedInstanceState);

    // Si pwd pas saisi;
    if (!Session.logged)
      showAlertDialogMainPwd(this, false);
    else
      proceed();
  }

  /**
   * Must run before reload, RemplitListe or the click handlers, because those use the views looked
   * up here and filterSeqArr.
   */
  public void proceed()
  {
    Session.logged = true;
    
    this.uiErreur = (UIErreur) this.findViewById(R.id.uiErreur);
    this.lvMain = (ListView) this.findViewById(R.id.lvMain);
    this.spSeqArr = (Spinner) this.findViewById(R.id.spSeqArr);
    this.btnSeqArr = (Button) this.findViewById(R.id.btnSeqArr);
    this.conteneurTransport = (LinearLayout) this.findViewById(R.id.conteneur_transport);
    this.btnNbElements = (Button) this.findViewById(R.id.btnNbElements);

    // Titre de l'activite;
    this.setActivityTitle();

    // Starts from the no-argument filter. Its IdTjs and IdTja are what RemplitListe passes to
    // TransportData.FiltrerSeqArr.
    this.filterSeqArr = new ComboSeqArrData();

    this.btnSeqArr.setText(this.filterSeqArr.GetLibelleFiltre());

    // Si l'erreur doit etre affichee...?
    this.uiErreur.setVisibility(Single.showMessage ? View.VISIBLE : View.GONE);

    // Remplit le combo des sequences;
    this.filterSeqArr.FillComboSeqArr(this, this.spSeqArr);

    this.spSeqArr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos,
          long id)
      {

        // Pour ne pas executer cet evenement apres le OnCreate();
        if (!Single.this.bspSeqArrActive)
        {
          Single.this.bspSeqArrActive = true;
          return;
        }
        // The spinner's items are ComboSeqArrData objects, so the selected item becomes the new
        // filter as it is.
        Single.this.filterSeqArr = (ComboSeqArrData) Single.this.spSeqArr
            .getItemAtPosition(pos);

        Single.this.RemplitListe(
            Session.Liste.Inscriptions,
            Session.Liste.Transports,
            Session.Liste.Fiches,
            Single.this.filterSeqArr,
            "*");

        Single.this.btnSeqArr.setText(Single.this.filterSeqArr
            .GetLibelleFiltre());
        // Mise a jour de l'action en cours;
        Session.Config.CurrentIdTjs = Single.this.filterSeqArr.IdTjs;
        Session.Config.CurrentLibNomTjs = Single.this.filterSeqArr.LibNomTjs;
        Session.Config.CurrentIdTja = Single.this.filterSeqArr.IdTja;
        Session.Config.CurrentLibNomArr = Single.this.filterSeqArr.LibNomArr;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    // Si pas de transport, et pas de ligne transport;
    if (Session.Liste.Transports == null
        || Session.Liste.Transports.isEmpty())
      this.conteneurTransport.setVisibility(View.GONE);

    // Recupere la liste et le filtre (renvoye par onRetainNonConfigurationInstance)
    try
    {
      // Holds what onRetainNonConfigurationInstance returned before a configuration change, which
      // is the last built list. Reusing it skips the worker thread and the progress dialog.
      if (this.getLastNonConfigurationInstance() != null)
      {
        // Ne detecte pas les evenements avant le onCreate();
        this.bspActUniActive = false;
        this.bspNivClgActive = false;
        this.bspSeqArrActive = false;

        this.listeUIPersonne = (Vector<UIPersonne>) this
            .getLastNonConfigurationInstance();

        this.adapter = new UIPersonneAdapter(this, R.layout.row_single,
            this.listeUIPersonne);
        this.lvMain.setAdapter(this.adapter);
        // The fast-scroll thumb takes its letter sections from UIPersonneAdapter's SectionIndexer
        // methods.
        this.lvMain.setFastScrollEnabled(true); // enables fast scrolling with
        // scroll thumb
        this.AfficheNbElements();
      }
      // Sinon recharge le filtre;
      else
        this.RemplitListe(
            Session.Liste.Inscriptions,
            Session.Liste.Transports,
            Session.Liste.Fiches,
            this.filterSeqArr,
            "*");
    }
    catch (Exception ex)
    {
    }

  }

  /**
   * Builds a title such as "CODE - <pointage date>". When the loaded list belongs to another day
   * than the pointage date, " (Liste du <list date>)" is appended. Both dates are int values
   * compared directly.
   */
  private void setActivityTitle()
  {

    String title = Session.Config.CodPeriph
        + " - "
        + DateHelper.IntDateToString(Session.DatePointage);

    if (Session.Liste.DatJour != Session.DatePointage)
      title += " (Liste du "
          + DateHelper.IntDateToString(Session.Liste.DatJour) + ")";

    this.uibt.setTitle(title);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 0 is the family sheet started in onClickFicheFamille. If the session was logged
    // out in the meantime, the password is asked again with reload=true, which leads back to
    // reload(false).
    if ((requestCode == 0 || requestCode == 2)
        && resultCode == RESULT_OK)
    {
      if (!Session.logged)
        showAlertDialogMainPwd(this, true);
      else
        reload(false);
    }

    // Affiche de la fiche de pointage;
    if (requestCode == 1)
    {
      // reload starts a background rebuild and returns at once. The refresh below acts on the
      // current adapter, and the rebuild's handler replaces that adapter when it finishes.
      this.reload(false);
      if (resultCode == RESULT_OK)
      {
        this.adapter.notifyDataSetChanged();

        // Rafraichit le nombre d'éléments;
        this.AfficheNbElements();
      }
    }
  }

  /**
   * reload=false means proceed has not run yet, so views and the spinner still need setting up.
   * true means they exist and only the data is rebuilt.
   */
  @Override
  public void onPwdPrincipalOK(boolean reload)
  {

    // Si c'est au lancement de l'application;
    if (!reload)
      this.proceed();
    // Sinon si c'est a l'ouverture de l'application;
    else
      this.reload(false);
  }

  /**
   * Recharge la liste
   * 
   * @param forcerRechargement
   *          Si true, enleve les filtres;
   */
  public void reload(boolean forcerRechargement)
  {

    // Titre de l'activite;
    if (Session.Config != null)
      this.setActivityTitle();

    // Prendre en compte le nouveau filtre;
    if (Session.Liste.Inscriptions != null)
      Session.Config.CurrentFiltres.Init(this, forcerRechargement);

    // Remet le combo des sequences;
    if (Session.Liste.Transports != null
        && !Session.Liste.Transports.isEmpty())
    {
      this.filterSeqArr.FillComboSeqArr(this, this.spSeqArr);

      this.conteneurTransport.setVisibility(View.VISIBLE);
    }
    else
      this.conteneurTransport.setVisibility(View.GONE);

    // Nothing is rebuilt when there are no inscriptions and no transports. The current
    // filterSeqArr is kept.
    if (Session.Liste.Inscriptions != null
        || (Session.Liste.Transports != null && !Session.Liste.Transports
            .isEmpty()))
      try
      {
        this.RemplitListe(
            Session.Liste.Inscriptions,
            Session.Liste.Transports,
            Session.Liste.Fiches,
            this.filterSeqArr,
            "*"
            );
      }
      catch (Exception ex)
      {
      }
  }

  /**
   * Called before a configuration change. The vector returned here is picked up by
   * getLastNonConfigurationInstance in proceed.
   */
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Memorise la liste et le filtre;
    return this.listeUIPersonne;
  }

  /**
   * Expects v to sit in a LinearLayout whose second child is a LinearLayout whose first child is a
   * TextView tagged with the row's UIPersonne. The ClassCastException or NullPointerException from
   * any other layout is swallowed by the empty catch.
   */
  public void onClickFicheFamille(final View v) throws Exception
  {
    MiscHelper.VibrateShort(this);

    try
    {
      // Verouille l'orientation;
      MiscHelper.DisableScreenOrientation(this);

      this.mydialog = ProgressDialog.show(this, "",
          "Accès à la fiche famille...", true);

      new Thread()
      {
        // Created while the Thread object is constructed on the calling thread, so handleMessage
        // runs there. It closes the dialog and unlocks orientation once the activity start has
        // been requested.
        private Handler handler = new Handler()
        {
          public void handleMessage(Message msg)
          {
            Single.this.mydialog.dismiss();

            // Deverouille l'orientation;
            MiscHelper.EnableScreenOrientation(Single.this);
          }
        };

        public void run()
        {
          LinearLayout layoutImage = (LinearLayout) v
              .getParent();
          LinearLayout layoutTxt = (LinearLayout) layoutImage
              .getChildAt(1);
          TextView txt = (TextView) layoutTxt.getChildAt(0);

          Intent i = new Intent("com.jalveno.concerto.mobilite.FicheFamille");
          i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

          // putExtra accepts this object only because UIPersonne is Serializable or Parcelable, so
          // the receiving screen gets it through the intent extras.
          i.putExtra("UIPersonne", (UIPersonne) txt.getTag());
          i.putExtra("From", "Single");

          // Request code 0 is handled in onActivityResult by the password check or reload.
          Single.this.startActivityForResult(i, 0);
          Single.this.overridePendingTransition(R.anim.slide_in_left,
              R.anim.slide_out_right);

          handler.sendEmptyMessage(0);
        }
      }.start();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Lance l'accès à la fiche de pointage.
   * 
   * @param view
   * @throws Exception
   */
  public void onClickFichePointage(final View view) throws Exception
  {

    // Si pas permission de pointer;
    if (!this.HasDroitPointage())
      return;

    MiscHelper.VibrateShort(this);

    try
    {
      final LinearLayout layoutImage = (LinearLayout) view
          .getParent();
      final LinearLayout layoutTxt = (LinearLayout) layoutImage
          .getChildAt(1);
      final TextView txt = (TextView) layoutTxt.getChildAt(0);

      // Same tag lookup as onClickFicheFamille. The object is the list item itself, so the IdTja
      // set next stays on that row's UIPersonne.
      final UIPersonne uipersonne = (UIPersonne) txt.getTag();

      uipersonne.IdTja = this.filterSeqArr.IdTja;

      MiscHelper.DisableScreenOrientation(this);

      // A local dialog, separate from the dialog field used by RemplitListe, so the two progress
      // dialogs do not overwrite each other.
      final ProgressDialog mydialog = ProgressDialog.show(this, "",
          "Accès à la fiche de pointage...", true);

      new Thread()
      {
        private Handler handler = new Handler()
        {
          // Runs on the calling thread after run has stored ProcessFichePointage's result in vect.
          // That vector reaches FichePointage through Session.SelectionMultiple, and request code
          // 1 makes onActivityResult reload the list.
          public void handleMessage(Message msg)
          {
            // PRE

            mydialog.dismiss();
            MiscHelper.EnableScreenOrientation(Single.this);

            // ACTION
            Intent i = new Intent("com.jalveno.concerto.mobilite.FichePointage");
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Session.SelectionMultiple = vect;
            Single.this.startActivityForResult(i, 1);
            Single.this.overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
          }
        };

        public void run()
        {
          // The slow lookup runs off the calling thread. Its result goes into the shared field
          // vect, which the handler reads only after the message below.
          vect = ConnectionManager.ProcessFichePointage(Single.this,
              uipersonne.idPer, uipersonne);

          handler.sendEmptyMessage(0);
        }
      }.start();
    }
    catch (Exception ex)
    {
    }

  }

  /**
   * The button only opens the spinner's dropdown; the choice itself arrives through the spinner's
   * OnItemSelectedListener.
   */
  public void onClickSeqArr(View v) throws Exception
  {
    this.spSeqArr.performClick();
  }

  public void onClickProchain(View v) throws Exception
  {
    // Recupere le plus probable arret suivant;
    TrajetSequence ptr = TransportData.FindTrajetSequence();
    // Keeps the current filter when no sequence is found or the sequence has no stops. Otherwise
    // it picks the sequence's first stop. Session.Config's current sequence and stop are written
    // only by the spinner listener.
    if (ptr != null && !ptr.TrajetsArret.isEmpty())
    {
      this.filterSeqArr = new ComboSeqArrData(ptr.IdTjs, ptr.LibNomTjs,
          ptr.TrajetsArret.get(0).IdTja,
          ptr.TrajetsArret.get(0).LibNomArr);
      this.filterSeqArr.FillComboSeqArr(this, this.spSeqArr);

      this.btnSeqArr.setText(this.filterSeqArr.GetLibelleFiltre());
    }
  }

  public void Sort(final String field, List<UIPersonne> vIn)
  {
    // Sorts the given list in place. Called from RemplitListe's worker thread on listeFiltree
    // before it is shown.
    Collections.sort(vIn,
        new Comparator<UIPersonne>()
        {
          public int compare(UIPersonne A, UIPersonne B)
          {
            int retour = 0;

            // With "Nom", "Dupont Léa" and "dupont Adam" tie on Nom at primary strength, so Prenom
            // decides and Adam comes first. "Prenom" reverses the key order, and any other value
            // sorts by Classe, then by Prenom or Nom depending on Session.Config.TriPrenom.
            if (field.equals("Nom"))
            {
              retour = comparator.compare(A.Nom, B.Nom);
              if (retour == 0)
                retour = comparator.compare(A.Prenom, B.Prenom);
            }
            else if (field.equals("Prenom"))
            {
              retour = comparator.compare(A.Prenom, B.Prenom);
              if (retour == 0)
                retour = comparator.compare(A.Nom, B.Nom);
            }
            else
            {
              retour = comparator.compare(A.Classe, B.Classe);
              if (retour == 0)
              {
                if (Session.Config.TriPrenom)
                  retour = comparator.compare(A.Prenom, B.Prenom);
                else
                  retour = comparator.compare(A.Nom, B.Nom);
              }
            }

            return retour;
          }
        });
  }

  /**
   * Remplit la Listbox des inscrits;
   * 
   * @param vInscrits
   *          Liste d'inscrits triees
   * @param fNom
   *          Filtre sur un nom;
   * @param filtreSeqArr
   *          Filtre les trajets;
   */
  public void RemplitListe(final Vector<TTabletInscrit> vInscrits,
      final Vector<TTabletTransport> vTransports,
      final Vector<TTabletPersonne> vFiches,
      final ComboSeqArrData filtreSeqArr, final String fNom)
  {
    // Si deja en cours d'execution, on ne relance pas le process;
    if (Single.isAlreadyRunning)
      return;
    // A call made while a rebuild is running returns here without queuing, so its inscriptions and
    // filter are not applied. The flag is cleared only in the handler below.
    Single.isAlreadyRunning = true;

    // invalide la liste;
    this.lvMain.invalidate();
    // affiche le dialog;
    this.dialog = ProgressDialog.show(this, "", "Création de la liste...",
        true);

    // Verouille l'orientation;
    MiscHelper.DisableScreenOrientation(this);

    new Thread()
    {
      // Created on the calling thread during Thread construction, so handleMessage can touch the
      // views and the dialog. It runs only after run has set listeFiltree and listeUIPersonne.
      private Handler handler = new Handler()
      {
        public void handleMessage(Message msg)
        {
          // The first visible row is read before the adapter is replaced and restored at the end,
          // so the list keeps its scroll position instead of jumping to the top.
          int pos = Single.this.lvMain.getFirstVisiblePosition();

          Single.this.dialog.dismiss();

          Single.this.adapter = new UIPersonneAdapter(Single.this, R.layout.row_single,
              Single.this.listeFiltree);

          Single.this.lvMain.setAdapter(Single.this.adapter);
          Single.this.lvMain.setFastScrollEnabled(true); // enables fast
          // scrolling with scroll
          // thumb
          Single.this.AfficheNbElements();

          // Deverouille l'orientation;
          MiscHelper.EnableScreenOrientation(Single.this);
          Single.isAlreadyRunning = false;

          // Remplit l'erreur;
          Single.this.uiErreur
          .setVisibility(Single.showMessage ? View.VISIBLE : View.GONE);

          // Restaure la position;
          Single.this.lvMain.setSelection(pos);
        }
      };

      // Inscriptions are filtered by activity/unit and level/class, and transports by the chosen
      // sequence and stop. Both are merged with the pointage sheets into UIPersonne rows, narrowed
      // by OnlyPrevus or OnlyPresents, then sorted.
      public void run()
      {
        // Filtre les sequences-arrets;
        Vector<TTabletInscrit> vFiltre = new Vector<TTabletInscrit>();
        vFiltre = TTabletInscrit.FiltreActUniNivClg(vInscrits);

        // Filtre les transports;
        Vector<TTabletTransport> vTrsTmp = new Vector<TTabletTransport>();
        vTrsTmp = TransportData.FiltrerSeqArr(vTransports,
            filtreSeqArr.IdTjs, filtreSeqArr.IdTja);

        // Previsions are requested only when a sequence is chosen; an IdTjs of -1 turns them off.
        boolean showPrev = filtreSeqArr.IdTjs != -1;

        Pair<Vector<UIPersonne>, Boolean> p = UIPersonne.GetFromListeInscrits(
            Single.this,
            vFiltre,
            vTrsTmp,
            vFiches,
            true,
            showPrev);

        Vector<UIPersonne> liste = p.first;
        // Written on the worker thread and read by the handler after the message, to show or hide
        // uiErreur.
        Single.showMessage = p.second;

        // OnlyPrevus is checked first, so it wins when both OnlyPrevus and OnlyPresents are set.
        if (Session.Config.CurrentFiltres.OnlyPrevus)
        {
          Single.this.listeFiltree = new Vector<UIPersonne>();
          for (int i = 0; i < liste.size(); i++)
          {
            UIPersonne ui = liste.elementAt(i);
            if (ui.HasPrevisionsFiltre)
              Single.this.listeFiltree.add(ui);

          }
        }
        else if (Session.Config.CurrentFiltres.OnlyPresents)
        {
          // A deferred hour such as "08:30" becomes 830 for IsPresent. It stays null when no
          // deferred hour is set or it is empty.
          Integer tmpInt = null;
          if (Session.Config.CurrentFiltres.IsHeureDifferee
              && !Session.Config.CurrentFiltres.HeureDifferee
              .isEmpty())
            tmpInt = Integer.parseInt(Session.Config.CurrentFiltres.HeureDifferee
                .replace(":", ""));

          Single.this.listeFiltree = new Vector<UIPersonne>();
          for (int i = 0; i < liste.size(); i++)
          {
            UIPersonne ui = liste
                .elementAt(i);

            // Si cette personne est presente;
            if (ui
                .IsPresent(tmpInt))
              Single.this.listeFiltree.add(ui);

          }
        }
        else
          Single.this.listeFiltree = liste;

        // Reference dans this pour la reutilisation suivant les
        // rotations d'ecran;
        if (Session.Config.TriParClasses)
          Sort("Classe", Single.this.listeFiltree);
        else if (Session.Config.TriPrenom)
          Sort("Prenom", Single.this.listeFiltree);
        else
          Sort("Nom", Single.this.listeFiltree);

        // Shares the same vector as listeFiltree. It is what rotation keeps and what
        // AfficheNbElements counts.
        Single.this.listeUIPersonne = Single.this.listeFiltree;

        handler.sendEmptyMessage(0);
      }
    }.start();
  }

  /**
   * Calcule le nombre d'elements affiches dasn la liste;
   * 
   */
  private void AfficheNbElements()
  {

    // Example: 3 people, 2 with a pointage, gives "3 personnes (2 pointés)" with the bracketed
    // part in small text. 1 person with none gives "1 personne". Needs listeUIPersonne to be set.
    int total = Single.this.listeUIPersonne.size();
    int nbPointe = 0;

    for (int i = 0; i < total; i++)
      if (Single.this.listeUIPersonne.get(i).HasPointage())
        nbPointe++;

    String texte = total + " personne";
    if (total > 1)
      texte += "s";

    if (nbPointe > 0)
      texte += "<small> (" + nbPointe + " pointés)</small>";

    Single.this.btnNbElements.setText(Html.fromHtml(texte));
  }

}
