package com.jalveno.concerto.objects;

/**
 * Lieu contient les details d'un lieu.
 */
public class Lieu
{
    /** Cle API technique */
    public int idLie;
    /** Libellé du lieu */
    public String LibNomLie;

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) return false;
        
        Lieu a = (Lieu)o;
        return (idLie == a.idLie);
    }
}
