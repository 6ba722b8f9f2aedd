package com.jalveno.concerto.objects;

import com.jalveno.concerto.mobilite.Session;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identity is the pair (IdNiv, IdClg). The label fields are excluded from XStream serialisation
 * and must be filled in separately.
 */
public class NiveauClasseGroupe {
	public int IdNiv;
	public int IdClg;
	@XStreamOmitField
	public String LibNomNiv;
	@XStreamOmitField
	public String LibNomClg;
	@XStreamOmitField
	public String LibNomLie;
	public int IdLie;


	public NiveauClasseGroupe(int idNiv, int idClg) {
		IdNiv=idNiv;
		IdClg=idClg;		
	}

	public NiveauClasseGroupe(int idNiv, String libNomNiv, int idClg, String libNomClg) {
		IdNiv=idNiv;
		IdClg=idClg;		
		LibNomNiv=libNomNiv;
		LibNomClg=libNomClg;		
	}
	
	public String toString() {
		// Check order matters: -1/-1 means all groups, and IdNiv 0 wins over IdClg 0. The "no
		// class" label depends on the config flags, with ClasseScol checked first.
		if ((IdNiv==-1) && (IdClg==-1)) {
			return "Tous Groupes";
		}
		else if (IdNiv==0) {
			return "Pas de Niveau";
		}
		else if ((IdClg==0)) {
			if (Session.Config.ClasseScol)
				return "Pas de Classe-Scolaire";
			if (Session.Config.LieuScol)
				return "Pas de Lieu-Scolaire";
			return "Pas de Classe-Groupe";
		}
		else  if (IdNiv!=-1) {			
			return LibNomNiv;
		}
		else {
			return LibNomClg;
		}
	}
	
	@Override
	public int hashCode() {
		// The hash uses the same two ids as equals, keeping the two consistent.
		return ("NIV-"+IdNiv+"CLG-"+IdClg).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		try {
			// Null or another type ends in an exception caught below, giving false.
			NiveauClasseGroupe other=(NiveauClasseGroupe)o;
			return ((other.IdNiv==IdNiv) && (other.IdClg==IdClg));
		} catch (Exception e) {
			return false;
		}
	}


	/* Helper */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(999);

	/**
	 * Generate a value suitable for use as a view ID.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// The counter starts at 999, so the first ID returned is 999. The compareAndSet loop
		// retries whenever another thread moved the counter in between.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
