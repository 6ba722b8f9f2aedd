/*
 * Route sequence record holding its stops; equals and hashCode use only IdTjs, so collections
 * treat sequences sharing IdTjs as equal.
 */
package com.jalveno.concerto.objects;

import java.util.Vector;

public class TrajetSequence {
	public int IdTjs;
	public String LibNomTjs;
	public int HeuDepart;
	public Vector<TrajetArret> TrajetsArret;
	
	public TrajetSequence() {
		super();		
		// The stop list starts empty rather than null, so callers can add to it at once.
		TrajetsArret = new Vector<TrajetArret>();
	}
	@Override
	public boolean equals(Object o) {
		if(getClass() != o.getClass())
			return false;
		return ((TrajetSequence)o).IdTjs == this.IdTjs;
	}

	@Override
	public int hashCode() {
		return IdTjs;
	}
}
