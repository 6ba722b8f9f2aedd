/*
 * Identifies a unit by id; equality and hashing use only idUni.
 */
package com.jalveno.concerto.objects;

public class Unite
{
	public int idUni;
	public String LibNomUni;

	@Override
	public boolean equals(Object o)
	{
		if (o == null || getClass() != o.getClass()) return false;
		return (this.idUni == ((Unite)o).idUni ? true : false);
	}	

	@Override
	public int hashCode()
	{
		return idUni;
	}
}
