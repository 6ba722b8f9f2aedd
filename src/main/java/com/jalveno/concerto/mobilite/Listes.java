/*
 * Shows, for the session's pointage date, how many pointages were sent, and lists totals grouped
 * by one criterion chosen by checkbox, filtered by an activity/unit spinner entry or a transport
 * entry. onCreate builds reference lists from the session's inscriptions and transports, fills the
 * spinner and starts fillTopPanel. Picking a spinner entry sets filterActUni and resets the
 * checkboxes through CacherRuptures. The OK button calls RemplitListe, which binds an adapter to
 * the vector that Totalise fills later on the UI thread, through a Handler, after a background
 * thread may swap the local pointages for those fetched from the web service. A menu action purges
 * the device's pointages after confirmation and then refreshes both views.
 */
package com.jalveno.concerto.mobilite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MenuActivity;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.animation.RollAnimation;
import com.jalveno.concerto.objects.Activite;
import com.jalveno.concerto.objects.ClasseGroupe;
import com.jalveno.concerto.objects.Lieu;
import com.jalveno.concerto.objects.Niveau;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TrajetSequence;
import com.jalveno.concerto.objects.TransportData;
import com.jalveno.concerto.objects.Unite;

import java.util.Calendar;
import java.util.Vector;

/**
 * uibt, used for the title in onCreate, is inherited from MenuActivity, since it is not declared
 * here.
 */
public class Listes extends MenuActivity {

