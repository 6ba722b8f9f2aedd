/*
 * Orders strings by French-locale collation at a caller-chosen strength, so sorts and sorted
 * collections follow French alphabetical rules.
 */
package com.jalveno.commun;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StringCollatorComparator implements Comparator<String> {

	private final Collator collator;
	
	
	public StringCollatorComparator(int strength) {
		super();
		collator = Collator.getInstance(Locale.FRANCE);
		// Strength takes a Collator constant such as PRIMARY or TERTIARY; any other value makes
		// setStrength throw IllegalArgumentException.
		collator.setStrength(strength);
	}

	
	@Override
	public int compare(String string1, String string2) {
		return collator.compare(string1, string2);
	}

}
