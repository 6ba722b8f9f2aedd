package com.jalveno.concerto.objects;

import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/* Activite ou Unite */
public class ActiviteUnite
{
    /** Cle API technique de l'activite (-1 => toutes activites) */
    public int IdAct;

    /** Cle API technique de l'unite (-1 => arr-dep, -2 => activite seule) */
    public int IdUni;

    //==== details non serialises

    /** Code facultatif associe a l'activite */
    @XStreamOmitField
    public String CodAct;

    /** Libelle/nom de l'activite */
    @XStreamOmitField
    public String LibNomAct;

    /** Libelle/nom de l'unite */
    @XStreamOmitField
    public String LibNomUni;

    /** true si cette activite a plusieurs unites affectees */
    @XStreamOmitField
    public boolean HasMultiUnites;

    public ActiviteUnite(int idAct, int idUni) {
        this.IdAct = idAct;
        this.IdUni = idUni;
    }

    public ActiviteUnite(int idAct, String codAct, String libNomAct,
            int idUni, String libNomUni, boolean hasMultiUnites) {
        this.IdAct = idAct;
        this.IdUni = idUni;
        this.CodAct = codAct;
        this.LibNomAct = libNomAct;
        this.LibNomUni = libNomUni;
        this.HasMultiUnites = hasMultiUnites;
    }

    @Override
    public String toString()
    {
        boolean useCodeAct = Session.Config.CodeAct;
        String libAff = (useCodeAct) ? this.CodAct : this.LibNomAct;

        // Toutes Activites / Toutes Unites
        if (IdAct == -1 && IdUni == -1) {
            return "Toutes Activités";
        }
        // Une activite seule => masquer les unites
        if (IdAct != -1 && IdUni == -2) {
            return libAff;
        }
        // Une activite; unite Arrivee-Depart
        if (IdAct != -1 && IdUni == -1) {
            return libAff + "/<Arr-Dép>"; //<Arrivée-Départ>
        }
        // Une activite & une unite
        return libAff + "/" + LibNomUni;
    }

    /**
     * Utiliser IdAct & IdUni pour la comparaison.
     */
    @Override
    public int hashCode() {
        return ("ACT-" + IdAct + "UNI-" + IdUni).hashCode();
    }

    /**
     * Utiliser IdAct & IdUni pour la comparaison.
     */
    @Override
    public boolean equals(Object o)
    {
        try {
            ActiviteUnite au = (ActiviteUnite)o;
            return (au.IdAct == IdAct && au.IdUni == IdUni);
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /** Genere un entier non utilise > 0. */
    public static int generateViewId()
    {
        for (;;)
        {
            final int result = sNextGeneratedId.get();

            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.

            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * L'exclusion de toutes les unites des activites doit etre traduite par une exclusion
     * de ces activites.
     */
    public static Vector<ActiviteUnite> Filtrer(Vector<ActiviteUnite> listeAA, Vector<ActiviteUnite> listeAExclure)
    {
        // Constituer groupes [IdAct]=>activites-unites
        Map<Integer,Vector<ActiviteUnite>> groupesAA = new HashMap<Integer,Vector<ActiviteUnite>>();
        for (ActiviteUnite aa : listeAA)
        {
            if (groupesAA.containsKey(aa.IdAct)) {
                groupesAA.get(aa.IdAct).add(aa);
            }
            else {
                Vector<ActiviteUnite> newGrp = new Vector<ActiviteUnite>();
                newGrp.add(aa);
                groupesAA.put(aa.IdAct, newGrp);
            }
        }
        // Constituer groupes [IdAct]=>activites-unites
        Map<Integer,Vector<ActiviteUnite>> groupesAExclure = new HashMap<Integer,Vector<ActiviteUnite>>();
        for (ActiviteUnite aa : listeAExclure)
        {
            if (groupesAExclure.containsKey(aa.IdAct)) {
                groupesAExclure.get(aa.IdAct).add(aa);
            }
            else {
                Vector<ActiviteUnite> newGrp = new Vector<ActiviteUnite>();
                newGrp.add(aa);
                groupesAExclure.put(aa.IdAct, newGrp);
            }
        }

        Vector<ActiviteUnite> result = new Vector<ActiviteUnite>();

        for (Map.Entry<Integer,Vector<ActiviteUnite>> entry : groupesAExclure.entrySet())
        {
            Vector<ActiviteUnite> liste = entry.getValue();

            // Si le groupe de groupesAA a le meme nombre d'elements que le groupe a exclure
            // => ne retenir que l'activite elle-meme (IdUni == -2)
            // Sinon => ne retenir que les unites a exclure
            if (groupesAA.containsKey(entry.getKey()))
            {
                int nbUnitesLaissees = groupesAA.get(entry.getKey()).size();
                if (liste.size() == nbUnitesLaissees) {
                    for (ActiviteUnite au : liste) if (au.IdUni == -2) result.add(au);
                }
                else {
                    for (ActiviteUnite au : liste) if (au.IdUni != -2) result.add(au);
                }
            }
        }

        return result;
    }
}
