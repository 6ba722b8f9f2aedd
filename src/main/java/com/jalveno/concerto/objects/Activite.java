package com.jalveno.concerto.objects;

import java.util.Vector;

/**
 * Activite contient les details sur une activite
 * et la liste de ses unites.
 */
public class Activite
{
    /** Cle API technique */
    public int idAct;
    /** (code facultatif) de l'activite */
    public String CodAct;
    /** Libelle officiel de l'activite */
    public String LibNomAct;

    /**
     * Unites affectees a l'activite.
     */
    public Vector<Unite> Unites = new Vector<Unite>();

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) return false;

        Activite a = (Activite)o;
        return (idAct == a.idAct);
    }
}
