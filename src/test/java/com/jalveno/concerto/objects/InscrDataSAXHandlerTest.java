package com.jalveno.concerto.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.jalveno.concerto.mobilite.AppHost;
import com.jalveno.concerto.mobilite.ConnectionManager;
import com.jalveno.concerto.mobilite.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InscrDataSAXHandlerTest {
	private static final int DATE = 20261217;
	private Context ctx;

	@Before
	public void setUp() {
		AppHost.reset();
		ctx = RuntimeEnvironment.getApplication();
		Session.Config = Config.LireConfig(ctx);
		Session.Config.ModeReseau = 0;
	}

	/** Une liste enregistrée (SaveToXML) se relit hors connexion (ReadFromXML) à l'identique */
	@Test
	public void savedListReadsBackEqual() throws Exception {
		Session.Config.CodPeriph = "demoCom";
		ConnectionManager.ProcessGetListeDemo(ctx, DATE);
		// Ampersand, angle brackets, quotes, accents and the euro sign must be escaped on writing
		// and restored on reading.
		TTabletInscrit.Libelles.get(0).LibRec = "Repas & goûter <l'été> \"bio\" à 3 €";
		// A fractional count checks that decimals survive the round trip.
		Session.Liste.Inscriptions.get(0).Inscrunites.get(0).NbPrevCoj = 0.5;
		String saved = save("TEST", DATE);

		Session.Config.CodPeriph = "TEST";
		assertTrue(ConnectionManager.ProcessGetListe(ctx, DATE));
		// The second save, under the next day, must give exactly the first text, so reading lost
		// or changed nothing.
		assertEquals(saved, save("TEST", DATE + 1));
		TTabletInscrit inscrit = Session.Liste.Inscriptions.get(0);
		// Reading must link each unit back to the very registration object that holds it.
		assertSame(inscrit, inscrit.Inscrunites.get(0).Inscription);
		assertEquals("Repas & goûter <l'été> \"bio\" à 3 €", TTabletInscrit.Libelles.get(0).LibRec);
	}

	private String save(String code, int date) throws Exception {
		String i = ListeInscrits.INameHelper(code, date), f = ListeInscrits.FNameHelper(code, date);
		TTabletInscrit.SaveToXML(ctx, i, Session.Liste.Inscriptions, Session.Liste.Transports);
		TTabletPersonne.SaveToXML(ctx, f, Session.Liste.Fiches);
		File dir = new File(Environment.getExternalStorageDirectory(), Session.AppDirectory);
		return new String(Files.readAllBytes(new File(dir, i).toPath()), StandardCharsets.UTF_8)
				+ new String(Files.readAllBytes(new File(dir, f).toPath()), StandardCharsets.UTF_8);
	}
}
