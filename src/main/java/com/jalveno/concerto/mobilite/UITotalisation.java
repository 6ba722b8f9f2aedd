/*
 * Turns the pointage vectors for one selection into display text: a label naming the selection, a
 * count line, complete and incomplete slot totals, and sorted lists of people. The caller sets the
 * selection fields and fills the vectors first. idUni, idTjs and LibNomArr together decide which
 * vector each getter reads: unit mode when idUni is not -1, trajet mode when idTjs is set,
 * otherwise LibNomArr or the pointagesRealH path. People are found through Session.Liste
 * inscriptions and fiches, then ordered and formatted according to Session.Config.TriPrenom.
 */
package com.jalveno.concerto.mobilite;

import com.jalveno.commun.StringCollatorComparator;
import com.jalveno.concerto.objects.Activite;
import com.jalveno.concerto.objects.ClasseGroupe;
import com.jalveno.concerto.objects.Lieu;
import com.jalveno.concerto.objects.Niveau;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.TrajetSequence;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class UITotalisation {
    /**
     * -1 means unset. Any idUni other than -1 switches every getter to unit mode, but GetLibAct
     * also treats idUni 0 as having no unit.
     */
    public int idAct = -1, idUni = -1, idTjs = -1;
    /**
     * An empty string means no arrival is selected, and it is compared with equals in several
     * places.
     */
    public String LibNomArr = "";
    /**
     * These stay 0 unless assigned, and 0 leaves that part out of GetLibAct.
     */
    public int idNiv, idLie, idClg;
    /**
     * RealU and PrevU are read in unit mode. RealH is read when there is no unit, no trajet and no
     * arrival. RealT is read for a trajet or an arrival. RealH, RealU and PrevU entries are
     * resolved by idIns, RealT entries by idPer.
     */
    public Vector<InscritPointages> pointagesRealH = new Vector<>(), pointagesRealU = new Vector<>(), pointagesPrevU = new Vector<>(), pointagesRealT = new Vector<>();
    /**
     * At PRIMARY strength, java.text.Collator compares base letters only, so names that differ
     * just by accents or case sort as equal.
     */
    StringCollatorComparator comparator = new StringCollatorComparator(Collator.PRIMARY);

    /**
     * IsMontee stays null unless filled from a trajet entry, and a null value prints no
     * Montée/Descente prefix. Nb starts at 0 and is printed only when it is above 1.
     */
    public static class Personne {
        public int IdPer;
        public String LibNomUsuelPer, LibPrenomUsuelPer;
        public Boolean IsMontee;
        public int Nb;

        public Personne(int _IdPer, String _LibNomUsuelPer, String _LibPrenomUsuelPer) {
            IdPer = _IdPer;
            LibNomUsuelPer = _LibNomUsuelPer;
            LibPrenomUsuelPer = _LibPrenomUsuelPer;
        }
    }

    /**
     * Each constructor fills either idIns or idPer, so the other id keeps its default of 0.
     */
    public static class InscritPointages {
        public int idIns, idPer;
        public double nbPointages;
        public String heuPointage;
        public Boolean isMontee;

        public InscritPointages(int idIns, double nbPointages) {
            this.idIns = idIns;
            this.nbPointages = nbPointages;
        }

        public InscritPointages(int idIns, double nbPointages, String heu) {
            this.idIns = idIns;
            this.nbPointages = nbPointages;
            this.heuPointage = heu;
        }

        public InscritPointages(int idPer, Boolean isMontee, int nbPointages) {
            this.idPer = idPer;
            this.isMontee = isMontee;
            this.nbPointages = nbPointages;
        }

        @Override
        public boolean equals(Object o) {
            boolean b = false;
            try {
                InscritPointages pointages = (InscritPointages) o;
                b = pointages.idIns == idIns && pointages.idPer == idPer;
            } catch (Exception ignored) {
            }
            return b;
        }
    }

    /**
     * Parts are joined with " / ", for example "Natation / Groupe A / Piscine". The trajet and
     * arrival names are appended with no separator. A later activity with the same idAct replaces
     * the earlier name.
     */
    public String GetLibAct(Vector<Activite> Activites, Vector<Lieu> Lieux, Vector<ClasseGroupe> Cgs, Vector<Niveau> Niveaux, Vector<TrajetSequence> Tjss, Vector<String> Arrivees) {
        int i;
        String sLibAct = "";
        // Activité/unité
        for (i = 0; i < Activites.size(); i++) {
            if (Activites.get(i).idAct == idAct) {
                sLibAct = Activites.get(i).LibNomAct;
                if (idUni != 0 && idUni != -1)
                    for (int j = 0; j < Activites.get(i).Unites.size(); j++) {
                        if (Activites.get(i).Unites.get(j).idUni == idUni) {
                            sLibAct += " / " + Activites.get(i).Unites.get(j).LibNomUni;
                            break;
                        }
                    }
            }
        }
        // Lieu
        if (idLie != 0)
            for (i = 0; i < Lieux.size(); i++)
                if (Lieux.get(i).idLie == idLie) {
                    sLibAct += " / " + Lieux.get(i).LibNomLie;
                    break;
                }
        // Classe/groupe
        if (idClg != 0) {
            boolean b = false;
            for (i = 0; i < Cgs.size(); i++)
                if (Cgs.get(i).idClg == idClg) {
                    sLibAct += " / " + Cgs.get(i).LibNomClg;
                    b = true;
                    break;
                }
            // If idClg is set but no group matches it, a placeholder is written instead of
            // dropping the part.
            if (!b)
                sLibAct += " / Pas de classe/groupe";
        }
        // Niveau
        if (idNiv != 0) {
            boolean b = false;
            for (i = 0; i < Niveaux.size(); i++)
                if (Niveaux.get(i).idNiv == idNiv) {
                    sLibAct += " / " + Niveaux.get(i).LibNomNiv;
                    b = true;
                    break;
                }
            if (!b)
                sLibAct += " / Pas de niveau";
        }
        // Trajet/séquence
        for (i = 0; i < Tjss.size(); i++)
            if (Tjss.get(i).IdTjs == idTjs) {
                sLibAct += Tjss.get(i).LibNomTjs;
            }
        // Arrivée
        for (i = 0; i < Arrivees.size(); i++)
            if (Arrivees.get(i).equals(LibNomArr))
                sLibAct += Arrivees.get(i);
        // Renvoi
        return sLibAct;
    }

    /**
     * Outside unit mode this returns "". For example, quantities 1.5 and 2 give "Prev : 2
     * personnes, quantité = 3.5". Because nb is a double, a whole total prints as "3.0".
     */
    public String GetLibPointagesPrev() {
        if (idUni != -1) {
            double nb = 0;
            for (int i = 0; i < pointagesPrevU.size(); i++)
                nb += pointagesPrevU.get(i).nbPointages;
            return "Prev : " + pointagesPrevU.size() + " personne" + (pointagesPrevU.size() > 1 ? "s" : "") + ", quantité = " + nb;
        }
        return "";
    }

    public String GetLibPointagesReal() {
        if (idUni != -1) {
            double nb = 0;
            for (int i = 0; i < pointagesRealU.size(); i++)
                nb += pointagesRealU.get(i).nbPointages;
            return "Réal : " + pointagesRealU.size() + " personne" + (pointagesRealU.size() > 1 ? "s" : "") + ", quantité = " + nb;
        } else {
            // Hour mode applies only when neither a trajet nor an arrival is selected.
            if (idTjs == -1 && LibNomArr.equals("")) {
                return "Réal : " + pointagesRealH.size() + " personne" + (pointagesRealH.size() > 1 ? "s" : "");
            } else {
                return "Réal : " + pointagesRealT.size() + " personne" + (pointagesRealT.size() > 1 ? "s" : "");
            }
        }
    }

    /**
     * Returns null in unit mode and in arrival-only mode, so callers must check for null.
     * Otherwise it returns exactly two strings: the complete total first, then the incomplete
     * total.
     */
    public Vector<String> GetLibPlagesReal() {
        Vector<String> vec = new Vector<>();
        int i;
        if (idUni != -1) {
            return null;
        }
        if (idTjs != -1) {
            int nbPlagesCompletes = 0;
            int nbPlagesIncompletes = 0;
            for (i = 0; i < pointagesRealT.size(); i++) {
                // A count of 2 is a complete trip and a count of 1 is an incomplete one. Counts of
                // 0 or above 2 are counted in neither.
                nbPlagesCompletes += pointagesRealT.get(i).nbPointages == 2 ? 1 : 0;
                nbPlagesIncompletes += pointagesRealT.get(i).nbPointages == 1 ? 1 : 0;
            }
            // The trailing " : " appears only when the count is positive, for example "2
            // TRANSPORTS COMPLETS : " but "0 TRANSPORT COMPLET".
            vec.add(nbPlagesCompletes + " TRANSPORT" + (nbPlagesCompletes > 1 ? "S" : "") + " COMPLET" + (nbPlagesCompletes > 1 ? "S" : "") + (nbPlagesCompletes > 0 ? " : " : ""));
            vec.add(nbPlagesIncompletes + " TRANSPORT" + (nbPlagesIncompletes > 1 ? "S" : "") + " INCOMPLET" + (nbPlagesIncompletes > 1 ? "S" : "") + (nbPlagesIncompletes > 0 ? " : " : ""));
        } else {
            if (!LibNomArr.equals("")) {
                return null;
            }
            int nbPlagesCompletes = 0;
            int nbPlagesIncompletes = 0;
            for (i = 0; i < pointagesRealH.size(); i++) {
                // Each pair of pointages is a complete plage, and an odd leftover is an incomplete
                // one. Because nbPointages is a double, the int += truncates each step: a count of
                // 5 adds 1.0 incomplete and 2.5 complete, which becomes 2.
                nbPlagesIncompletes += pointagesRealH.get(i).nbPointages % 2;
                nbPlagesCompletes += pointagesRealH.get(i).nbPointages / 2;
            }
            vec.add(nbPlagesCompletes + " PLAGE" + (nbPlagesCompletes > 1 ? "S" : "") + " COMPLETE" + (nbPlagesCompletes > 1 ? "S" : "") + (nbPlagesCompletes > 0 ? " : " : ""));
            vec.add(nbPlagesIncompletes + " PLAGE" + (nbPlagesIncompletes > 1 ? "S" : "") + " INCOMPLETE" + (nbPlagesIncompletes > 1 ? "S" : "") + (nbPlagesIncompletes > 0 ? " : " : ""));
        }
        return vec;
    }

    public String GetPersonnesPrev() {
        // Entries whose idIns resolves to no person are dropped silently.
        Vector<Personne> personnes = new Vector<>();
        int i;
        for (i = 0; i < pointagesPrevU.size(); i++) {
            Personne personne = GetPersonneByIdIns(pointagesPrevU.get(i).idIns);
            if (personne != null)
                personnes.add(personne);
        }
        String s = "";
        if (personnes.isEmpty()) {
            // An empty list gives "Aucune personne" only for a unit or an arrival, and ""
            // otherwise.
            if (idUni != -1 || !LibNomArr.equals(""))
                s = "Aucune personne";
        } else {
            Sort(personnes);
            for (i = 0; i < personnes.size(); i++) {
                Personne personne = personnes.get(i);
                if (Session.Config.TriPrenom) {
                    s += "- " + personne.LibPrenomUsuelPer + " " + personne.LibNomUsuelPer;
                } else {
                    s += "- " + personne.LibNomUsuelPer + " " + personne.LibPrenomUsuelPer;
                }
                if (i != personnes.size() - 1) {
                    s += "\n";
                }
            }
        }
        return s;
    }

    /**
     * When complets is true, the complete slots are listed: hour entries with an even count (or an odd
     * count above 2) and, by trajet, complete trips. When it is false, the incomplete ones.
     */
    public String GetPersonnesReal(boolean complets) {
        Vector<Personne> personnes = new Vector<>();
        int i, j;
        // Unit entries are listed whatever complets is.
        for (i = 0; i < pointagesRealU.size(); i++) {
            Personne personne = GetPersonneByIdIns(pointagesRealU.get(i).idIns);
            if (personne != null)
                personnes.add(personne);
        }

        for (i = 0; i < pointagesRealH.size(); i++) {
            Personne personne = GetPersonneByIdIns(pointagesRealH.get(i).idIns);
            if (personne != null) {
                boolean nbPair = (pointagesRealH.get(i).nbPointages % 2 == 0);
                // An odd count above 2 also records its complete pairs, e.g. 5 gives Nb = 2. An
                // even count gives Nb = count/2, e.g. 4 gives 2.
                if (complets && pointagesRealH.get(i).nbPointages > 2 && !nbPair) {
                    personne.Nb = (int) (pointagesRealH.get(i).nbPointages - 1) / 2;
                    personnes.add(personne);
                } else {
                    // Odd counts keep Nb at 0. With complets false, a count of 3 is listed with no
                    // number. With complets true, a count of 1 is skipped.
                    if (nbPair)
                        personne.Nb = (int) pointagesRealH.get(i).nbPointages / 2;
                    if (nbPair == complets)
                        personnes.add(personne);
                }
            }
        }
        for (j = 0; j < pointagesRealT.size(); j++) {
            // Trajet entries hold idPer rather than idIns. When idTjs is -1, every entry is listed
            // for both values of complets.
            Personne personne = GetPersonneByIdPer(pointagesRealT.get(j).idPer);
            // By trajet, a trip with both passages (2) is complete, as GetLibPlagesReal counts it.
            if (personne != null && (idTjs == -1 || (pointagesRealT.get(j).nbPointages == 2) == complets)) {
                // Only this loop sets IsMontee, so only RealT people get a Montée/Descente prefix.
                personne.IsMontee = pointagesRealT.get(j).isMontee;
                personnes.add(personne);
            }
        }
        String s = "";
        if (personnes.isEmpty()) {
            if (idUni != -1 || !LibNomArr.equals(""))
                s = "Aucune personne";
        } else {
            Sort(personnes);
            for (i = 0; i < personnes.size(); i++) {
                Personne personne = personnes.get(i);
                s += "- ";
                if (personne.IsMontee != null)
                    if (personne.IsMontee)
                        s += "Montée : ";
                    else
                        s += "Descente : ";
                String s2;
                if (Session.Config.TriPrenom) {
                    s2 = personne.LibPrenomUsuelPer + " " + personne.LibNomUsuelPer;
                } else {
                    s2 = personne.LibNomUsuelPer + " " + personne.LibPrenomUsuelPer;
                }
                // For example, an hour count of 4 gives Nb 2 and prints "Dupont Marie (2)". A
                // count of 2 gives Nb 1 and prints no number.
                if (personne.Nb > 1)
                    s2 += " (" + personne.Nb + ")";
                s += s2;
                if (i != personnes.size() - 1) {
                    s += "\n";
                }
            }
        }
        return s;
    }

    /**
     * Looks up the inscription first and then the fiche of its person. It returns null if either
     * lookup fails, and the first matching inscription wins.
     */
    private Personne GetPersonneByIdIns(int idIns) {
        for (int i = 0; i < Session.Liste.Inscriptions.size(); i++) {
            TTabletInscrit inscrit = Session.Liste.Inscriptions.get(i);
            if (inscrit.IdIns == idIns) {
                return GetPersonneByIdPer(inscrit.IdPer);
            }
        }
        return null;
    }

    private Personne GetPersonneByIdPer(int idPer) {
        for (int i = 0; i < Session.Liste.Fiches.size(); i++) {
            TTabletPersonne fiche = Session.Liste.Fiches.get(i);
            if (fiche.IdPer == idPer) {
                // A new Personne is built on every call, so setting Nb or IsMontee on it does not
                // affect other list entries.
                return new Personne(fiche.IdPer, fiche.LibNomUsuelPer, fiche.LibPrenomUsuelPer);
            }
        }
        return null;
    }

    private void Sort(Vector<Personne> vec) {
        // Sorts in place by first name then surname, or the reverse, matching the order used when
        // printing. Collections.sort is stable, so names the collator treats as equal keep the
        // order in which they were added.
        Collections.sort(vec, new Comparator<Personne>() {
            @Override
            public int compare(Personne fiche1, Personne fiche2) {
                int compare;
                if (Session.Config.TriPrenom) {
                    compare = comparator.compare(fiche1.LibPrenomUsuelPer, fiche2.LibPrenomUsuelPer);
                    if (compare == 0) {
                        compare = comparator.compare(fiche1.LibNomUsuelPer, fiche2.LibNomUsuelPer);
                    }
                } else {
                    compare = comparator.compare(fiche1.LibNomUsuelPer, fiche2.LibNomUsuelPer);
                    if (compare == 0) {
                        compare = comparator.compare(fiche1.LibPrenomUsuelPer, fiche2.LibPrenomUsuelPer);
                    }
                }
                return compare;
            }
        });
    }
}
