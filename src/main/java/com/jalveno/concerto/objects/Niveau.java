/*
 * A level is identified by idNiv alone: equality and hash ignore LibNomNiv, and only objects of
 * the exact same class can be equal.
 */
package com.jalveno.concerto.objects;

public class Niveau {
	public int idNiv;
	public String LibNomNiv;
	
	@Override
	public boolean equals(Object o) {
		if (getClass() != o.getClass())
			return false;
		return (idNiv==((Niveau)o).idNiv);
	}

	@Override
	public int hashCode() {
		return idNiv;
	}
}
