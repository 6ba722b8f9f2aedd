/*
 * Robolectric tests of the Listes screen: the totals it shows per entry and criterion, and the
 * purge of pointages not yet sent. Each test first loads a list through FicheFamilleTest.listeDemo
 * or EditionContactTest.listeTab1 and stores the returned screen in single. It then saves
 * pointages with pointer, opens Listes from that screen's menu with listes(), and reads the banner
 * and the rows that totaux produces. The inscrunite and transport helpers read Session, so they
 * need a loaded list. Before each test the toast history is reset.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHClassic;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocUnitaire;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TabletPointage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import server.StandIn;

/** Job 11: the totals (menu "Totalisations") and the purge of unsent pointages, on demoCom's list. */
@RunWith(RobolectricTestRunner.class)
public class ListesTest extends WithStandIn {
	/**
	 * The screen that listes() opens Listes from; each test must set it before calling listes().
	 */
	Single single;

	@Before
	public void setUp() {
		// Clears earlier toasts, so showedToast only sees the toasts of the current test.
		ShadowToast.reset();
	}

	/**
	 * Looks for the unit idUni under registration idIns in the session's list. If the pair is
	 * absent it throws an AssertionError reading "idIns/idUni", so a wrong fixture fails here and
	 * not later in a total.
	 */
	static TTabletInscrunite inscrunite(int idIns, int idUni) {
		for (TTabletInscrit i : Session.Liste.Inscriptions)
			for (TTabletInscrunite u : i.Inscrunites)
				if (i.IdIns == idIns && u.IdUni == idUni) return u;
		throw new AssertionError(idIns + "/" + idUni);
	}

	/** A bus pointage as the sheet's transport block makes it: boarding or alighting at a passage. */
	static TabletPointage transport(int idPer, int idTjs, int idPasMontee, int idPasDescente) {
		TabletPointage p = new TabletPointage();
		// The device code and the day come from the session, so the pointage belongs to the day
		// that Listes counts.
		p.CodPeriphTap = Session.Config.CodPeriph;
		p.DatConsoTap = Session.DatePointage;
		p.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
		p.TypActionTap = "A";
		p.TypConsoTap = "R";
		p.TypRealprevTap = "E";
		p.IdPer = idPer;
		p.IdTjs = idTjs;
		// The tests pass -1 for the side that is not pointed, e.g. transport(1201, 1, 1, -1) for a
		// boarding only.
		p.IdPasMontee = idPasMontee;
		p.IdPasDescente = idPasDescente;
		return p;
	}

	/** Saves the pointages as the pointing sheet's Valider does. */
	static void pointer(TabletPointage... pointages) {
		Vector<TabletPointage> v = new Vector<TabletPointage>();
		for (TabletPointage p : pointages) v.add(p);
		// The test requires the save to return 2 whatever the number of pointages, so a failed
		// save stops the test here.
		assertEquals(2, ConnectionManager.ProcessSetPointages(AppHost.app(), v));
	}

	Listes listes() {
		// AppHost.next waits up to 10 s for the activity this menu item starts.
		shadowOf(single).clickMenuItem(R.id.listes);
		Listes l = (Listes) AppHost.next(single, 10000);
		TextView bandeau = l.findViewById(R.id.txtBlocHaut);
		// The banner is filled after the screen opens; waiting until it has text means its counts
		// are loaded before a test reads them.
		assertTrue(AppHost.until(() -> bandeau.getText().length() > 0, 10000));
		return l;
	}

	/** Chooses the entry and the criterion, presses OK and returns the rows' texts once each row's name lists are opened. */
	static String[] totaux(Listes l, String entree, int idCritere) {
		Spinner sp = l.findViewById(R.id.spActUni);
		// The entry is matched on its text. With no match, the spinner keeps its current choice.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(entree)) sp.setSelection(i);
		AppHost.until(() -> true, 0);
		// 0 means no criterion; otherwise the criterion with that id is clicked, e.g.
		// R.id.chkNiveau or R.id.chkArret.
		if (idCritere != 0) l.findViewById(idCritere).performClick();
		ListView lst = l.findViewById(R.id.lst);
		// Clears the adapter, so the wait below sees the result of this OK and not the totals of
		// an earlier call on the same screen.
		lst.setAdapter(null);
		EditionContactTest.find(l.getWindow().getDecorView(), Button.class, "OK").performClick();
		// A result with no row fails here after 10 s.
		assertTrue(AppHost.until(() -> lst.getAdapter() != null && lst.getAdapter().getCount() > 0, 10000));
		String[] lignes = new String[lst.getAdapter().getCount()];
		for (int i = 0; i < lignes.length; i++) {
			View row = lst.getAdapter().getView(i, null, lst);
			// rlPrev is shown only on rows that have forecasts, e.g. meal rows but not transport
			// rows. Opening it puts the "Prev" names into the text.
			if (row.findViewById(R.id.rlPrev).getVisibility() == View.VISIBLE) row.findViewById(R.id.imgShowPrev).performClick();
			row.findViewById(R.id.imgShowReal).performClick();
			// The row's texts are joined line by line, as in "Réal : 1 personne, quantité = 1.0\n-
			// MOREAU Arthur\n".
			lignes[i] = AppHost.texts(row);
		}
		return lignes;
	}

