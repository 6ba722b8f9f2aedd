/*
 * Checks the double-Back exit of the Single screen and the question asked when pointages are still
 * unsent, against the StandIn server s from WithStandIn. storeMeal stores one pointage through
 * ConnectionManager.ProcessSetPointages. loggedInWithMeal logs in on TAB1, stores that meal and
 * presses Back twice to reach the question. The tests then answer Yes with the server up or
 * stopped, and read today's pointages file back through stored.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.concerto.mobilite.usercontrols.UIBlocUnitaire;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TabletPointage;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import server.StandIn;

/** Job 13: Back twice quits; with unsent pointages, "synchroniser avant de quitter" sends them first. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest extends WithStandIn {
	/** A meal (the first registration counted by unit: for TAB1, unit 201 of Léa's registration 5002) ticked as on the pointing sheet and stored through ProcessSetPointages. */
	static void storeMeal() {
		for (TTabletInscrit ins : Session.Liste.Inscriptions)
			if (ins.Inscrunites.get(0).IdUni != -1) {
				Vector<TabletPointage> v = new Vector<TabletPointage>();
				v.add(UIBlocUnitaire.GeneratePointage(ins.Inscrunites.get(0), "R", 1));
				// ProcessSetPointages must return 2 here. The break keeps it to one pointage,
				// which the size check below depends on.
				assertEquals(2, ConnectionManager.ProcessSetPointages(AppHost.app(), v));
				break;
			}
		assertEquals(1, Session.Pointages.Data.size());
	}

	/** Stored pointages of today's P_ file, read back as the app reads them. */
	static Vector<TabletPointage> stored() {
		return TabletPointage.ReadFromXML(AppHost.app(), Session.Pointages.Name + ".xml");
	}

	static Single loggedInWithMeal(StandIn s) throws Exception {
		Single single = LoginTest.openStoredTab1(s);
		LoginTest.typePassword("1234");
		storeMeal();
		// The first Back only warns. The second one, with the meal unsent, opens the question
		// instead of quitting.
		single.onBackPressed();
		single.onBackPressed();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Voulez-vous synchroniser avant de quitter ?", shadowOf(d).getTitle());
		return single;
	}

	@Test
	public void backTwiceQuits() throws Exception {
		// Nothing is stored in this test, so the second Back finishes the screen with no question.
		AppHost.setUp("demoCom", 1, s.url());
		Single single = (Single) AppHost.launch(10000);
		LoginTest.typePassword("x");
		single.onBackPressed();
		assertEquals("Appuyez une autre fois pour quitter", ShadowToast.getTextOfLatestToast());
		assertFalse(single.isFinishing());
		single.onBackPressed();
		assertTrue(single.isFinishing());
	}

	@Test
	public void unsentPointagesSentBeforeQuitting() throws Exception {
		Single single = loggedInWithMeal(s);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls for up to 5 s until both the finish and the success toast have happened.
		assertTrue(AppHost.until(() -> single.isFinishing() && "Pointages envoyés au WS".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(s.Appels.contains("WS_SetPointages"));
		// The server writes what it received under its StateDir, so the test checks the
		// registration and unit that really arrived.
		String received = new String(Files.readAllBytes(new File(s.StateDir, "pointages_TAB1.xml").toPath()), "UTF-8");
		assertTrue(received, received.contains("<IdIns>5002</IdIns>") && received.contains("<IdUni>201</IdUni>"));
		assertTrue(stored().get(0).SentToWS);
	}

	@Test
	public void serviceDownKeepsThem() throws Exception {
		Single single = loggedInWithMeal(s);
		// Stopping the server before answering Yes makes the send fail. The app still finishes,
		// but the pointage stays stored with SentToWS false.
		s.stop();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(() -> single.isFinishing() && "Connexion impossible, pointages stockés".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(1, stored().size());
		assertFalse(stored().get(0).SentToWS);
	}
}
