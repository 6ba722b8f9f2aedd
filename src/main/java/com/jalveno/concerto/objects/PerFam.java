/*
 * A person–family pair is equal when both ids match; its hash is 31*idPer+idFam, so (2,5) hashes
 * to 67.
 */
package com.jalveno.concerto.objects;

public class PerFam {
	public int idPer;
	public int idFam;
	
	public PerFam(int idPer, int idFam) {
		this.idPer=idPer;
		this.idFam=idFam;
	}
	
	public boolean equals(Object o) {
		if (getClass() != o.getClass())
			return false;
		return ((idPer == ((PerFam) o).idPer) && (idFam == ((PerFam) o).idFam));
	};

	public int hashCode() {
		return 31 * idPer + idFam;
	}
}