	@Test
	public void lesTotauxParCritereAvecLeursNoms() {
		single = FicheFamilleTest.listeDemo(s);
		// Louise (2201) gets a "P" and an "R" pointage on unit 11, Arthur (2203) an "R". Person
		// 1201 boards at passage 1, and the second save adds the alighting at passage 3.
		pointer(UIBlocUnitaire.GeneratePointage(inscrunite(2201, 11), "P", 1), UIBlocUnitaire.GeneratePointage(inscrunite(2201, 11), "R", 1),
				UIBlocUnitaire.GeneratePointage(inscrunite(2203, 11), "R", 1), transport(1201, 1, 1, -1));
		pointer(transport(1201, 1, -1, 3));
		Listes l = listes();
		String jour = DateHelper.IntDateToString(Session.DatePointage);
		assertEquals("Sur 4 pointages effectués pour le " + jour + ", 4 n'ont pas été envoyés.", ((TextView) l.findViewById(R.id.txtBlocHaut)).getText().toString());
		// With no criterion there is one row per unit (CE2, Grande section). Louise's "P" gives
		// her Prev line and her "R" her Réal line; Arthur has only Réal.
		assertArrayEquals(new String[] {
				"Restauration scolaire / Déjeuner / CE2\nPrev : 1 personne, quantité = 1.0\n- MOREAU Louise\nRéal : 1 personne, quantité = 1.0\n- MOREAU Louise\n",
				"Restauration scolaire / Déjeuner / Grande section\nPrev : 0 personne, quantité = 0.0\nAucune personne\nRéal : 1 personne, quantité = 1.0\n- MOREAU Arthur\n" },
				totaux(l, "Restauration scolaire / Déjeuner", 0));
		// With chkNiveau the same pointages are grouped by level: Élémentaire and Maternelle.
		assertArrayEquals(new String[] {
				"Restauration scolaire / Déjeuner / Élémentaire\nPrev : 1 personne, quantité = 1.0\n- MOREAU Louise\nRéal : 1 personne, quantité = 1.0\n- MOREAU Louise\n",
				"Restauration scolaire / Déjeuner / Maternelle\nPrev : 0 personne, quantité = 0.0\nAucune personne\nRéal : 1 personne, quantité = 1.0\n- MOREAU Arthur\n" },
				totaux(l, "Restauration scolaire / Déjeuner", R.id.chkNiveau));
		// The boarding and the alighting, saved separately, make one complete transport on trip
		// "Ligne 1 - Matin".
		assertArrayEquals(new String[] { "Ligne 1 - Matin\nRéal : 1 personne\n1 TRANSPORT COMPLET : \n- MOREAU Louise\n0 TRANSPORT INCOMPLET\n" },
				totaux(l, "Transports", 0));
		// By stop, Louise appears at her boarding stop (Mairie) and at her descent stop (École
		// Jules Ferry).
		assertArrayEquals(new String[] { "École Jules Ferry\nRéal : 1 personne\n- Descente : MOREAU Louise\n", "Mairie\nRéal : 1 personne\n- Montée : MOREAU Louise\n" },
				totaux(l, "Transports", R.id.chkArret));
	}

	/** By stop, each stop once: a trip whose descent stop alone has a total adds its boarding stop; a trip boarding and
	 *  alighting at one stop counts once there. */
	@Test
	public void parArretChaqueArretUneFois() {
		single = FicheFamilleTest.listeDemo(s);
		// Louise rides 1→3, Noah 2→3 and Arthur 3→3. The expected rows show stop 3 (École Jules
		// Ferry) counting 3 people with Arthur once, plus stops 1 and 2 for the boardings of
		// Louise and Noah.
		pointer(transport(1201, 1, 1, 3), transport(1204, 1, 2, 3), transport(1202, 1, 3, 3));
		assertArrayEquals(new String[] {
				"École Jules Ferry\nRéal : 3 personnes\n- Descente : LAMBERT Noah\n- Montée : MOREAU Arthur\n- Descente : MOREAU Louise\n",
				"Mairie\nRéal : 1 personne\n- Montée : MOREAU Louise\n", "Le Bourg\nRéal : 1 personne\n- Montée : LAMBERT Noah\n" },
				totaux(listes(), "Transports", R.id.chkArret));
	}

