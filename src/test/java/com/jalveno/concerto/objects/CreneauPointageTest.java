package com.jalveno.concerto.objects;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The day's slots that a child's hour pointages are counted in (FichePointage, UIPersonne.IsPresent). */
public class CreneauPointageTest {

	/** Capacities become slots in time order, hollow hours become slots, and a capacity overlapping the previous one gives one slot. */
	@Test
	public void creneauxFillGapsAndOverlapOnce() {
		Vector<TTabletCapacite> capacites = new Vector<TTabletCapacite>();
		for (String[] c : new String[][] { { "1630", "1830", "N", "O" }, { "0730", "0900", "O", "N" }, { "0800", "1000", "N", "N" } }) {
			TTabletCapacite cap = new TTabletCapacite();
			cap.HeuDebutCct = c[0];
			cap.HeuFinCct = c[1];
			cap.OnBornedebCct = c[2];
			cap.OnBornefinCct = c[3];
			capacites.add(cap);
		}
		StringBuilder s = new StringBuilder();
		for (CreneauPointage c : CreneauPointage.BuildCreneaux(capacites))
			s.append(c.HeuDeb).append('-').append(c.HeuFin).append(c.IsBorneDeb ? "[" : "").append(c.IsBorneFin ? "]" : "").append(' ');
		assertEquals("0-730 730-900[ 800-1000 1000-1630 1630-1830] 1830-2359 ", s.toString());
	}
}
