package com.jalveno.concerto.objects;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * Creneaux permettant de determiner le nombre de pointages lors de chaque creneau.
 */
public class CreneauPointage implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public Vector<TabletPointage> Pointages = new Vector<TabletPointage>();

    public int HeuDeb;
    public int HeuFin;

    public boolean IsBorneDeb;
    public boolean IsBorneFin;

    public CreneauPointage(int heuDeb, int heuFin)
    {
        this.HeuDeb = heuDeb;
        this.HeuFin = heuFin;
        this.IsBorneDeb = false;
        this.IsBorneFin = false;
    }

    public CreneauPointage(TTabletCapacite capacite)
    {
        if (capacite != null)
        {
            this.HeuDeb = Integer.parseInt(capacite.HeuDebutCct);
            this.HeuFin = Integer.parseInt(capacite.HeuFinCct);
            this.IsBorneDeb = (capacite.OnBornedebCct.equals("O"));
            this.IsBorneFin = (capacite.OnBornefinCct.equals("O"));
        }
    }

    public int NbPointage()
    {
        if (this.Pointages == null) return 0;
        return this.Pointages.size();
    }

    /**
     * Comptabiliser les pointages par activite a une heure donnee
     * (pointages de type "A" et "J" ignores).
     */
    public void NbPointageBefore(Map<Integer, Integer> nbPointages, int heurePointage)
    {
        if (this.Pointages == null) return;

        for (TabletPointage p : Pointages)
        {
            if (p.TypConsoTap.equals("A") || p.TypConsoTap.equals("J"))
                continue;
            
            String heureD = null, heureF = null;

            if (p.HeuDebTap != null && !p.HeuDebTap.isEmpty()) {
                heureD = p.HeuDebTap;
            }
            else if (p.HeuPsoTap != null && !p.HeuPsoTap.isEmpty()) {
                heureD = p.HeuPsoTap;
            }

            if (heureD != null)
            {
                // Pointages ouverts (pas de heure de fin) comptabilises a partir de leur heure de debut
                if (p.HeuFinTap == null || p.HeuFinTap.isEmpty()) {
                    if (Integer.parseInt(heureD) <= heurePointage) {
                        if (nbPointages.containsKey(p.IdAct)) {
                            int count = nbPointages.get(p.IdAct);
                            nbPointages.put(p.IdAct, count + 1);
                        } else {
                            nbPointages.put(p.IdAct, 1);
                        }
                    }
                    continue;
                }
                else {
                    heureF = p.HeuFinTap;
                }
                // Comptabiliser ce pointage si heurePointage est dans l'intervalle defini
                if (Integer.parseInt(heureD) <= heurePointage && Integer.parseInt(heureF) >= heurePointage)
                {
                    if (nbPointages.containsKey(p.IdAct)) {
                        int count = nbPointages.get(p.IdAct);
                        nbPointages.put(p.IdAct, count + 1);
                    } else {
                        nbPointages.put(p.IdAct, 1);
                    }
                }
            }
        }
    }
    
    /**
     * Construire les creneaux de la journee a partir des capacites,
     * en comblant les heures creuses jusqu'a 2359.
     * @param capacites La liste des capacites a transformer en creneaux
     */
    public static Vector<CreneauPointage> BuildCreneaux(Vector<TTabletCapacite> capacites)
    {
        // Trier les capacites par debut de creneau
        Collections.sort(capacites, new Comparator<TTabletCapacite>() {
            @Override
            public int compare(TTabletCapacite c1, TTabletCapacite c2) {
                if      (c1.getHeureDebut() > c2.getHeureDebut()) return 1;
                else if (c1.getHeureDebut() < c2.getHeureDebut()) return -1;
                else return 0;
            }
        });
        
        Vector<CreneauPointage> creneaux = new Vector<CreneauPointage>();
        int h = 0;

        for (int i = 0; i < capacites.size(); ++i)
        {
            TTabletCapacite c = capacites.get(i);
            // Il existe une heure creuse
            if (h < c.getHeureDebut()) {
                // Creer un creneau intermediaire
                creneaux.add(new CreneauPointage(h, c.getHeureDebut()));
            }
            creneaux.add(new CreneauPointage(c));

            h = c.getHeureFin();
        }

        creneaux.add(new CreneauPointage(h, 2359));

        return creneaux;
    }

    public boolean IsHeureInCreneau(int h)
    {
        return (this.HeuDeb <= h && h < this.HeuFin);
    }
}
