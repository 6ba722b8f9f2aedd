/*
 * Holds one set of list filters: the selected activity/unit rows, the selected level/class-group
 * rows, and the expected/present and time options. XStream persists the selections and options.
 * The full lists marked @XStreamOmitField are rebuilt from Session.Liste.Inscriptions by Init or
 * InitFromConfig, which must run before the Contains and GetLibelle methods read them. Both entry
 * points rebuild the full lists first and then reconcile the saved selection against them.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;

import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.Activite;
import com.jalveno.concerto.objects.ActiviteUnite;
import com.jalveno.concerto.objects.ClasseGroupe;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Lieu;
import com.jalveno.concerto.objects.Niveau;
import com.jalveno.concerto.objects.NiveauClasseGroupe;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.Unite;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FiltresData {
    public FiltresData(){
        this(false);
    }

    /**
     * Selections start empty rather than null. InitFromConfig then resets them to everything
     * through the empty check in its match methods, while Init without restart keeps them empty.
     */
    public FiltresData(boolean OnlyPrevus){
        this.OnlyPrevus = OnlyPrevus;
        this.OnlyPresents = IsHeureDifferee = false;
        HeureDifferee = null;
        this.ActivitiesUnitesSelected = new Vector<ActiviteUnite>();
        this.NiveauxClgSelected = new Vector<NiveauClasseGroupe>();
    }

    /**
     * After rebuilding the full lists, maps the saved selection onto them by equals, so kept
     * entries become full-list instances. A null or empty selection, or one where nothing matches,
     * falls back to everything. Unlike Init, nothing is saved here.
     */
    public void InitFromConfig(){
        InitAllActUni();
        InitAllNivClg();

        if (this.ActivitiesUnitesSelected == null)
            RAZFiltreActivite();
        else
            matchActivitiesUniteSelectedFromConfig();

        if (this.NiveauxClgSelected == null)
            RAZFiltreNiveauxClg();
        else
            matchNiveauxClgSelectedFromConfig();

        IsLoadedFromConfig = true;
    }

    /**
     * Selects everything on restart or when a selection is null. Otherwise drops saved entries
     * whose id pair is no longer listed. It then writes Session.Config out.
     */
    public void Init(Context ctx, boolean isRestart){
        InitAllActUni();
        InitAllNivClg();

        if (isRestart || ActivitiesUnitesSelected == null)
            RAZFiltreActivite();
        else
            RemoveActUniSelectedNotExist();

        if (isRestart || NiveauxClgSelected == null)
            RAZFiltreNiveauxClg();
        else
            RemoveNivClgSelectedNotExist();

        Config.SauverConfig(ctx, Session.Config);
    }

    private void InitAllActUni() {
        // Extraction de la liste des activités des inscriptions
        Vector<Activite> activites = TTabletInscrit.ExtractActivites(Session.Liste.Inscriptions);

        // Chargement dans la collection des couples activités/unités 
        this.AllActivitiesUnites = new Vector<ActiviteUnite>();
        // Each activity yields one row with IdUni -2, flagged HasMultiUnites when it has more than
        // one unit, and only those activities also get one row per unit. Example: A with units u1
        // and u2 gives (A,-2,true), (A,u1,true), (A,u2,true), while B with one unit gives only
        // (B,-2,false).
        for (int iAct = 0; iAct < activites.size(); iAct++) {
            Activite act = activites.get(iAct);
            this.AllActivitiesUnites.add(new ActiviteUnite(act.idAct, act.CodAct, act.LibNomAct, -2, "", act.Unites.size() > 1));

            if (act.Unites.size() > 1){
                for (int iUni = 0; iUni < act.Unites.size(); iUni++)
                {
                    Unite uni = act.Unites.get(iUni);
                    this.AllActivitiesUnites.add(new ActiviteUnite(act.idAct, act.CodAct, act.LibNomAct, uni.idUni, uni.LibNomUni, true));
                }
            }
        }
    }

    private void InitAllNivClg(){
        // Extraction de la liste des niveaux des inscriptions
        Vector<Niveau> niveaux = TTabletInscrit.ExtractNiveaux(Session.Liste.Inscriptions);

        // Extraction de la liste des groupes de classe des inscriptions
        Vector<ClasseGroupe> cgl = null;
        Vector<Lieu> lieux = null;
        // Exactly one source is chosen, tested in this order, with class groups as the fallback.
        // Places go into the IdClg slot, so the rest of the class treats them like class groups.
        if (Session.Config.ClasseScol)
            cgl = TTabletInscrit.ExtractClasseScol(Session.Liste.Inscriptions);
        else if (Session.Config.LieuScol)
            lieux = TTabletInscrit.ExtractLieuxScolaires(Session.Liste.Inscriptions);
        else if (Session.Config.LieuInscr)
            lieux = TTabletInscrit.ExtractLieuxInscriptions(Session.Liste.Inscriptions);
        else
            cgl = TTabletInscrit.ExtractClasseGroupes(Session.Liste.Inscriptions);

        // Chargement dans la collection des couples niveaux/classesGroupes 
        this.AllNiveauxClg = new Vector<NiveauClasseGroupe>();

        // The layout is a leading (0,-1) row, then one row per level with IdClg -1. When a class
        // or place source was chosen, a (-1,0) row follows, then one row per entry with IdNiv -1.
        this.AllNiveauxClg.add(new NiveauClasseGroupe(0,"", -1,""));
        for (int iNiv = 0; iNiv < niveaux.size(); iNiv++)
        {
            Niveau niv = niveaux.get(iNiv);
            this.AllNiveauxClg.add(new NiveauClasseGroupe(niv.idNiv, niv.LibNomNiv, -1,""));
        }

        if (cgl != null){
            this.AllNiveauxClg.add(new NiveauClasseGroupe(-1, "", 0, ""));
            for (int iClg = 0; iClg < cgl.size(); iClg++)
            {
                ClasseGroupe clg = cgl.get(iClg);
                this.AllNiveauxClg.add(new NiveauClasseGroupe(-1, "", clg.idClg, clg.LibNomClg));
            }
        }
        else if (lieux != null){
            this.AllNiveauxClg.add(new NiveauClasseGroupe(-1, "", 0, ""));
            for (int iClg = 0; iClg < lieux.size(); iClg++)
            {
                Lieu lie = lieux.get(iClg);
                this.AllNiveauxClg.add(new NiveauClasseGroupe(-1, "", lie.idLie, lie.LibNomLie));
            }
        }
    }

    public void matchActivitiesUniteSelectedFromConfig(){
        if (ActivitiesUnitesSelected.size() == 0){
            RAZFiltreActivite();
            return;
        }
        Vector<ActiviteUnite> newSelection = new Vector<ActiviteUnite>();
        boolean aucun = true;
        // The result follows full-list order and holds full-list instances, and a saved entry
        // listed twice is added twice. Example: saved [X, A1] where X no longer exists gives [A1].
        for (int iAct = 0; iAct < AllActivitiesUnites.size(); iAct++){
            for (int iSelect = 0; iSelect < ActivitiesUnitesSelected.size(); iSelect++){
                if (AllActivitiesUnites.get(iAct).equals(ActivitiesUnitesSelected.get(iSelect))) {
                    newSelection.add(AllActivitiesUnites.get(iAct));
                    aucun = false;
                }
            }
        }
        if (aucun)
            RAZFiltreActivite();
        else
            ActivitiesUnitesSelected = newSelection;
    }

    public void matchNiveauxClgSelectedFromConfig(){
        if (NiveauxClgSelected.size() == 0){
            RAZFiltreNiveauxClg();
            return;
        }
        Vector<NiveauClasseGroupe> newSelection = new Vector<NiveauClasseGroupe>();
        boolean aucun = true;
        for (int iNiv = 0; iNiv < AllNiveauxClg.size(); iNiv++){
            for (int iSelect = 0; iSelect < NiveauxClgSelected.size(); iSelect++){
                if (AllNiveauxClg.get(iNiv).equals(NiveauxClgSelected.get(iSelect))) {
                    newSelection.add(AllNiveauxClg.get(iNiv));
                    aucun = false;
                }
            }
        }
        if (aucun)
            RAZFiltreNiveauxClg();
        else
            NiveauxClgSelected = newSelection;
    }

    /**
     * Remet à zéro le filtre activité, toutes les activités/unités son donc sélectionnées
     */
    public void RAZFiltreActivite(){
        // Also points Session.Config.CurrentFiltres at this same list, so the two share it
        // afterwards even when this instance is not CurrentFiltres.
        this.ActivitiesUnitesSelected = new Vector<ActiviteUnite>();
        this.ActivitiesUnitesSelected.addAll(this.AllActivitiesUnites);
        Session.Config.CurrentFiltres.ActivitiesUnitesSelected = ActivitiesUnitesSelected;
    }
    /**
     * Remet à zéro le filtre niveau-classe/groupe, tous les niveaux/classes/groupes son donc sélectionnés
     */
    public void RAZFiltreNiveauxClg(){
        this.NiveauxClgSelected = new Vector<NiveauClasseGroupe>();
        this.NiveauxClgSelected.addAll(this.AllNiveauxClg);
        Session.Config.CurrentFiltres.NiveauxClgSelected = NiveauxClgSelected;
    }

    /**
     * Supprimé les activités/unités sélectionnées de la liste des activités/unité de config,
     * si elles n'existent plus dans la liste de toutes les activités/unités.
     **/
    private void RemoveActUniSelectedNotExist(){
        Vector<ActiviteUnite> newSelected = new Vector<ActiviteUnite>();

        // Compared by IdAct and IdUni only, not by equals. The saved instances and their order are
        // kept.
        for(ActiviteUnite actUni : this.ActivitiesUnitesSelected){
            if (ContainsAllActUnite(actUni.IdAct, actUni.IdUni))
                newSelected.add(actUni);
        }
        this.ActivitiesUnitesSelected = newSelected;
    }

    /**
     * Supprimé les niveaux-classes/groupes sélectionnés de la liste des niveaux-classes/groupes de config,
     * si elles n'existent plus dans la liste de tous les niveaux-classes/groupes.
     */
    private void RemoveNivClgSelectedNotExist(){
        Vector<NiveauClasseGroupe> newSelected = new Vector<NiveauClasseGroupe>();

        for(NiveauClasseGroupe nivClg : this.NiveauxClgSelected){
            if (ContainsAllNivClg(nivClg.IdNiv, nivClg.IdClg))
                newSelected.add(nivClg);
        }
        this.NiveauxClgSelected = newSelected;
    }

    public boolean ContainsAllActUnite(int idAct, int idUni) {
        // False until Init or InitFromConfig has built the full list.
        if (AllActivitiesUnites == null)
            return false;
        for (ActiviteUnite actUni : this.AllActivitiesUnites)
        {
            if (actUni.IdAct == idAct && actUni.IdUni == idUni)
                return true;
        }
        return false;
    }
    public boolean ContainsAllNivClg(int idNiv, int idClg) {
        if (AllNiveauxClg == null)
            return false;
        for (NiveauClasseGroupe nivClg : this.AllNiveauxClg)
        {
            if (nivClg.IdNiv == idNiv && nivClg.IdClg == idClg)
                return true;
        }
        return false;
    }

    /**
     * Si toutes les activités/unités sélectionnées
     */
    public boolean ContainsToutesActUni(){
        if (ActivitiesUnitesSelected == null)
            return false;
        // The map counts distinct activities, and only sizes are compared. With exactly one
        // activity this returns false even when every row is selected, and with no activities it
        // returns true. Example: A with two units and B with one give 4 rows and 2 activities, so
        // any 4-row selection returns true.
        Map<Integer, Vector> tmp = new HashMap<Integer, Vector>();
        for (ActiviteUnite actUni : AllActivitiesUnites){
            if (tmp.containsKey(actUni.IdAct)) {
                tmp.get(actUni.IdAct).add(actUni);
            }
            else{
                Vector vct = new Vector<ActiviteUnite>();
                vct.add(actUni);
                tmp.put(actUni.IdAct,vct);
            }
        }
        return (ActivitiesUnitesSelected.size() == AllActivitiesUnites.size() && tmp.size() != 1 ) ;
    }

    /**
     * Si tous les niveaux/classes/groupes sélectionnés
     */
    private boolean ContainsTousNivClg(){
        if (NiveauxClgSelected == null)
            return false;
        // Compares counts only, without the single-activity exception.
        return (NiveauxClgSelected.size() == AllNiveauxClg.size()) ;
    }

    /**
     * Si au moins une activité est sélectionnées
     * @param unitesEgal : si true seules les lignes d'activité sans unité (IdUni == -2) sont prises en compte
     * @param isMultiUnite : si non null, seules les activités dont HasMultiUnites vaut cette valeur sont prises en compte
     */
    public boolean ContainsActivite(boolean unitesEgal,Boolean isMultiUnite){
        if (ActivitiesUnitesSelected == null)
            return false;
        // Rows with IdAct -1 are skipped. With unitesEgal, only the IdUni -2 rows count, and a
        // null isMultiUnite accepts either flag value.
        for (ActiviteUnite actUni:ActivitiesUnitesSelected){
            if (actUni.IdAct != -1){
                if (unitesEgal)
                {
                    if (actUni.IdUni == -2) {
                        if (isMultiUnite == null || (isMultiUnite.equals(actUni.HasMultiUnites))) {
                            return true;
                        }
                    }
                }
                else if (isMultiUnite == null || (isMultiUnite.equals(actUni.HasMultiUnites)))
                    return true;
            }
        }
        return false;
    }

    public boolean ContainsActiviteMutliUnites(){
        if (ActivitiesUnitesSelected == null)
            return false;
        Map<Integer,Vector<ActiviteUnite>> actPilo = new HashMap<Integer,Vector<ActiviteUnite>>();
        // Groups the selected unit rows of multi-unit activities by IdAct. The result is true when
        // one activity has two or more units selected. Example: u1 and u2 of A gives true, while
        // u1 of A and u1 of B gives false.
        for (ActiviteUnite actUni:ActivitiesUnitesSelected){
            if (actUni.HasMultiUnites && actUni.IdAct != -1 && actUni.IdUni != -2) {
                if (!actPilo.containsKey(actUni.IdAct))
                    actPilo.put(actUni.IdAct, new Vector<ActiviteUnite>());

                actPilo.get(actUni.IdAct).add(actUni);
            }
        }

        for (Map.Entry<Integer,Vector<ActiviteUnite>> entry:actPilo.entrySet()){
            if (entry.getValue().size() > 1)
                return true;
        }
        return false;
    }

    public boolean ContainsOnlyActivite(int idAct){
        if (ActivitiesUnitesSelected == null)
            return false;
        boolean ret = false;
        // Requires the activity's IdUni -2 row to be selected, then rejects any activity that has
        // unit rows in the full list. So it is true only for a selected single-unit activity.
        for (ActiviteUnite actUni:ActivitiesUnitesSelected){
            if (actUni.IdAct != -1 && actUni.IdAct == idAct && actUni.IdUni == -2) {
                ret = true;
                break;
            }
        }
        for (ActiviteUnite actUni:AllActivitiesUnites){
            if (actUni.IdAct == idAct && actUni.IdUni != -2)
                return false;
        }
        return ret;
    }

    /**
     * Si l'acitivité est sélectionnée
     */
    public boolean ContainsActivite(int idAct){
        if (ActivitiesUnitesSelected == null)
            return false;
        for (ActiviteUnite actUni:ActivitiesUnitesSelected)
        {
            if (actUni.IdAct == idAct)
                return true;
        }
        return false;
    }
    public boolean ContainsActUnite(int idAct, int idUni){
        if (ActivitiesUnitesSelected == null)
            return false;
        for (ActiviteUnite actUni:ActivitiesUnitesSelected)
        {
            if (actUni.IdAct == idAct && actUni.IdUni == idUni)
                return true;
        }
        return false;
    }
    public boolean ContainsActUnite(int idUni){
        if (ActivitiesUnitesSelected == null)
            return false;
        for (ActiviteUnite actUni:ActivitiesUnitesSelected)
        {
            // Matches the unit id across every activity, skipping rows whose IdAct is -1 or -2.
            if (actUni.IdAct != -1 && actUni.IdAct != -2 && actUni.IdUni == idUni)
                return true;
        }
        return false;
    }

    public boolean ContainsUniteArriveDep(){
        if (ActivitiesUnitesSelected == null)
            return false;
        for (ActiviteUnite actUni:ActivitiesUnitesSelected){
            if (actUni.IdAct != -1 && actUni.IdUni == -1)
                return true;
        }
        return false;
    }

    public boolean ContainsMultiUniteArriveDep(){
        if (ActivitiesUnitesSelected == null)
            return false;
        int itemTested = 0;
        for (ActiviteUnite actUni:ActivitiesUnitesSelected){
            // Counts the same rows as ContainsUniteArriveDep but needs at least two.
            if (actUni.IdAct != -1 && actUni.IdUni == -1)
                itemTested ++;
        }
        return itemTested > 1;
    }

    public boolean ContainsNiveau(int idNiv){
        if (NiveauxClgSelected == null)
            return false;
        for (NiveauClasseGroupe nivClg:NiveauxClgSelected)
        {
            // Class and place rows carry IdNiv -1, so -1 matches any of them.
            if (nivClg.IdNiv == idNiv)
                return true;
        }
        return false;
    }

    public boolean ContainsClasseGroupe(int idClg){
        if (NiveauxClgSelected == null)
            return false;
        for (NiveauClasseGroupe nivClg:NiveauxClgSelected)
        {
            // Level rows carry IdClg -1, so -1 matches any of them.
            if (nivClg.IdClg == idClg)
                return true;
        }
        return false;
    }

    public boolean ContainsLieuxScolInscr(int idClg){
        if (NiveauxClgSelected == null)
            return false;
        for (NiveauClasseGroupe nivClg:NiveauxClgSelected)
        {
            // Same test as ContainsClasseGroupe, because place ids are stored in IdClg.
            if (nivClg.IdClg == idClg)
                return true;
        }
        return false;
    }

    public String GetLibelleFiltreActUni(){
        // Checked first, so an empty full list with an empty selection reads as all rather than
        // none.
        if (ContainsToutesActUni()) {
            return "Toutes Activités et Unités";
        }
        if (ActivitiesUnitesSelected.size() == 0)
            return "Aucunes Activités/Unités sélectionnée(s)";

        Vector<ActiviteUnite> tmpAct = ActiviteUnite.Filtrer(AllActivitiesUnites,ActivitiesUnitesSelected);
        String strAct = "";
        int countAct = tmpAct.size();
        for (int i =0; i < countAct; i++){
            strAct +=  tmpAct.get(i).toString();
            if (i < countAct-1)
                strAct += ", ";
        }
        return strAct;
    }
    public String GetLibelleFiltreNivClg(){
        if (this.ContainsTousNivClg())
            return "Tous Niveaux et " + (Session.Config.LieuScol ? "Lieux-Scolaires" : Session.Config.LieuInscr ? "Lieux-Inscriptions" : String.format("Classes-%s", !Session.Config.ClasseScol ? "Groupes" : "Scolaires"));
        if (this.NiveauxClgSelected.size() == 0)
            return "Aucuns Niveaux et " + (Session.Config.LieuScol ? "Lieux-Scolaires" : Session.Config.LieuInscr ? "Lieux-Inscriptions" : String.format("Classes-%s", !Session.Config.ClasseScol ? "Groupes" : "Scolaires")) + " sélectionné(s)";

        String strNiveau = "";
        int countNiv = this.NiveauxClgSelected.size();
        for (int i =0; i < countNiv; i++){
            strNiveau +=  this.NiveauxClgSelected.get(i).toString();
            if (i < countNiv-1)
                strNiveau += ", ";
        }
        return strNiveau;
    }

    public String GetLibelleFiltreAvancee(){
        String ret = "";
        // OnlyPrevus wins when both flags are set, and the time part is added only when one is
        // set. Example: OnlyPresents with HeureDifferee 18:30 gives Enfants présents à 18:30, and
        // with neither flag the result is empty.
        if (OnlyPrevus)
            ret += "Enfants prévus";
        else if (OnlyPresents)
            ret += "Enfants présents";

        if (OnlyPresents || OnlyPrevus)
            if (IsHeureDifferee)
                ret += " à " + HeureDifferee;
            else
                ret += " actuellement";
        return ret;
    }

    /**
     * These boxed flags are unboxed wherever they are tested, so they must be non-null first. Both
     * constructors set all three.
     */
    public Boolean OnlyPrevus;
    public Boolean OnlyPresents;
    public Boolean IsHeureDifferee;
    public String HeureDifferee;
    public Vector<ActiviteUnite> ActivitiesUnitesSelected;
    public Vector<NiveauClasseGroupe> NiveauxClgSelected;

    /**
     * Not persisted; InitFromConfig sets it to true.
     */
    @XStreamOmitField
    public Boolean IsLoadedFromConfig;
    /**
     * Rebuilt on each Init or InitFromConfig rather than saved.
     */
    @XStreamOmitField
    public Vector<ActiviteUnite> AllActivitiesUnites;
    @XStreamOmitField
    public Vector<NiveauClasseGroupe> AllNiveauxClg;
}