	/** A day's list left with no registration and no transport, but with its pointages: OK finds none to total. */
	@Test
	public void sansEntreeOKNeTrouveRien() {
		single = FicheFamilleTest.listeDemo(s);
		pointer(UIBlocUnitaire.GeneratePointage(inscrunite(2201, 11), "R", 1));
		// The lists are emptied after the save, so the pointage exists but no entry can be
		// totalled.
		Session.Liste.Inscriptions.clear();
		Session.Liste.Transports.clear();
		Listes l = listes();
		EditionContactTest.find(l.getWindow().getDecorView(), Button.class, "OK").performClick();
		// The screen reports the empty result with a toast instead of rows.
		assertTrue(AppHost.until(() -> ShadowToast.showedToast("Aucun pointage ne correspond aux critères"), 10000));
	}

	@Test
	public void lesPlagesHorairesSeComptentParPersonne() {
		single = FicheFamilleTest.listeDemo(s);
		// Person 2202 gets two time slots and 2204 one, on unit -1. The expected row counts 2
		// people, 3 complete slots, and Louise with "(2)".
		pointer(UIBlocHClassic.GeneratePointage(inscrunite(2202, -1), "R", null, "0730", "0850"),
				UIBlocHClassic.GeneratePointage(inscrunite(2202, -1), "R", null, "1630", "1800"),
				UIBlocHClassic.GeneratePointage(inscrunite(2204, -1), "R", null, "0730", "0850"));
		assertArrayEquals(new String[] { "Accueil périscolaire / CE2\nRéal : 2 personnes\n3 PLAGES COMPLETES : \n- FOURNIER Manon\n- MOREAU Louise (2)\n0 PLAGE INCOMPLETE\n" },
				totaux(listes(), "Accueil périscolaire / <Arrivée-Départ>", 0));
	}

	@Test
	public void laPurgeNeGardeQueLesPointagesEnvoyes() {
		single = FicheFamilleTest.listeDemo(s);
		pointer(UIBlocUnitaire.GeneratePointage(inscrunite(2201, 11), "R", 1));
		// The first pointage is sent by a synchronisation whose result string the test requires.
		// The second is saved afterwards, so the day has one sent and one unsent pointage.
		assertEquals("OOOOOO", ConnectionManager.ProcessSynchro(AppHost.app(), false, false));
		pointer(UIBlocUnitaire.GeneratePointage(inscrunite(2203, 11), "R", 1));
		Listes l = listes();
		TextView bandeau = l.findViewById(R.id.txtBlocHaut);
		String jour = DateHelper.IntDateToString(Session.DatePointage);
		assertEquals("Sur 2 pointages effectués pour le " + jour + ", 1 n'a pas été envoyé.", bandeau.getText().toString());
		// Before the purge, both meal rows exist.
		assertEquals(2, totaux(l, "Restauration scolaire / Déjeuner", 0).length);
		shadowOf(l).clickMenuItem(R.id.delete_pointages);
		// Confirms the purge in its dialog.
		FicheFamilleTest.bouton((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		ListView lst = l.findViewById(R.id.lst);
		// After the purge, only the sent pointage counts: the banner says all are sent and one row
		// is left.
		assertTrue(AppHost.until(() -> bandeau.getText().toString().equals("Tous les pointages du " + jour + " ont été envoyés.") && lst.getAdapter().getCount() == 1, 10000));
		assertTrue(ShadowToast.showedToast("Purge effectuée avec succès !"));
		// The pointages file on disk keeps only the sent pointage, registration 2201.
		Vector<TabletPointage> fichier = TabletPointage.ReadFromXML(l, Session.Pointages.Name + ".xml");
		assertEquals(1, fichier.size());
		assertEquals(2201, fichier.get(0).IdIns);
	}

	@Test
	public void avecLOptionLesTotauxViennentDuService() throws Exception {
		single = EditionContactTest.listeTab1(s);
		// Set after the list is loaded, so Listes asks the service for the other tablets'
		// pointages.
		Session.Config.InterrogerAutresPointages = true;
		// another tablet's pointage, which the service holds
		TabletPointage autre = UIBlocUnitaire.GeneratePointage(inscrunite(5002, 201), "R", 1);
		autre.CodPeriphTap = "TAB2";
		Vector<TabletPointage> v = new Vector<TabletPointage>();
		v.add(autre);
		Files.write(new File(s.StateDir, "pointages_TAB2.xml").toPath(), TabletPointage.ToXML(v).getBytes(StandardCharsets.UTF_8));
		Listes l = listes();
		// This tablet saved nothing, so the banner reports everything as sent, while the row below
		// still counts MARTIN Léa.
		assertEquals("Tous les pointages du " + DateHelper.IntDateToString(Session.DatePointage) + " ont été envoyés.", ((TextView) l.findViewById(R.id.txtBlocHaut)).getText().toString());
		assertArrayEquals(new String[] { "Restauration scolaire / Repas / Groupe des petits\nPrev : 0 personne, quantité = 0.0\nAucune personne\nRéal : 1 personne, quantité = 1.0\n- MARTIN Léa\n" },
				totaux(l, "Restauration scolaire / Repas", 0));
		// s.Appels records the service calls made, so this proves the totals asked
		// WS_GetPointages.
		assertTrue(s.Appels.contains("WS_GetPointages"));
	}
}