  /**
   * Static reference lists are rebuilt from Session.Liste on every onCreate, so each new instance
   * overwrites those left by the previous one.
   */
  static Vector<ClasseGroupe> refClasses;
  static Vector<Lieu> refLieux;
  /**
   * Activities with their units; FillComboActUni turns these into one spinner entry per activity
   * and unit pair.
   */
  static Vector<Activite> refActivites;
  static Vector<Niveau> refNiveaux;
  static Vector<TrajetSequence> refTrajets;
  static Vector<String> refArrets;
  ImageView imgExpand;
  ListView lst;
  Spinner spActUni;
  CheckBox chkClasse, chkLieu, chkNiveau, chkUnite, chkTrajet, chkArret;
  /**
   * Current spinner entry. It stays null until the spinner first reports a selection, and Totalise
   * then skips every pointage.
   */
  ComboActUniData filterActUni;
  ProgressDialog mydialog;
  /**
   * Written by the purge worker thread and read by its Handler only after the worker posts its
   * message.
   */
  boolean purgeOK;
  TextView txtBlocHaut;
  LinearLayout llBlocHaut, llCriteres, llTitre;
  /**
   * Starts true to match the collapse icon set in onCreate; each click on llTitre flips it.
   */
  boolean isExpanded = true;
  /**
   * A single Toast is kept and reused so that a new message replaces the text on screen instead of
   * queueing another toast.
   */
  Toast currentToast;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.listes);
    super.onCreate(savedInstanceState);

    // Title combines the device code with the pointage date formatted by DateHelper.
    uibt.setTitle(Session.Config.CodPeriph + " - Totalisations du " + DateHelper.IntDateToString(Session.DatePointage));

    llBlocHaut = (LinearLayout)findViewById(R.id.llBlocHaut);
    txtBlocHaut = (TextView)findViewById(R.id.txtBlocHaut);
    llCriteres = (LinearLayout)findViewById(R.id.llCriteres);
    llTitre = (LinearLayout)findViewById(R.id.llTitre);
    imgExpand = (ImageView)findViewById(R.id.imgExpand);
    spActUni = (Spinner)findViewById(R.id.spActUni);
    imgExpand.setBackgroundResource(R.drawable.collapse);

    lst = (ListView)findViewById(R.id.lst);

    chkClasse = (CheckBox)findViewById(R.id.chkClasse);
    chkLieu = (CheckBox)findViewById(R.id.chkLieu);
    chkNiveau = (CheckBox)findViewById(R.id.chkNiveau);
    chkUnite = (CheckBox)findViewById(R.id.chkUnite);
    chkTrajet = (CheckBox)findViewById(R.id.chkTrajet);
    chkArret = (CheckBox)findViewById(R.id.chkArret);
    chkClasse.setOnClickListener(checkListener);
    chkLieu.setOnClickListener(checkListener);
    chkNiveau.setOnClickListener(checkListener);
    chkUnite.setOnClickListener(checkListener);
    chkTrajet.setOnClickListener(checkListener);
    chkArret.setOnClickListener(checkListener);
    
    // Clicking the title bar toggles the criteria panel, animating it shut or open and swapping
    // the expand/collapse icon to match the new state.
    llTitre.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if(isExpanded){
          llCriteres.startAnimation(new RollAnimation(1.0f, 1.0f, 1.0f, 0.0f, 200, llCriteres, true));
          isExpanded = false;
          imgExpand.setBackgroundResource(R.drawable.expand);
        } else {
          // The panel is made visible before the opening animation starts, so the roll has a view
          // to draw.
          llCriteres.setVisibility(View.VISIBLE);
          llCriteres.startAnimation(new RollAnimation(1.0f, 1.0f, 0.0f, 1.0f, 200, llCriteres, false));
          isExpanded = true;
          imgExpand.setBackgroundResource(R.drawable.collapse);
        }
      }
    });

    refActivites = TTabletInscrit.ExtractActivites(Session.Liste.Inscriptions);
    refNiveaux = TTabletInscrit.ExtractNiveaux(Session.Liste.Inscriptions);
    refLieux = TTabletInscrit.ExtractLieux(Session.Liste.Inscriptions);
    // The class reference list comes from school classes or from groups, depending on
    // Session.Config.ClasseScol; Totalise and getTotalisations follow the same switch when
    // choosing IdClgScol or IdClg.
    if(Session.Config.ClasseScol)
      refClasses = TTabletInscrit.ExtractClasseScol(Session.Liste.Inscriptions);
    else
      refClasses = TTabletInscrit.ExtractClasseGroupes(Session.Liste.Inscriptions);

    refTrajets = TransportData.ExtractTrajets(Session.Liste.Transports);
    refArrets = TransportData.ExtractArrets(Session.Liste.Transports);

    // The spinner must be filled after refActivites is built, because FillComboActUni iterates
    // over it.
    FillComboActUni(Session.Liste.Inscriptions);
    fillTopPanel();
  }
  
  /**
   * Runs the optional service call off the UI thread, then updates the summary text and frame on
   * the UI thread once the Handler gets its message.
   */
  private void fillTopPanel(){
    new Thread() { 
      // Starts with the local pointages. run() replaces them only when other pointages are to be
      // queried.
      Vector<TabletPointage> pointages = Session.Pointages.Data;
      // Field initializers of this anonymous Thread run on the thread that constructs it, here the
      // UI thread, so this Handler posts to the main looper and may touch views.
      private Handler handler = new Handler() { 
        @Override public void handleMessage(Message msg) {
          int nbpointages = pointages.size();
          int nbpointagesNonEnvoyes = 0;
          // Counts entries whose SentToWS flag is false; the text and background below depend on
          // this count and on the total.
          for(int i=0;i<nbpointages;i++) 
            if(!pointages.get(i).SentToWS)
              nbpointagesNonEnvoyes++;
          if(nbpointages==0){
            txtBlocHaut.setText("Aucun pointage pour le " + DateHelper.IntDateToString(Session.DatePointage) + ".");
            llBlocHaut.setBackgroundResource(R.drawable.bg_cadre_fiche_pers);
          }
          else if(nbpointagesNonEnvoyes>0){
            // Plurals follow the counts, e.g. 3 pointages with 1 unsent gives "Sur 3 pointages
            // effectués pour le …, 1 n'a pas été envoyé." and switches the frame to the alternate
            // background.
            txtBlocHaut.setText("Sur " + nbpointages + " pointage" + (nbpointages>1?"s":"") + " effectué" + (nbpointages>1?"s":"") + " pour le " + DateHelper.IntDateToString(Session.DatePointage) + ", " +
                                nbpointagesNonEnvoyes + " n'" + (nbpointagesNonEnvoyes>1?"ont":"a") + " pas été envoyé" + (nbpointagesNonEnvoyes>1?"s":"") + ".");
            llBlocHaut.setBackgroundResource(R.drawable.bg_cadre_contact_interdit);
          }
          else{
            txtBlocHaut.setText("Tous les pointages du " + DateHelper.IntDateToString(Session.DatePointage) + " ont été envoyés.");
            llBlocHaut.setBackgroundResource(R.drawable.bg_cadre_fiche_pers);
          }
        }
      }; 
      @Override public void run() {
        if(Session.Config.InterrogerAutresPointages){
          // Collects the IdIns of every inscription in the session so the service is asked only
          // about these inscrits.
          Vector<Integer> plageIdIns = new Vector<Integer>();
          for(TTabletInscrit i : Session.Liste.Inscriptions)
            plageIdIns.add(i.IdIns);
          Vector<TabletPointage> resWS = TabletPointage.WS_GetPointages(Listes.this
                                                                       ,plageIdIns);
          // A null result from the service leaves the local pointages in use, so the summary is
          // still shown.
          if(resWS==null) // si pb avec le WS, utiliser les pointages locaux
            resWS=Session.Pointages.Data;
          pointages = resWS;
        }
        // The message is sent whether or not the service was queried, so the panel is always
        // refreshed.
        handler.sendEmptyMessage(0); 
      } 
    }.start();
  }

  /**
   * One spinner entry. IdAct and IdUni of -1 mark the Transports entry, and toString picks its
   * label from these sentinel values.
   */
  private class ComboActUniData{
    public int IdAct, IdUni;
    public String LibNomAct, LibNomUni;

    public ComboActUniData(int idAct, String libNomAct, int idUni, String libNomUni){
      IdAct = idAct;
      IdUni = idUni;
      LibNomAct = libNomAct;
      LibNomUni = libNomUni;
    }

    public String toString(){
      // Examples: (-1,-1) shows only LibNomAct ("Transports"); (5,-2) shows only the activity
      // name; (5,-1) appends " / <Arrivée-Départ>"; (5,7) shows "activity / unit".
      if(IdAct!=-1 && IdUni == -2 || IdAct==-1 && IdUni==-1)
        return LibNomAct;
      else if(IdAct!=-1 && IdUni==-1)
        return LibNomAct + " / <Arrivée-Départ>";
      else
        return LibNomAct + " / " + LibNomUni;
    }
  };

  private void FillComboActUni(Vector<TTabletInscrit> inscrits){

    ArrayAdapter<ComboActUniData> adapterActUni = new ArrayAdapter<ComboActUniData>(this, android.R.layout.simple_spinner_item);

    // Without transports, the trajet and arrêt checkboxes are hidden and no Transports entry
    // exists. Otherwise that entry is added first and so sits at position 0 of the spinner.
    if(Session.Liste.Transports.isEmpty()){
      chkTrajet.setVisibility(View.GONE);
      chkArret.setVisibility(View.GONE);
    }
    else{ // on ajoute une entrée spécifique aux transports pour filtrer avec les critères trajet/arrêt
      adapterActUni.add(new ComboActUniData(-1, "Transports", -1, ""));
    }

    // Adds one entry per unit of each activity, in the order of refActivites and of each
    // activity's Unites.
    for(int i=0;i<refActivites.size();i++){
      Activite act = refActivites.get(i);
      for(int j=0;j<act.Unites.size();j++){
        Unite uni = act.Unites.get(j);
        adapterActUni.add(new ComboActUniData(act.idAct, act.LibNomAct, uni.idUni, uni.LibNomUni));
      }
    }

    // The spinner's initial selection of its first entry also fires the listener below, which sets
    // filterActUni and the default criterion before the user presses OK.
    spActUni.setAdapter(adapterActUni);
    // This listener is the only place filterActUni is set. CacherRuptures reads it after a
    // selection; Totalise finds no pointage while it is still null (an empty spinner).
    spActUni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
        filterActUni = (ComboActUniData)spActUni.getItemAtPosition(spActUni.getSelectedItemPosition());
        CacherRuptures();
      }
      public void onNothingSelected (AdapterView<?> arg0) {}
    });
  }
    
  /**
   * Shows only the checkboxes that apply to the chosen entry and pre-checks exactly one of them.
   * Only one ever stays checked, as checkListener also keeps.
   */
  private void CacherRuptures(){

    // The Transports entry defaults to grouping by trajet; any activity entry defaults to grouping
    // by classe.
    if(filterActUni.IdAct==-1 && filterActUni.IdUni==-1){ // on affiche seulement les critères trajet/arrêt
      chkClasse.setVisibility(View.GONE);
      chkLieu.setVisibility(View.GONE);
      chkNiveau.setVisibility(View.GONE);
      chkUnite.setVisibility(View.GONE);

      chkTrajet.setVisibility(View.VISIBLE);
      chkArret.setVisibility(View.VISIBLE);

      chkClasse.setChecked(false);
      chkLieu.setChecked(false);
      chkNiveau.setChecked(false);
      chkUnite.setChecked(false);
      
      chkTrajet.setChecked(true);
      chkArret.setChecked(false);
    }
    else{
      chkClasse.setVisibility(View.VISIBLE);
      chkLieu.setVisibility(View.VISIBLE);
      chkNiveau.setVisibility(View.VISIBLE);
      chkUnite.setVisibility(View.VISIBLE);

      chkTrajet.setVisibility(View.GONE);
      chkArret.setVisibility(View.GONE);

      chkClasse.setChecked(true); // on pré-sélectionne classe
      chkLieu.setChecked(false);
      chkNiveau.setChecked(false);
      chkUnite.setChecked(false);
      
      chkTrajet.setChecked(false);
      chkArret.setChecked(false);
    }
  }

  /**
   * Clicking llTitre toggles the criteria panel, so it collapses when open, before the list is
   * shown and rebuilt.
   */
  public void onClickbtnOK(View v){
    llTitre.performClick();
    lst.setVisibility(View.VISIBLE);
    RemplitListe();
  }

  /**
   * The adapter wraps the vector Totalise returns, which is still empty at this point. The Handler
   * later fills that same vector and notifies this adapter, which is already set, since the
   * message is handled only after this method returns to the main looper.
   */
  private void RemplitListe(){
    Vector<UITotalisation> tot= Totalise();  
    PointagesGridAdapter pga = new PointagesGridAdapter(this, R.layout.row_total, tot);
    lst.setAdapter(pga);
  }

  /**
   * Returns an empty vector at once. It is filled later on the UI thread by the handler, after the
   * optional service call in run(), which then tells the list's adapter. One total is kept per
   * value of the single checked criterion.
   */
  private Vector<UITotalisation> Totalise() {
    final Vector<UITotalisation> tot = new Vector<UITotalisation>();
    new Thread() {
      // Same source rule as in fillTopPanel: local pointages unless run() replaces them with the
      // service result.
      Vector<TabletPointage> pointages = Session.Pointages.Data;
      private Handler handler = new Handler() { 
        @Override public void handleMessage(Message msg) {
          for(int i=0;i<pointages.size();i++){
            TabletPointage p = pointages.get(i);
            // Entries of another activity are skipped, and all of them when the spinner is empty.
            // Entries of another unit are skipped unless the selection's IdUni is -2.
            if(filterActUni==null || p.IdAct!=filterActUni.IdAct) continue; // ne pas prendre en compte les pointages concernant une autre activité sélectionnée
            // With IdUni of -2 every unit of the activity is kept; otherwise only pointages of the
            // selected unit, including -1 for the Transports entry, pass.
            if(p.IdUni!=filterActUni.IdUni && filterActUni.IdUni!=-2) continue; // ne pas prendre en compte les pointages concernant une autre unité sélectionnée, si entrée/sortie non sélectionnée

            // Finds totals already matching p on the checked criterion. An empty result means p
            // opens a new total, one match updates it, and two matches can only come from grouping
            // by arrêt.
            Vector<UITotalisation> alreadyCounted = getTotalisations(tot, p);
            if(alreadyCounted.isEmpty()){ // si pas déjà compté
              // A new total records only the key of the checked criterion; the other keys stay at
              // their UITotalisation defaults.
              UITotalisation utl = new UITotalisation();
              utl.idAct = p.IdAct;
              utl.idUni = p.IdUni;
              if(chkLieu.isChecked())
                utl.idLie = p.IdLie;
              if(chkClasse.isChecked() && !Session.Config.ClasseScol)
                utl.idClg = p.IdClg;
              if(chkClasse.isChecked() && Session.Config.ClasseScol)
                utl.idClg = p.IdClgScol;
              if(chkNiveau.isChecked())
                utl.idNiv = p.IdNiv;
              if(chkTrajet.isChecked())
                utl.idTjs = p.IdTjs;
              
              // Pointages with a unit are handled first, then transport ones (IdTjs set), then
              // hourly ones. For transport or hourly pointages that are not réalisé, the total is
              // still added, with no pointage list.
              if(p.IdUni!=-1){ // p concerne une unité
                if(p.TypConsoTap.equals("R")){ // p est un pointage d'entrée/sortie unité
                  utl.pointagesRealU = new Vector<UITotalisation.InscritPointages>();
                  utl.pointagesRealU.add(new UITotalisation.InscritPointages(p.IdIns, p.NbConsoTap, p.HeuPointageTap));                }
                else{ // p est un pointage prévisionnel
                  utl.pointagesPrevU = new Vector<UITotalisation.InscritPointages>();
                  utl.pointagesPrevU.add(new UITotalisation.InscritPointages(p.IdIns, p.NbConsoTap, p.HeuPointageTap));                }
              }
              else if(p.IdTjs!=-1){ // p concerne un transport
                if(p.TypConsoTap.equals("R")){ // p est un pointage transport réalisé
                  utl.pointagesRealT = new Vector<UITotalisation.InscritPointages>();
                  if(chkArret.isChecked()){ // pour arrêt
                    // By arrêt, this total is labelled with the boarding stop and the person is
                    // flagged as boarding (true).
                    utl.LibNomArr = TransportData.GetTrajetArretByIdPas(p.IdPasMontee).LibNomArr;
                    if(p.IdPasDescente!=-1 && p.IdPasMontee != p.IdPasDescente){ // dans ce cas, l'inscrit a un pas par aller et un pour le retour
                      UITotalisation autreArret = new UITotalisation(); // donc sa présence compte dans deux arrêts
                      autreArret.LibNomArr = TransportData.GetTrajetArretByIdPas(p.IdPasDescente).LibNomArr;
                      autreArret.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, false,1));
                      tot.add(autreArret);
                    }
                    utl.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, true,1));
                  }
                  else
                    utl.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, null,(p.IdPasDescente==-1?1:2)));
                }
              }
              else if(p.TypConsoTap.equals("R")){ // p est un pointage horaire réalisé
                // Hourly count defaults to 2 and drops to 1 in the cases below.
                int nbHeuresPointage = 2;
                // calculer le nombre d'heure réel de pointage
                if(p.HeuPsoTap!=null && !p.HeuPsoTap.equals("")){
                  int heurSouhait = Integer.parseInt(p.HeuPsoTap);
                  TTabletCapacite capInsc = TTabletCapacite.GetCapaciteBorneFinByIdInsAndHeurPso(p.IdIns, heurSouhait);
                  if(capInsc!=null && capInsc.HeuFinCct!=null && !capInsc.HeuFinCct.equals("")){
                    Calendar c = Calendar.getInstance();
                    // Time of day as HHMM, e.g. 14:35 gives 1435. Against a HeuFinCct of "1600",
                    // 1435 is lower, so only one hour is counted.
                    int HeuCour = c.get(Calendar.HOUR_OF_DAY)*100 + c.get(Calendar.MINUTE);
                    if(HeuCour<Integer.parseInt(capInsc.HeuFinCct)) // une seule heure tant que l'heure de fin n'est pas atteinte
                      nbHeuresPointage=1;
                  }
                }
                else if(p.HeuDebTap == null || p.HeuDebTap.equals("") || p.HeuFinTap == null || p.HeuFinTap.equals("")) // heure de début ou de fin non saisie
                  nbHeuresPointage=1;
                utl.pointagesRealH = new Vector<UITotalisation.InscritPointages>();
                utl.pointagesRealH.add(new UITotalisation.InscritPointages(p.IdIns, nbHeuresPointage));
              }
              tot.add(utl);
            }
            // si le p a déjà été compté dans la totalisation
            else{
              // One matching total: merge p into it. Units keep the latest count per inscrit,
              // transports append, and hours accumulate.
              if(alreadyCounted.size()==1){ // si une seule totalisation existe pour le pointage
              UITotalisation pointageDansTotalisation = alreadyCounted.get(0);
                if(p.IdUni!=-1){ // p concerne une unité
                  if(p.TypConsoTap.equals("R")){ // p est un pointage d'entrée/sortie unité
                    for(int j=0;j<pointageDansTotalisation.pointagesRealU.size();j++){
                      if(pointageDansTotalisation.pointagesRealU.get(j).idIns == p.IdIns){
                        // When the stored entry for this inscrit is earlier (HHMM compared as
                        // integers) than p, its count is replaced by p's NbConsoTap, so the latest
                        // pointage of the day wins.
                        if(Integer.parseInt(pointageDansTotalisation.pointagesRealU.get(j).heuPointage) < Integer.parseInt(p.HeuPointageTap))
                          pointageDansTotalisation.pointagesRealU.get(j).nbPointages = p.NbConsoTap;
                      }
                    }
                    // The probe with a zero count is compared through InscritPointages equality,
                    // so p's inscrit is appended only if no equal entry is already in the list.
                    if(!pointageDansTotalisation.pointagesRealU.contains(new UITotalisation.InscritPointages(p.IdIns, 0.0)))
                      pointageDansTotalisation.pointagesRealU.add(new UITotalisation.InscritPointages(p.IdIns, p.NbConsoTap, p.HeuPointageTap));                }
                  else{ // p est un pointage prévisionnel
                    for(int j=0;j<pointageDansTotalisation.pointagesPrevU.size();j++){
                      if(pointageDansTotalisation.pointagesPrevU.get(j).idIns == p.IdIns){
                        if(Integer.parseInt(pointageDansTotalisation.pointagesPrevU.get(j).heuPointage) < Integer.parseInt(p.HeuPointageTap))
                          pointageDansTotalisation.pointagesPrevU.get(j).nbPointages = p.NbConsoTap;
                      }
                    }
                    if(!pointageDansTotalisation.pointagesPrevU.contains(new UITotalisation.InscritPointages(p.IdIns, 0.0)))
                      pointageDansTotalisation.pointagesPrevU.add(new UITotalisation.InscritPointages(p.IdIns, p.NbConsoTap, p.HeuPointageTap));                }
                }
                else if(p.IdTjs!=-1){ // p concerne un transport
                  if(p.TypConsoTap.equals("R")){ // p est un pointage transport réalisé
                    if(chkArret.isChecked()){ // pour arrêt
                      // The montée flag is true when the matched total is the boarding stop, so
                      // the same person shows as boarding on one total and descending on the
                      // other, which is the stop the matched total is not.
                      boolean pointageMontee = pointageDansTotalisation.LibNomArr.equals(TransportData.GetTrajetArretByIdPas(p.IdPasMontee).LibNomArr);
                      pointageDansTotalisation.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, pointageMontee,1));
                      if(p.IdPasDescente!=-1 && p.IdPasMontee != p.IdPasDescente){ // dans ce cas, l'inscrit a un pas par aller et un pour le retour
                        UITotalisation autreArret = new UITotalisation(); // donc sa présence compte dans deux arrêts
                        autreArret.LibNomArr = TransportData.GetTrajetArretByIdPas(pointageMontee ? p.IdPasDescente : p.IdPasMontee).LibNomArr;
                        autreArret.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, !pointageMontee,1));
                        tot.add(autreArret);
                      }
                    }
                    else // pour trajet
                      pointageDansTotalisation.pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer,null,(p.IdPasDescente==-1?1:2)));
                  }
                }
                else if(p.TypConsoTap.equals("R")){ // p est un pointage horaire réalisé
                  // Same hour rule as for a new total: 2 by default, 1 while the end of the booked
                  // slot is not reached or when start or end time is missing.
                  int nbHeuresPointage = 2;
                  // calculer le nombre d'heure réel de pointage
                  if(p.HeuPsoTap!=null && !p.HeuPsoTap.equals("")){
                    int heurSouhait = Integer.parseInt(p.HeuPsoTap);
                    TTabletCapacite capInsc = TTabletCapacite.GetCapaciteBorneFinByIdInsAndHeurPso(p.IdIns, heurSouhait);
                    if(capInsc!=null && capInsc.HeuFinCct!=null && !capInsc.HeuFinCct.equals("")){
                      Calendar c = Calendar.getInstance();
                      int HeuCour = c.get(Calendar.HOUR_OF_DAY)*100 + c.get(Calendar.MINUTE);
                      if(HeuCour<Integer.parseInt(capInsc.HeuFinCct)) // une seule heure tant que l'heure de fin n'est pas atteinte
                        nbHeuresPointage=1;
                    }
                  }
                  else if(p.HeuDebTap == null || p.HeuDebTap.equals("") || p.HeuFinTap == null || p.HeuFinTap.equals(""))
                    nbHeuresPointage=1;
                  // Unlike unit pointages, hourly counts add up, e.g. two réalisé pointages of 1
                  // and 2 hours for one inscrit total 3.
                  for(int j=0;j<pointageDansTotalisation.pointagesRealH.size();j++){
                    if(pointageDansTotalisation.pointagesRealH.get(j).idIns == p.IdIns)                    
                      pointageDansTotalisation.pointagesRealH.get(j).nbPointages += nbHeuresPointage;
                  }
                  if(!pointageDansTotalisation.pointagesRealH.contains(new UITotalisation.InscritPointages(p.IdIns, 0.0)))
                    pointageDansTotalisation.pointagesRealH.add(new UITotalisation.InscritPointages(p.IdIns, nbHeuresPointage));
                }
              }
              
              // peut exister 2 totalisations dans ce cas par défaut pour transport par arrêt (ces totalisations n'existent que si case arrêt cochée)
              // donc si p n'est pas associé à ces totalisations, il est forcément associé à aucune totalisation, on continue ici seulement si on est dans ce cas
              else if(p.IdTjs!=-1){ // p concerne un transport
                if(p.TypConsoTap.equals("R")){ // p est un pointage transport réalisé
                  // The two matches are the totals of the boarding and descent stops. The person
                  // is flagged boarding on the first if its label is the boarding stop, and gets
                  // the opposite flag on the second.
                  boolean pointageMontee = alreadyCounted.get(0).LibNomArr.equals(TransportData.GetTrajetArretByIdPas(p.IdPasMontee).LibNomArr);
                  alreadyCounted.get(0).pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, pointageMontee,1));
                  alreadyCounted.get(1).pointagesRealT.add(new UITotalisation.InscritPointages(p.IdPer, !pointageMontee,1));
                }
              }
            }
          }
          ((PointagesGridAdapter) lst.getAdapter()).notifyDataSetChanged();
          // Runs after the loop, so the message appears only when the whole filtered set yields no
          // total.
          if(tot.size()==0)
            showToast("Aucun pointage ne correspond aux critères");
        }
      }; 
      @Override public void run() {
        if(Session.Config.InterrogerAutresPointages){
          Vector<Integer> plageIdIns = new Vector<Integer>();
          for(TTabletInscrit i : Session.Liste.Inscriptions)
            plageIdIns.add(i.IdIns);
          Vector<TabletPointage> resWS = TabletPointage.WS_GetPointages(Listes.this
                                                                       ,plageIdIns);
          if(resWS==null) // si pb avec le WS, utiliser les pointages locaux
            resWS=Session.Pointages.Data;
          pointages = resWS;
        }
        handler.sendEmptyMessage(0); 
      } 
    }.start();
    return tot;
  }

  /**
   * Returns every total matching the pointage on the checked criterion. Classe, niveau, lieu and
   * unité also require the same activity, while trajet and arrêt do not. By stop, a total is
   * returned once even when both stop names are equal.
   */
  private Vector<UITotalisation> getTotalisations(Vector<UITotalisation> tots, TabletPointage pointage){

    Vector<UITotalisation> result = new Vector<UITotalisation>();
    
    for(int i=0;i<tots.size();i++){
      
      if(chkClasse.isChecked()
         && tots.get(i).idAct==pointage.IdAct
         && tots.get(i).idClg==(Session.Config.ClasseScol?pointage.IdClgScol:pointage.IdClg))
        result.add(tots.get(i));

      if(chkNiveau.isChecked()
         && tots.get(i).idAct==pointage.IdAct
         && tots.get(i).idNiv==pointage.IdNiv)
        result.add(tots.get(i));

      if(chkLieu.isChecked()
         && tots.get(i).idAct==pointage.IdAct
         && tots.get(i).idLie==pointage.IdLie)
        result.add(tots.get(i));

      if(chkUnite.isChecked()
         && tots.get(i).idAct==pointage.IdAct
         && tots.get(i).idUni==pointage.IdUni)
        result.add(tots.get(i));

      if(chkTrajet.isChecked()
         && tots.get(i).idTjs==pointage.IdTjs){
        result.add(tots.get(i));
      }

      if(chkArret.isChecked()){
        // The boarding stop name is looked up for every total, before any comparison.
        String LibNomArrMon = TransportData.GetTrajetArretByIdPas(pointage.IdPasMontee).LibNomArr;
        if(tots.get(i).LibNomArr.equals(LibNomArrMon))
          result.add(tots.get(i));
        // A descent stop of -1 means no descent, so only the boarding stop can match.
        if(pointage.IdPasDescente!=-1){
          String LibNomArrDes = TransportData.GetTrajetArretByIdPas(pointage.IdPasDescente).LibNomArr;
          if(tots.get(i).LibNomArr.equals(LibNomArrDes) && !LibNomArrDes.equals(LibNomArrMon))
            result.add(tots.get(i));
        }
      }
    }
    return result;
  }
  
  /**
   * Must run on the UI thread; here it is called only from the Totalise Handler.
   */
  private void showToast(String txt){
    if(currentToast == null) {
      currentToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
      currentToast.setGravity(Gravity.CENTER, 0, 0);
    }else{
      currentToast.setText(txt);
    }
    currentToast.show();
  }
  
  /**
   * Makes the checkboxes act like radio buttons: after any click only the clicked box is checked,
   * even when the click has just cleared it.
   */
  private View.OnClickListener checkListener = new View.OnClickListener() {
    public void onClick(View v) {
      CheckBox chk = (CheckBox)v;
      chkClasse.setChecked(false);
      chkNiveau.setChecked(false);
      chkLieu.setChecked(false);
      chkUnite.setChecked(false);
      chkTrajet.setChecked(false);
      chkArret.setChecked(false);
      chk.setChecked(true);
    }
  };

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.listesmenu, menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the delete_pointages item is handled here; any other item returns false.
    switch (item.getItemId()){
      case R.id.delete_pointages: 
        DoPurge();
        return true;
    }
    return false;
  }

  /**
   * Asks for confirmation first. Both dialog buttons share one listener, and only the positive
   * button starts the purge.
   */
  public void DoPurge() {
    DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE){ // lancer la purge
          // Orientation stays locked while the progress dialog shows and is unlocked in the
          // Handler once the purge ends.
          MiscHelper.DisableScreenOrientation(Listes.this);
          mydialog = ProgressDialog.show(Listes.this, "", "Purge en cours...", true );
          new Thread() { 
            private Handler handler = new Handler() { 
              @Override public void handleMessage(Message msg) {
                mydialog.dismiss();
                MiscHelper.EnableScreenOrientation(Listes.this);

                String txt = "";
                if(purgeOK){
                  // After a successful purge, the summary panel and the list are recomputed from
                  // the current pointages.
                  fillTopPanel();
                  RemplitListe();
                  setResult(RESULT_OK);
                  txt = "Purge effectuée avec succès !";
                }
                else
                  txt += "\nProblème lors de la purge des pointages";
                
                Toast toasty = Toast.makeText(Listes.this, txt, Toast.LENGTH_SHORT);
                toasty.setGravity(Gravity.CENTER, 0, 0);
                toasty.show();
                
              }  
            }; 
            @Override public void run() {
              // The purge runs on the worker thread, and its result goes through purgeOK to the
              // Handler, which runs on the UI thread.
              purgeOK = TabletPointage.PurgePointages(Listes.this);
              handler.sendEmptyMessage(0); 
            } 
          }.start();
          // The result is set as soon as the purge starts, before the worker reports its outcome.
          setResult(RESULT_OK, null);
        }
      }
    };
    // The message warns that every pointage on the device not yet sent will be deleted.
    new AlertDialog.Builder(this)
    .setMessage("Vous êtes sur le point de purger les pointages.\n\nTous les pointages du périphérique qui n'ont pas encore été envoyés seront supprimés.\n\nSouhaitez-vous continuer ?")
      .setPositiveButton("Continuer", diocl)
      .setNegativeButton("Annuler", diocl)
      .show();
  }
}
