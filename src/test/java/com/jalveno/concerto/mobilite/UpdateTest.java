package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.jalveno.commun.UpdateApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import server.StandIn;

/** Update at start-up (UpdateApp from Splash): the stand-in offers a newer package than the app's 1.0 (issue 11, job 15). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	StandIn s;
	File apk;

	/** The stand-in with one package in its apk folder; a demo code, so that the start goes on to a list without the licence. */
	void offre(String nom, boolean ftp) throws Exception {
		apk = Files.createTempDirectory("apk").toFile();
		Files.write(new File(apk, nom).toPath(), ("paquet " + nom).getBytes());
		s = StandIn.start(0, Files.createTempDirectory("etat").toFile(), apk, ftp);
		AppHost.setUp("demoResto", 1, s.url());
	}

	@Before
	public void setUp() {
		AppHost.reset();
	}

	@After
	public void tearDown() {
		if (s != null) s.stop();
	}

	static AlertDialog dialogue(String texte) {
		assertTrue(AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(d).getMessage()), String.valueOf(shadowOf(d).getMessage()).startsWith(texte));
		return d;
	}

	/** A start of the app in the same process, offered the package now in the apk folder: its dialog, answered by the negative button. */
	Splash refuse(String nom, String texte, String bouton) throws Exception {
		ShadowAlertDialog.reset();
		for (File f : apk.listFiles()) Files.move(f.toPath(), new File(apk, nom).toPath());
		Splash sp = SplashTest.splash();
		AlertDialog d = dialogue(texte);
		assertEquals(bouton, d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return sp;
	}

	@Test
	public void majeureQuitterFermeMineureNonVaALaListe() throws Exception {
		offre("CMO_2.0.apk", false);
		Splash sp = refuse("CMO_2.0.apk", "Une mise à jour majeure est disponible", "Quitter");
		assertTrue(AppHost.until(sp::isFinishing, 5000));
		assertNull(shadowOf(sp).getNextStartedActivity());
		assertTrue(AppHost.next(refuse("CMO_1.1.apk", "Une mise à jour mineure est disponible", "Non"), 10000) instanceof Single);
		sp = refuse("CMO_2.0.apk", "Une mise à jour majeure est disponible", "Quitter");
		assertTrue(AppHost.until(sp::isFinishing, 5000));
		assertNull(shadowOf(sp).getNextStartedActivity());
	}

	/** Oui: the package lands in the Download folder, then the installer is asked for it through the FileProvider. */
	void ouiInstalle(String nom, boolean ftp) throws Exception {
		// UpdateApp fixes its Download folder when its class loads: a device's storage stays the same while the app runs
		Field f = UpdateApp.class.getDeclaredField("PATH_SAVE");
		f.setAccessible(true);
		ShadowEnvironment.setExternalStorageDirectory(((File) f.get(null)).getParentFile().toPath());
		offre(nom, ftp);
		Splash sp = SplashTest.splash();
		dialogue("Une mise à jour").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] i = new Intent[1];
		assertTrue(AppHost.until(() -> (i[0] = shadowOf(sp).getNextStartedActivity()) != null, 10000));
		sp.finish();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, i[0].getAction());
		assertEquals("content://com.jalveno.commun.GenericFileProvider/download/" + nom, i[0].getData().toString());
		assertEquals("paquet " + nom, new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/" + nom).toPath())));
		assertTrue(s.Appels.contains("WS_GetApkInfo"));
	}

	@Test
	public void ouiTelechargeParHttp() throws Exception {
		ouiInstalle("CMO_1.1.apk", false);
	}

	@Test
	public void ouiTelechargeParFtp() throws Exception {
		ouiInstalle("CMO_2.0.apk", true);
	}

	/** Oui, but the package has left the FTP folder since the offer: the error, no installer, and its Ok closes the app. */
	@Test
	public void ouiSansPaquetSurLeFtpMontreLErreur() throws Exception {
		offre("CMO_2.0.apk", true);
		Splash sp = SplashTest.splash();
		AlertDialog d = dialogue("Une mise à jour");
		new File(apk, "CMO_2.0.apk").delete();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Erreur lors de la mise à jour de l'apk : 550"), 10000));
		assertNull(shadowOf(sp).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(sp::isFinishing, 5000));
	}
}
