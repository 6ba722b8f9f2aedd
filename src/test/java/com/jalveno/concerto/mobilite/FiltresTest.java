/*
 * Robolectric tests of the Filtres screen and of the inscription filter it feeds, with AppHost
 * reset before each test. The UI tests open Filtres by tapping the Single list's title, tick boxes
 * by label with caseDe and switch tabs with onglet. They go back, pass RESULT_OK to
 * Single.onActivityResult themselves, and then check the list's summary lines and the saved
 * Config. The last test skips the screens: it builds inscriptions and calls
 * TTabletInscrit.FiltreActUniNivClg while switching Session.Config flags.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.jalveno.concerto.mobilite.filtres.Filtres;
import com.jalveno.concerto.objects.ActiviteUnite;
import com.jalveno.concerto.mobilite.usercontrols.FiltresData;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.NiveauClasseGroupe;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;

import java.util.Vector;

/** Filters (issue 11 job 8), opened from the Single list on demoCom. */
@RunWith(RobolectricTestRunner.class)
public class FiltresTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** The checkbox of the row showing this label, in the rows' layout of the open tab. */
	static CheckBox caseDe(Activity f, int liste, String libelle) {
		// Each row is a ViewGroup with its checkbox at child 0 and its label at child 1. The label
		// must match exactly, so "- Déjeuner" never picks "- Déjeuner sans viande".
		ViewGroup l = f.findViewById(liste);
		for (int i = 0; i < l.getChildCount(); i++) {
			ViewGroup r = (ViewGroup) l.getChildAt(i);
			if (((TextView) r.getChildAt(1)).getText().toString().equals(libelle))
				return (CheckBox) r.getChildAt(0);
		}
		throw new AssertionError(libelle + " not in " + AppHost.texts(l));
	}

	static String titre(Activity f) {
		return ((TextView) f.findViewById(R.id.tvTitre)).getText().toString();
	}

	static void onglet(Activity f, int id) {
		f.findViewById(id).performClick();
		// The fixed 300 ms lets the tab's content switch before the next lookup.
		AppHost.until(() -> false, 300);
	}

	@Test
	public void troisOngletsCochesGardesSauvesEtListeRechargee() {
		Activity a = SingleTest.ouvrir(0, c -> {});
		a.findViewById(R.id.llTitre).performClick();
		Activity f = AppHost.next(a, 5000);
		assertEquals(Filtres.class, f.getClass());
		assertEquals("Activités - Unités", titre(f));
		// This box keeps the state set here when the test comes back to the tab.
		caseDe(f, R.id.llCbActUni, "Accueil périscolaire").performClick();

		onglet(f, R.id.ivAvancee);
		assertEquals("Options avancées", titre(f));
		f.findViewById(R.id.cbAfficherPrevus).performClick();

		onglet(f, R.id.ivActUni);
		// Going to another tab and back keeps the unticked periscolaire box and the ticked lunch
		// box.
		assertFalse(caseDe(f, R.id.llCbActUni, "Accueil périscolaire").isChecked());
		assertTrue(caseDe(f, R.id.llCbActUni, "- Déjeuner").isChecked());

		onglet(f, R.id.ivNivClg);
		assertEquals("Niveaux - Classes-Groupes", titre(f));
		assertEquals("Pas de Niveau\nMaternelle\nÉlémentaire\n", AppHost.texts(f.findViewById(R.id.llCbNiv)));
		assertEquals("Pas de Classe-Groupe\nCE2\nGrande section\n", AppHost.texts(f.findViewById(R.id.llCbClg)));
		caseDe(f, R.id.llCbNiv, "Maternelle").performClick();

		f.onBackPressed();
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		((Single) a).onActivityResult(1, Activity.RESULT_OK, null);
		SingleTest.attendreListe();
		// With periscolaire and Maternelle unticked, only two children remain.
		assertEquals("LAMBERT Noah;MOREAU Louise;", SingleTest.noms(a));
		assertEquals("Restauration scolaire", SingleTest.texte(a, R.id.txtActUni));
		assertEquals("Pas de Niveau, Élémentaire, Pas de Classe-Groupe, CE2, Grande section", SingleTest.texte(a, R.id.txtNivClg));
		assertEquals("Enfants prévus actuellement", SingleTest.texte(a, R.id.txtAvancee));
		Config c = Config.LireConfig(AppHost.app());
		assertTrue(c.CurrentFiltres.OnlyPrevus);
		assertFalse(c.CurrentFiltres.ActivitiesUnitesSelected.contains(new ActiviteUnite(3, -2)));
		// The periscolaire entry (3, -2) is gone, three activity or unit entries stay selected,
		// and (1, -1) is no longer among the levels.
		assertEquals(3, c.CurrentFiltres.ActivitiesUnitesSelected.size());
		assertFalse(c.CurrentFiltres.NiveauxClgSelected.contains(new NiveauClasseGroupe(1, -1)));
	}

	@Test
	public void activiteEtUnitesLieesPresentsAHeureDifferee() {
		Activity a = SingleTest.ouvrir(0, c -> {});
		a.findViewById(R.id.llTitre).performClick();
		Activity f = AppHost.next(a, 5000);
		CheckBox resto = caseDe(f, R.id.llCbActUni, "Restauration scolaire"), dej = caseDe(f, R.id.llCbActUni, "- Déjeuner"),
				dejSv = caseDe(f, R.id.llCbActUni, "- Déjeuner sans viande"), peri = caseDe(f, R.id.llCbActUni, "Accueil périscolaire");
		// Everything is unticked first, so each later state comes only from the clicks below.
		f.findViewById(R.id.btnDecocherTout).performClick();
		assertFalse(resto.isChecked() || dej.isChecked() || dejSv.isChecked() || peri.isChecked());
		// a unit ticks its activity; the activity ticks or unticks all its units
		dej.performClick();
		assertTrue(resto.isChecked());
		assertFalse(dejSv.isChecked());
		resto.performClick();
		// Unticking the activity unticks its units, and ticking it again ticks them all.
		assertFalse(dej.isChecked());
		resto.performClick();
		assertTrue(dej.isChecked() && dejSv.isChecked());

		// "prévus" and "présents" exclude each other; a deferred time is chosen with the picker
		onglet(f, R.id.ivAvancee);
		CheckBox prevus = f.findViewById(R.id.cbAfficherPrevus);
		prevus.performClick();
		f.findViewById(R.id.cbAfficherPresents).performClick();
		assertFalse(prevus.isChecked());
		// The picker's opening is proved by the shown-dialog count rising by one.
		int ouverts = ShadowDialog.getShownDialogs().size();
		f.findViewById(R.id.rbHeureDifferee).performClick();
		assertEquals(ouverts + 1, ShadowDialog.getShownDialogs().size());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(14, 30);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("14:30", ((TextView) f.findViewById(R.id.txtHeure)).getText().toString());

		f.onBackPressed();
		((Single) a).onActivityResult(1, Activity.RESULT_OK, null);
		SingleTest.attendreListe();
		assertEquals("Restauration scolaire", SingleTest.texte(a, R.id.txtActUni));
		assertEquals("Enfants présents à 14:30", SingleTest.texte(a, R.id.txtAvancee));
		// no one has arrived
		assertEquals("0 personne", SingleTest.texte(a, R.id.btnNbElements));
	}

	/**
	 * Builds an inscription in activity 1 and level 1 with one unit 11, so only its class and
	 * place ids vary between people.
	 */
	static TTabletInscrit inscrit(int idPer, int idClg, int idClgScol, int idLieScol, int idLie) {
		TTabletInscrit i = new TTabletInscrit();
		i.IdPer = idPer;
		i.IdAct = 1;
		i.IdNiv = 1;
		i.IdClg = idClg;
		i.IdClgScol = idClgScol;
		i.IdLieScol = idLieScol;
		i.IdLie = idLie;
		TTabletInscrunite u = new TTabletInscrunite();
		u.IdUni = 11;
		i.Inscrunites.add(u);
		return i;
	}

	static String filtre(Vector<TTabletInscrit> v) {
		String s = "";
		// The kept people's ids are concatenated, so "23" means persons 2 and 3 passed the filter.
		for (TTabletInscrit i : TTabletInscrit.FiltreActUniNivClg(v)) s += i.IdPer;
		return s;
	}

	@Test
	public void classesOuLieuxSelonLaConfiguration() {
		AppHost.install();
		Session.Config = Config.LireConfig(AppHost.app());
		// 1: class 2, school place 2, place 1; 2: class 1, school class 2, place 2; 3: none of them
		Vector<TTabletInscrit> v = new Vector<TTabletInscrit>();
		v.add(inscrit(1, 2, -1, 2, 1));
		v.add(inscrit(2, 1, 2, -1, 2));
		v.add(inscrit(3, -1, -1, -1, -1));
		FiltresData f = Session.Config.CurrentFiltres;
		f.AllActivitiesUnites = new Vector<ActiviteUnite>();
		f.AllActivitiesUnites.add(new ActiviteUnite(1, -2));
		// Activity 1 alone is both the full list and the selection, so the activity filter keeps
		// everyone.
		f.ActivitiesUnitesSelected.addAll(f.AllActivitiesUnites);
		// level 1 and the class, school class or place whose id is 2
		f.NiveauxClgSelected.add(new NiveauClasseGroupe(1, -1));
		f.NiveauxClgSelected.add(new NiveauClasseGroupe(-1, 2));
		// With no flag set, class id 2 is matched: only person 1. Each flag below switches the
		// field that id 2 is compared with: school class gives person 2, school place gives person
		// 1, inscription place gives person 2.
		assertEquals("1", filtre(v));
		Session.Config.ClasseScol = true;
		assertEquals("2", filtre(v));
		Session.Config.ClasseScol = false;
		Session.Config.LieuScol = true;
		assertEquals("1", filtre(v));
		Session.Config.LieuScol = false;
		Session.Config.LieuInscr = true;
		assertEquals("2", filtre(v));
		// "Pas de lieu" (0) takes those with none
		f.NiveauxClgSelected.add(new NiveauClasseGroupe(-1, 0));
		// LieuInscr is still on, so entry (-1, 0) also keeps person 3, who has no place.
		assertEquals("23", filtre(v));
	}
}
