/*
 * Drives the QR pointing screen on the demoCom list under Robolectric. Each test opens the screen
 * through SingleTest.ouvrir with a config change, shows it a generated barcode picture, and then
 * checks one of three outcomes: the toast, the activity started, or the pointages written to the
 * session's pointages file. image turns a ZXing BitMatrix into a black-and-white Bitmap. scanner
 * restarts the preview and decodes that Bitmap. toast waits until the expected text is the latest
 * toast, and fichierP reads the stored pointages back as the app reads them.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.jalveno.concerto.mobilite.QR.QRCode;
import com.jalveno.concerto.objects.ActiviteUnite;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Vector;

/** QR mode (issue 11 job 6, issue 9's "Done when") on demoCom: badges COM-01 (Louise MOREAU, two registrations) to COM-04. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

	@Before
	public void setUp() {
		// Each test starts from this reset; the camera grant is then added on top of the fresh
		// state.
		AppHost.reset();
		// the user allowed the camera earlier
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** A picture of this code as the camera would see it. */
	static Bitmap image(String texte, BarcodeFormat format) throws Exception {
		// The size asked for is 200 by 200, but the loop below uses the matrix's own width and
		// height, so a writer that returns a larger matrix is still copied whole.
		BitMatrix m = new MultiFormatWriter().encode(texte, format, 200, 200);
		int w = m.getWidth(), h = m.getHeight();
		int[] px = new int[w * h];
		// The pixels are row-major: (x, y) goes to index y*w + x, the layout setPixels reads with
		// stride w. For example, with w = 200, x = 3 and y = 2 land at 403.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
		// ARGB_8888 keeps each full int colour from the array, so the black and white modules come
		// through unchanged.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, w, 0, 0, w, h);
		return b;
	}

	/** Shows the code to the running preview (restarted by a tap, as after a scan). */
	static void scanner(Activity a, String texte, BarcodeFormat format) throws Exception {
		CodeScannerView v = a.findViewById(R.id.scanner_view);
		// The tap before each decode lets two or more scans in one test each reach a restarted
		// preview.
		v.performClick();
		assertTrue(v.decodeFrame(image(texte, format)));
	}

	/** Waits for this toast (the app's threads may show it later). */
	static void toast(String attendu) {
		// The toast can come from another thread, so this polls for up to 5 s. String.valueOf
		// turns a missing toast into "null", so equals never sees null. The assertEquals after it
		// reports both texts if the wait ran out.
		AppHost.until(() -> attendu.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000);
		assertEquals(attendu, String.valueOf(ShadowToast.getTextOfLatestToast()));
	}

	static Vector<TabletPointage> fichierP() {
		// The file name is the session list's Name plus ".xml", which is the same file the QR
		// screen writes to.
		return TabletPointage.ReadFromXML(AppHost.app(), Session.Pointages.Name + ".xml");
	}

	/** Filter: Restauration scolaire with its unit Déjeuner only (not its exclusive Déjeuner sans viande), and Accueil périscolaire (hourly). */
	static void sansExclusives(Config c) {
		// The pairs are added to the filter already read from the config rather than replacing it.
		// Unit 11 is the one the tests later find stored as IdUni 11.
		c.CurrentFiltres.ActivitiesUnitesSelected.add(new ActiviteUnite(1, -2));
		c.CurrentFiltres.ActivitiesUnitesSelected.add(new ActiviteUnite(1, 11));
		c.CurrentFiltres.ActivitiesUnitesSelected.add(new ActiviteUnite(3, -2));
	}

	@Test
	public void badgeOuvreFichePointageInconnuEtCodeBarresRefuses() throws Exception {
		// Mode 2 makes Splash open the QR screen; the class check proves the routing.
		Activity a = SingleTest.ouvrir(2, QRCodeTest::sansExclusives);
		assertEquals(QRCode.class, a.getClass());
		scanner(a, "http://COM-02", BarcodeFormat.QR_CODE);
		Activity fiche = AppHost.next(a, 5000);
		assertEquals(FichePointage.class, fiche.getClass());
		assertTrue(AppHost.texts(fiche.getWindow().getDecorView()).contains("MOREAU Arthur - "));

		// The next scans go to the same QR screen a, which is still running under the sheet.
		scanner(a, "COM-99", BarcodeFormat.QR_CODE);
		toast("Aucune correspondance trouvée pour ce QR-Code !");
		scanner(a, "COM-02", BarcodeFormat.CODE_128);
		toast("Les codes à barres autres que QR-codes ne sont pas supportés.");
		// Both refused scans, the unknown badge and the CODE_128 one, must leave no activity
		// started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void ignorerFichePointageStockeUnPointageParInscriptionFiltree() throws Exception {
		Activity a = SingleTest.ouvrir(2, c -> {
			// With this option a scan stores the pointages directly instead of opening the sheet.
			c.IgnorerFichePointage = true;
			sansExclusives(c);
		});
		// Réalisé is ticked from the start, so the scan stores R pointages.
		assertTrue(((CheckBox) a.findViewById(R.id.chkReal)).isChecked());
		scanner(a, "COM-01", BarcodeFormat.QR_CODE);
		toast("Pointages enregistrés pour Louise MOREAU");
		Vector<TabletPointage> p = fichierP();
		// There are two pointages, one for each of Louise's registrations in the filter. 2201 goes
		// through unit 11 with one R consumption. 2202 has IdUni -1 and gets a start hour
		// (HeuDebTap) where the other gets a count.
		assertEquals(2, p.size());
		assertEquals("2201 11 R 1.0", p.get(0).IdIns + " " + p.get(0).IdUni + " " + p.get(0).TypConsoTap + " " + p.get(0).NbConsoTap);
		assertEquals("2202 -1 R", p.get(1).IdIns + " " + p.get(1).IdUni + " " + p.get(1).TypConsoTap);
		assertFalse(p.get(1).HeuDebTap.isEmpty());
		// The in-memory list holds the same two pointages as the file.
		assertEquals(2, Session.Pointages.Data.size());
	}

	@Test
	public void absenceCocheeEtUnitesExclusives() throws Exception {
		// no filter: Déjeuner and Déjeuner sans viande, exclusive, are both selected
		Activity a = SingleTest.ouvrir(2, c -> {
			c.IgnorerFichePointage = true;
			// This option makes the Absent box usable; the last scan of this test relies on it.
			c.AutoriserSaisieAbs = true;
		});
		CheckBox prev = a.findViewById(R.id.chkPrev), real = a.findViewById(R.id.chkReal), abs = a.findViewById(R.id.chkAbs);
		// Prévision is refused while exclusive units are both in the filter, so the click is
		// undone and a toast explains why.
		prev.performClick();
		assertFalse(prev.isChecked());
		toast("Impossible de pointer en prévision sur des unités exclusives.");

		// "Réalisé" ticked warns; each scan then asks first, and Non stores nothing
		real.performClick();
		toast("Attention plusieurs unitées filtrées sont exclusives.");
		scanner(a, "COM-04", BarcodeFormat.QR_CODE);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Plusieurs unités exclusives choisies.\nVoulez-vous poursuivre ?", shadowOf(d).getTitle().toString());
		// Answering Non stores nothing, so the in-memory list stays empty.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		toast("Pointage(s) non envoyé(s)");
		assertEquals(0, Session.Pointages.Data.size());

		// "Absent": units get A with 0, the hourly registration nothing
		abs.performClick();
		// Ticking Absent unticks Réalisé, so the two boxes are never both set.
		assertFalse(real.isChecked());
		// No dialog is answered on this scan, yet the pointages are stored.
		scanner(a, "COM-01", BarcodeFormat.QR_CODE);
		toast("Pointages enregistrés pour Louise MOREAU");
		Vector<TabletPointage> p = fichierP();
		// Only two pointages are stored: A with 0 for units 11 and 12 of registration 2201. The
		// hourly registration 2202 gets no line.
		assertEquals(2, p.size());
		assertEquals("2201 11 A 0.0", p.get(0).IdIns + " " + p.get(0).IdUni + " " + p.get(0).TypConsoTap + " " + p.get(0).NbConsoTap);
		assertEquals("2201 12 A 0.0", p.get(1).IdIns + " " + p.get(1).IdUni + " " + p.get(1).TypConsoTap + " " + p.get(1).NbConsoTap);
	}
}
