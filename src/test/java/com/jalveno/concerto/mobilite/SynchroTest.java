/*
 * Exercises the main-menu synchronisation on Single. synchro taps the menu item, answers Continuer
 * and waits for the custom toast text that ends the run. queueEdit queues a phone-number change
 * through ConnectionManager.ProcessSetContactData. The tests cover three cases: a demo code
 * marking pointages sent with no server call, a refused licence that sends nothing, and the steps
 * after a good licence called one by one, including the non-public LireWSListe reached by
 * reflection. dayWithTripsOnlyKeepsThem points StandIn.DataDir at a copy with no registrations and
 * puts it back in finally.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.EditionContactData;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.TTabletContact;
import com.jalveno.concerto.objects.TTabletPersonne;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import server.StandIn;

/** Job 12: the synchronisation of the main menu (BaseActivity.DoSynchro, ConnectionManager.ProcessSynchro). */
@RunWith(RobolectricTestRunner.class)
public class SynchroTest extends WithStandIn {
	/** The text of the app's custom toast (layout custom_toast) last shown. */
	static String customToast() {
		Toast t = ShadowToast.getLatestToast();
		// Returns null when there is no toast, when the toast has no view, or when its view lacks
		// textCustomToast, so the wait in synchro keeps polling until the custom one appears.
		TextView tv = t == null || t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.textCustomToast);
		return tv == null ? null : tv.getText().toString();
	}

	/** Menu "synchro", then "Continuer"; waits for the message that ends it. */
	static String synchro(Single single) {
		shadowOf(single).clickMenuItem(R.id.synchro);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(() -> customToast() != null, 10000));
		return customToast();
	}

	/** A phone-number edit queued for the next synchronisation, as EditionContact does outside real time. */
	static void queueEdit() {
		EditionContactData e = new EditionContactData();
		e.idPer = 1103;
		e.Champ = EditionContactData.EditedField.NumMobDom;
		e.newValue = "0699999999";
		// The edit is queued, and 2 is the return the test requires for it.
		assertEquals(2, ConnectionManager.ProcessSetContactData(AppHost.app(), e));
	}

	@Test
	public void demoMarksEveryPointageSent() throws Exception {
		AppHost.setUp("demoCom", 1, s.url());
		Single single = (Single) AppHost.launch(10000);
		LoginTest.typePassword("x");
		QuitTest.storeMeal();
		// The meal starts unsent, so the flag set after synchro comes from the synchronisation
		// itself.
		assertFalse(QuitTest.stored().get(0).SentToWS);

		assertEquals("Synchronisation effectuée avec succès !", synchro(single));
		assertTrue(QuitTest.stored().get(0).SentToWS);
		assertTrue(Session.Pointages.Data.get(0).SentToWS);
		// In demo the pointages are marked sent without any licence or send call.
		assertFalse(s.Appels.contains("WS_TestLicence") || s.Appels.contains("WS_SetPointages"));
	}

	@Test
	public void refusedLicenceSendsNothing() throws Exception {
		Single single = LoginTest.openStoredTab1(s);
		LoginTest.typePassword("1234");
		QuitTest.storeMeal();
		queueEdit();
		// Counting the calls first lets the check below see only the calls made by this synchro.
		// For example, with 5 earlier calls it compares subList(5, size).
		int before = s.Appels.size();

		assertEquals("Défaut de Licence !", synchro(single));
		// Only the licence and version calls are made, in that order; nothing is sent.
		assertEquals("[WS_TestLicence, WS_TestVersion]", s.Appels.subList(before, s.Appels.size()).toString());
		assertFalse(QuitTest.stored().get(0).SentToWS);
		// The contact edit stays queued for the next synchronisation.
		assertEquals(1, EditionContactData.ReadFromXML(AppHost.app()).size());
	}

	/** Behind the licence check: the steps ProcessSynchro runs once the licence is good, called directly. */
	@Test
	public void pendingDataSentAndListsReloaded() throws Exception {
		LoginTest.openStoredTab1(s);
		Context ctx = AppHost.app();
		QuitTest.storeMeal();
		queueEdit();

		// pending pointages
		assertEquals(0, ConnectionManager.EnvoiPointages(ctx, new Vector<>(), Session.Config.ModeReseau));
		assertTrue(QuitTest.stored().get(0).SentToWS);
		assertTrue(new String(Files.readAllBytes(new File(s.StateDir, "pointages_TAB1.xml").toPath()), "UTF-8").contains("<IdIns>5002</IdIns>"));
		// queued contact edits, as the synchronisation sends them
		for (EditionContactData e : EditionContactData.ReadFromXML(ctx))
			assertTrue(TTabletContact.WS_SetContactData(ctx, e.idPer, e.Champ.getValue(), e.newValue));
		// lists: today's shown and saved, tomorrow's saved (mode 0)
		Method lire = ConnectionManager.class.getDeclaredMethod("LireWSListe", Context.class, int.class, boolean.class);
		lire.setAccessible(true);
		lire.invoke(null, ctx, DateHelper.GetCurrentDateAsInt(), true);
		lire.invoke(null, ctx, DateHelper.GetTomorrowDateAsInt(), false);
		// The number for person 1103 comes back from the server in today's list, so the queued
		// edit was applied there.
		assertEquals("0699999999", contact(Session.Liste.Fiches, 1103).LibNumMobDom);
		assertTrue(ListeInscrits.ExisteListe("TAB1", DateHelper.GetTomorrowDateAsInt()));
		Vector<TTabletPersonne> demain = TTabletPersonne.ReadFromXML(ctx, ListeInscrits.FNameHelper("TAB1", DateHelper.GetTomorrowDateAsInt()));
		assertEquals("0699999999", contact(demain, 1103).LibNumMobDom);
	}

	/** A coming day with trips and no registration, saved to files as the synchronisation saves the next days: that day's list keeps its trips. */
	@Test
	public void dayWithTripsOnlyKeepsThem() throws Exception {
		AppHost.install();
		AppHost.setUp("TAB1", 0, s.url());
		Session.Config = Config.LireConfig(AppHost.app());
		Session.DeviceData = new Device();
		// A temporary data folder receives TAB1's files, so the server's own files are left as
		// they are.
		File data = Files.createTempDirectory("data").toFile(), dir = StandIn.DataDir;
		String i = new String(Files.readAllBytes(new File(dir, "TAB1_I.xml").toPath()), "UTF-8");
		// (?s) lets . match line breaks, so the whole block from the first <Inscriptions> to the
		// last </Inscriptions> becomes an empty element while the trips stay.
		Files.write(new File(data, "TAB1_I.xml").toPath(), i.replaceAll("(?s)<Inscriptions>.*</Inscriptions>", "<Inscriptions/>").getBytes("UTF-8"));
		Files.copy(new File(dir, "TAB1_F.xml").toPath(), new File(data, "TAB1_F.xml").toPath());
		Method lire = ConnectionManager.class.getDeclaredMethod("LireWSListe", Context.class, int.class, boolean.class);
		lire.setAccessible(true);
		// The swap is undone in finally even if invoke throws, so later tests read the original
		// data.
		StandIn.DataDir = data;
		try {
			lire.invoke(null, AppHost.app(), DateHelper.GetTomorrowDateAsInt(), false);
		} finally {
			StandIn.DataDir = dir;
		}
		// Reads tomorrow's saved list back, as the app does on that day.
		assertTrue(ConnectionManager.ProcessGetListe(AppHost.app(), DateHelper.GetTomorrowDateAsInt()));
		assertEquals(0, Session.Liste.Inscriptions.size());
		assertEquals(2, Session.Liste.Transports.size());
	}

	/**
	 * Returns the first contact with this IdPer across all fiches, or null if there is none. The
	 * callers read a field from it directly.
	 */
	static TTabletContact contact(Vector<TTabletPersonne> fiches, int idPer) {
		for (TTabletPersonne p : fiches)
			for (TTabletContact c : p.Contacts)
				if (c.IdPer == idPer) return c;
		return null;
	}
}
