/*
 * Orders registration lists by DatJour descending, newest first; equal days compare as 0.
 */
package com.jalveno.concerto.objects;

import java.util.Comparator;

public class ListeInscritsComparator implements Comparator<ListeInscrits> {
	@Override
	public int compare(ListeInscrits liste1, ListeInscrits liste2) {
		return liste1.DatJour>liste2.DatJour ? -1 : (liste1.DatJour==liste2.DatJour ? 0 : 1);
	}
}
