/*
 * Stores an age as whole years and total months derived by DateHelper from one int, and renders it
 * as French text.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.DateHelper;

import java.io.Serializable;

public class Age implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /** Nombre entier de mois */
    public int AgeMois;
    /** Nombre entier d'annees */
    public int AgeAnnees;

    public Age() {
        
    }

    public Age(int anaiper)
    {
        // Both -1 and 0 are treated as unknown, so neither reaches DateHelper.
        if (anaiper == -1 || anaiper == 0) {
            // Age inconnu => -1
            this.AgeAnnees = -1;
            this.AgeMois = -1;
        }
        else {
            this.AgeAnnees = DateHelper.GetAgeAnnees(anaiper);
            this.AgeMois = DateHelper.GetAgeMois(anaiper);
        }
    }

    @Override
    public String toString()
    {
        String res = "";
        if (this.AgeAnnees >= 3) {
            res = this.AgeAnnees + " ans";
        }
        else if (this.AgeAnnees >= 1) {
            // AgeMois holds total months, so the full years are taken off: 2 years and 29 months
            // gives 5, printing "2 ans et 5 mois".
            int ajoutMois = AgeMois - AgeAnnees * 12;
            res = this.AgeAnnees + " an" + (this.AgeAnnees > 1 ? "s" : "");
            if (ajoutMois > 0)
                res += " et " + ajoutMois + " mois";
        }
        else if (this.AgeAnnees >= 0) {
            res = this.AgeMois + " mois";
        }
        // Unknown ages (-1) yield an empty string.
        return res;
    }
}
