package com.jalveno.concerto.objects;

/**
 * ClasseGroupe contient les details d'une classe.
 */
public class ClasseGroupe
{
    /** Cle API technique */
    public int idClg;
    /** Libelle de la classe */
    public String LibNomClg;

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) return false;
        
        ClasseGroupe a = (ClasseGroupe)o;
        return (idClg == a.idClg);
    }
}
