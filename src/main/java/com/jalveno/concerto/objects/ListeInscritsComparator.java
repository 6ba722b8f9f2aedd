package com.jalveno.concerto.objects;

import java.util.Comparator;

public class ListeInscritsComparator implements Comparator<ListeInscrits> {
	@Override
	public int compare(ListeInscrits profil1, ListeInscrits profil2) {
		// Sorts by DatJour descending, so the most recent list comes first.
		return profil1.DatJour>profil2.DatJour ? -1 : (profil1.DatJour==profil2.DatJour ? 0 : 1);
	}
}
