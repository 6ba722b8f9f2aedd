/*
 * Starts the app through Splash against the StandIn server s and checks where it goes. A refused
 * TAB1 licence leads to Param with a message. Each demo code leads to the list screen of the
 * chosen mode with no server call. A too-high minimum version closes the app. A blocked device is
 * purged and an uninstall is requested. splash builds Splash directly with storage access granted,
 * while the other tests use AppHost.launch; journal reads today's app log.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.QR.QRCode;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.TTabletPersonne;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;

import server.StandIn;

/** Start-up (Splash) against the web-service stand-in, and the demo codes (issue 11, jobs 1 and 14). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends WithStandIn {
	/** Splash as the app's launcher starts it, with storage access already granted by the user. */
	static Splash splash() {
		AppHost.install();
		// Both storage permissions are granted before Splash is built, so its start runs with
		// storage access in place.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	@Test
	public void licenceRefuseeParamSouvreAvecLeMessage() throws Exception {
		AppHost.setUp("TAB1", 1, s.url());
		assertTrue(AppHost.launch(10000) instanceof Param);
		// The toast may come later, so this polls for its prefix for up to 5 s.
		assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Défaut de licence !"), 5000));
		assertTrue(s.Appels.contains("WS_TestVersion"));
		assertTrue(s.Appels.contains("WS_TestLicence"));
		// After the refusal the list is never requested.
		assertFalse(s.Appels.contains("WS_GetPointableEtFiche"));
		assertTrue(journal().contains("WS_TestLicence(TAB1) : N"));
	}

	static String journal() throws Exception {
		// Reads AppDirectory/log/log_<date>.txt, where the date is today's int date.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), Session.AppDirectory + "/log/log_" + DateHelper.GetCurrentDateAsInt() + ".txt").toPath()));
	}

	/** Each demo code in one of the three modes: its list from the app's demo files, with no licence or version call. */
	@Test
	public void codeDemoOuvreSaListeDansLeModeChoisi() {
		String[] codes = { "demoResto", "demoCreche", "demoCom" };
		Class<?>[] ecrans = { Single.class, Multiple.class, QRCode.class };
		String[] enfants = { "[Chloé, Emma, Hugo, Lucas]", "[Jade, Léo, Nolan]", "[Arthur, Louise, Manon, Noah]" };
		String[] badges = { "RESTO-01", "CRECHE-01", "COM-01" };
		// The same index picks the code, the expected screen, the first names and the first badge,
		// so each demo code is checked in a different mode.
		for (int mode = 0; mode < 3; mode++) {
			AppHost.setUp(codes[mode], 1, s.url());
			Config c = Config.LireConfig(AppHost.app());
			c.ModePointage = mode;
			Config.SauverConfig(AppHost.app(), c);
			assertEquals(ecrans[mode], AppHost.launch(10000).getClass());
			// The TreeSet sorts the first names and drops duplicates. The size check below then
			// proves that no two fiches share a first name.
			TreeSet<String> prenoms = new TreeSet<String>();
			for (TTabletPersonne p : Session.Liste.Fiches) prenoms.add(p.LibPrenomUsuelPer);
			assertEquals(enfants[mode], prenoms.toString());
			assertEquals(prenoms.size(), Session.Liste.Fiches.size());
			assertEquals(badges[mode], Session.Liste.Inscriptions.get(0).LibBadgeTti);
			assertEquals(codes[mode], Session.Liste.CodPeriph);
			assertTrue(Session.Config.ModeDemo);
		}
		// These counts are read after the loop, so they describe demoCom, the last list loaded.
		assertEquals(6, Session.Liste.Transports.size());
		assertEquals(6, Session.TransportData.Passages.size());
		assertFalse(s.Appels.contains("WS_TestLicence"));
		assertFalse(s.Appels.contains("WS_TestVersion"));
		assertFalse(s.Appels.contains("WS_GetPointableEtFiche"));
	}

	@Test
	public void versionTropAncienneMessageEtFermeture() {
		// The server's minimum version is raised to 2.0 so that the version check fails.
		s.VersionMin = "2.0";
		AppHost.setUp("TAB1", 1, s.url());
		Splash sp = splash();
		assertTrue(AppHost.until(sp::isFinishing, 10000));
		assertTrue(AppHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("incompatible"), 5000));
		// The app closes without starting any other screen.
		assertNull(shadowOf(sp).getNextStartedActivity());
		assertTrue(s.Appels.contains("WS_TestVersion"));
		assertFalse(s.Appels.contains("WS_GetPointableEtFiche"));
	}

	@Test
	public void peripheriqueBloqueEstEfface() throws Exception {
		AppHost.setUp("TAB1", 1, s.url());
		String uid = Config.LireConfig(AppHost.app()).Uid.toString();
		// The server reads blocked.txt from its StateDir; writing this device's Uid there marks it
		// blocked.
		Files.write(new File(s.StateDir, "blocked.txt").toPath(), Collections.singletonList(uid));
		Splash sp = splash();
		assertTrue(AppHost.until(sp::isFinishing, 10000));
		// The purge deletes the app's config.xml from external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), Session.AppDirectory + "/config.xml").exists());
		Intent i = shadowOf(sp).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, i.getAction());
		assertEquals("package:" + AppHost.app().getPackageName(), i.getDataString());
		assertTrue(s.Appels.contains("WS_InformerPurge"));
		// The server records the purge in purges.txt, starting with the same Uid.
		assertTrue(new String(Files.readAllBytes(new File(s.StateDir, "purges.txt").toPath())).startsWith(uid));
	}
}
