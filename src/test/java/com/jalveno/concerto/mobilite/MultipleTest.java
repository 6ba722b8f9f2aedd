/*
 * Tests the Multiple screen, reached through SingleTest.ouvrir with 1 and a filter setup: ticking
 * rows by hand or through the "Cocher..." dialog, and opening the pointing sheet for the ticked
 * people. The helpers find the screen's buttons by their position next to btnNbElements, and read
 * the ticks row by row. AppHost.reset runs before each test, and the tests share no state.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.concerto.objects.ActiviteUnite;

import java.util.List;

/** Multiple mode list (issue 11 job 5) on demoCom. */
@RunWith(RobolectricTestRunner.class)
public class MultipleTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/**
	 * Buttons are taken by their index in btnNbElements' parent: 1 opens "Cocher...", 3 opens the
	 * pointing sheet. A change in the layout's order changes the button these tests press.
	 */
	static void bouton(Activity a, int index) {
		((ViewGroup) a.findViewById(R.id.btnNbElements).getParent()).getChildAt(index).performClick();
	}

	/** "Cocher..." then the spinner's choice. */
	static void cocher(Activity a, int choix) {
		bouton(a, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choix);
		// The condition never holds, so this waits the full 200 ms before the ticks are read.
		AppHost.until(() -> false, 200);
	}

	static String coches(Activity a) {
		// Builds the ticked names, each followed by ';', or "" when none is ticked.
		StringBuilder b = new StringBuilder();
		for (View r : SingleTest.lignes(a))
			if (((CheckBox) r.findViewById(R.id.CHKPOINTAGE)).isChecked())
				b.append(((TextView) r.findViewById(R.id.NAME_CELL)).getText()).append(';');
		return b.toString();
	}

	@Test
	public void cocherEtPointerLesCoches() {
		Activity a = SingleTest.ouvrir(1, c -> {});
		assertEquals(Multiple.class, a.getClass());
		assertEquals("4 personnes (0 sélect.)", SingleTest.texte(a, R.id.btnNbElements));
		List<View> l = SingleTest.lignes(a);
		// Ticking rows 1 and 2 gives "2 sélect.". The sheet then receives 1204 and 1202 in row
		// order.
		l.get(1).findViewById(R.id.CHKPOINTAGE).performClick();
		l.get(2).findViewById(R.id.CHKPOINTAGE).performClick();
		assertEquals("4 personnes (2 sélect.)", SingleTest.texte(a, R.id.btnNbElements));

		bouton(a, 3);
		Activity fiche = AppHost.next(a, 10000);
		assertEquals(FichePointage.class, fiche.getClass());
		assertTrue(AppHost.texts(fiche.getWindow().getDecorView()).contains("Sélection multiple (2 pers) - "));
		assertEquals(1204, Session.SelectionMultiple.get(0).idPer);
		assertEquals(1202, Session.SelectionMultiple.get(1).idPer);

		// the sheet validated: the ticks are cleared
		((Multiple) a).onActivityResult(1, Activity.RESULT_OK, null);
		SingleTest.attendreListe();
		assertEquals("", coches(a));
		assertEquals("4 personnes (0 sélect.)", SingleTest.texte(a, R.id.btnNbElements));
	}

	@Test
	public void cocherToutLesPrevusAucunEtPointerSansCoche() {
		// filter on "Déjeuner sans viande": Louise (not forecast for it) and Noah (forecast)
		Activity a = SingleTest.ouvrir(1, c -> c.CurrentFiltres.ActivitiesUnitesSelected.add(new ActiviteUnite(1, 12)));
		assertEquals("LAMBERT Noah;MOREAU Louise;", SingleTest.noms(a));
		// With Noah forecast and Louise not: choice 1 ticks only Noah, choice 0 both, choice 3
		// leaves both ticked, and choice 2 clears all.
		cocher(a, 1);
		assertEquals("LAMBERT Noah;", coches(a));
		cocher(a, 0);
		assertEquals("LAMBERT Noah;MOREAU Louise;", coches(a));
		assertEquals("2 personnes (2 sélect.)", SingleTest.texte(a, R.id.btnNbElements));
		cocher(a, 3);
		assertEquals("LAMBERT Noah;MOREAU Louise;", coches(a));
		cocher(a, 2);
		assertEquals("", coches(a));

		// With nothing ticked, the sheet button shows a toast and starts no activity.
		bouton(a, 3);
		AppHost.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		assertEquals("Veuillez sélectionner au moins une personne", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
