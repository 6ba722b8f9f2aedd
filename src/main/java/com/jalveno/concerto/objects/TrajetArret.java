/*
 * Route stop record whose equals and hashCode use only IdTja, so collections treat stops sharing
 * IdTja as one.
 */
package com.jalveno.concerto.objects;

public class TrajetArret {
	public int IdTja;
	public int IdPas;
	public int NumOrdreTja;
	public String LibNomArr;
	public Boolean IsMontee = false;
	public Boolean IsDescente = false;
	@Override
	public boolean equals(Object o) {
		if(getClass() != o.getClass())
			return false;
		return ((TrajetArret)o).IdTja == this.IdTja;
	}

	@Override
	public int hashCode() {
		return IdTja;
	}
}
