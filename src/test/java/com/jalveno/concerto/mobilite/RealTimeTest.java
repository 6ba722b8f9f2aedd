package com.jalveno.concerto.mobilite;

import static com.jalveno.concerto.mobilite.FichePointageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.TabletPointage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** Job 17 (real time) and the sheet's "envoi direct", on TAB1 behind the licence check (the stand-in refuses every licence). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class RealTimeTest extends WithStandIn {
	/** Real time: the child's registrations and family card come from the stand-in, and Valider sends the pointages at once. */
	@Test
	public void realTimeReadsPersonAndSendsAtOnce() throws Exception {
		Activity single = behindLicence(2, false);
		s.Appels.clear();
		FichePointage f = sheet(single, "MARTIN Léa");
		assertTrue(s.Appels.toString(), s.Appels.contains("WS_GetPointablePersonne"));
		shadowOf(f).clickMenuItem(R.id.goto_fichefamille);
		Activity famille = AppHost.next(f, 10000);
		assertTrue(s.Appels.contains("WS_GetFichePersonne"));
		assertTrue(AppHost.texts(famille.getWindow().getDecorView()).contains("MARTIN Léa"));
		unit(f, "REPAS SANS VIANDE").findViewById(R.id.chkReal).performClick();
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		assertEquals("Pointages envoyés", ShadowToast.getTextOfLatestToast());
		String recu = new String(Files.readAllBytes(new File(s.StateDir, "pointages_TAB1.xml").toPath()), "UTF-8");
		assertTrue(recu, recu.contains("<IdUni>201</IdUni>") && recu.contains("<IdIns>5001</IdIns>") && recu.contains("<IdTjs>1</IdTjs>"));
		assertEquals(4, saved().size());
		for (TabletPointage p : saved()) assertTrue(p.SentToWS);
	}

	/** Connected with "envoi direct": a send that fails (service down) keeps the pointages unsent; the next Valider sends them too. */
	@Test
	public void envoiDirectKeepsFailedSendForNext() throws Exception {
		Activity single = behindLicence(1, true);
		s.stop();
		FichePointage f = sheet(single, "BERNARD Chloé");
		click(f, "Valider");
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(f::isFinishing, 10000));
		assertEquals("Envoi impossible\nPointages enregistrés", ShadowToast.getTextOfLatestToast());
		assertEquals(3, saved().size());
		assertFalse(saved().get(0).SentToWS);
		s = StandIn.start(0);
		Session.Config.UrlWS = s.url();
		FichePointage f2 = sheet(single, "BERNARD Chloé");
		assertEquals(3, views(f2.llMain, com.jalveno.concerto.mobilite.usercontrols.UILigneResume.class).size());
		f2.findViewById(R.id.chkMontee).performClick();
		click(f2, "Valider");
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(f2::isFinishing, 10000));
		assertEquals("Pointages envoyés", ShadowToast.getTextOfLatestToast());
		assertEquals(3, saved().size());
		for (TabletPointage p : saved()) assertTrue(p.SentToWS);
		assertTrue(s.Appels.contains("WS_SetPointages"));
	}

	/** The app as it stands after a start whose licence was accepted: TAB1's list loaded from the stand-in by ConnectionManager, Single open. */
	Activity behindLicence(int mode, boolean envoiDirect) throws Exception {
		AppHost.install();
		AppHost.setUp("TAB1", mode, s.url());
		Session.Config = com.jalveno.concerto.objects.Config.LireConfig(AppHost.app());
		Session.Config.EnvoiAutoPointages = envoiDirect;
		Session.Config.CurrentFiltres.IsLoadedFromConfig = false;
		Session.DeviceData = new Device();
		Session.DatePointage = DateHelper.GetCurrentDateAsInt();
		Session.Pointages = ListePointages.GetListe(AppHost.app());
		assertTrue(ConnectionManager.ProcessGetListe(AppHost.app(), Session.DatePointage));
		Session.logged = true;
		Activity single = AppHost.start(new Intent("com.jalveno.concerto.mobilite.Single"));
		ListView lv = single.findViewById(R.id.lvMain);
		assertTrue(AppHost.until(() -> lv.getChildCount() > 0, 10000));
		return single;
	}
}
