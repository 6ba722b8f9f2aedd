package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.TabletPointage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import server.StandIn;

/** Offline mode (ModeReseau 0): stored lists, housekeeping at start and the log (issue 11, job 16). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	File dossier;
	String url;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// the address of a web service that is down
		StandIn s = StandIn.start(0);
		url = s.url();
		s.stop();
		dossier = new File(Environment.getExternalStorageDirectory(), Session.AppDirectory);
	}

	static String jour(int decalage) {
		return String.valueOf(DateHelper.GetDateAddDayAsInt(decalage));
	}

	/** A list downloaded earlier for that day, as LireWSListe stores it: I_ and F_ files of the device code. */
	void listeStockee(String code, String jour) throws Exception {
		Files.copy(new File(StandIn.DataDir, "TAB1_I.xml").toPath(), new File(dossier, "I_" + code + "_" + jour + ".xml").toPath());
		Files.copy(new File(StandIn.DataDir, "TAB1_F.xml").toPath(), new File(dossier, "F_" + code + "_" + jour + ".xml").toPath());
	}

	void pointages(String code, String jour, boolean envoye) {
		TabletPointage p = new TabletPointage();
		p.SentToWS = envoye;
		Vector<TabletPointage> v = new Vector<TabletPointage>();
		v.add(p);
		TabletPointage.SaveToXML(AppHost.app(), "P_" + code + "_" + jour + ".xml", v);
	}

	@Test
	public void listeStockeeSansLeServiceSinonListeVide() throws Exception {
		AppHost.setUp("TAB1", 0, url);
		Activity ecran = AppHost.launch(10000);
		assertTrue(ecran instanceof Single);
		assertTrue(AppHost.texts(ecran.getWindow().getDecorView()).contains("0 personne\n"));

		listeStockee("TAB1", jour(0));
		ecran = AppHost.launch(10000);
		assertTrue(ecran instanceof Single);
		String textes = AppHost.texts(ecran.getWindow().getDecorView());
		assertTrue(textes, textes.contains("3 personnes\nBERNARD Chloé\n"));
		// the log tells of the list file opened and of the failed call to the service
		String log = new String(Files.readAllBytes(new File(dossier, "log/log_" + jour(0) + ".txt").toPath()));
		assertTrue(log.contains("Ouverture fichier I_TAB1_" + jour(0) + ".xml"));
		assertTrue(log.contains("[ERREUR] Session.WS_TestBlocage()"));
	}

	@Test
	public void anciensFichiersNettoyesAuDemarrage() throws Exception {
		AppHost.setUp("TAB1", 0, url);
		new File(dossier, "log").mkdirs();
		for (String j : new String[] { jour(-11), jour(-10) }) {
			Files.write(new File(dossier, "log/log_" + j + ".txt").toPath(), "ancien".getBytes());
			listeStockee("TAB1", j);
		}
		pointages("TAB1", jour(-15), true);
		pointages("TAB1", jour(-16), false);
		pointages("demoResto", jour(-15), false);
		pointages("TAB1", jour(-14), true);
		assertTrue(AppHost.launch(10000) instanceof Single);
		// logs and lists older than 10 days, pointages older than 14 days unless some are unsent (demo ones all go)
		assertEquals(Arrays.asList("log_" + jour(-10) + ".txt", "log_" + jour(0) + ".txt"), tries(new File(dossier, "log").list()));
		assertEquals(Arrays.asList("F_TAB1_" + jour(-10) + ".xml", "I_TAB1_" + jour(-10) + ".xml", "P_TAB1_" + jour(-16) + ".xml", "P_TAB1_" + jour(-14) + ".xml"),
				tries(dossier.list((d, n) -> n.matches("[IFP]_.*"))));
	}

	static java.util.List<String> tries(String[] noms) {
		Arrays.sort(noms);
		return Arrays.asList(noms);
	}
}
