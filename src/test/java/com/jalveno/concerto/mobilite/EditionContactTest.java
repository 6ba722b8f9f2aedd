/*
 * Drives the family card's phone-number edit through the screen it opens. modifier presses a
 * number's Modifier button and builds EditionContact from the intent the card started. valider
 * types a number, presses Valider and, when the screen finishes, hands its result back to the card
 * as the system would. The tests cover a refused entry, and an edit in network mode 2 that updates
 * the page, the list file and contacts.properties with nothing queued. They also cover the same
 * edit queued after s.stop(), and an edit outside mode 2 that is queued at once without
 * WS_SetContactData being called.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.EditionContactData;
import com.jalveno.concerto.objects.EditionContactData.EditedField;
import com.jalveno.concerto.objects.ListeInscrits;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import server.StandIn;

/** Job 10: a contact's phone number edited from the family card. */
@RunWith(RobolectricTestRunner.class)
public class EditionContactTest extends WithStandIn {
	@Before
	public void setUp() {
		// Toasts are cleared so getTextOfLatestToast only sees this test's.
		ShadowToast.reset();
	}

	/** Behind the licence check as LoginTest.openStoredTab1, logged in. */
	static Single listeTab1(StandIn s) throws Exception {
		Single single = LoginTest.openStoredTab1(s);
		LoginTest.typePassword("1234");
		ListView lv = single.findViewById(R.id.lvMain);
		// Typing the password lets the list load on the app's threads; the test allows up to 10 s
		// (times AppHost.SLOW) for its 3 rows.
		assertTrue(AppHost.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3, 10000));
		return single;
	}

	/** TAB1's list, then in real time as after a start whose licence was accepted. */
	static Single listeTempsReel(StandIn s) throws Exception {
		Single single = listeTab1(s);
		// Set on the loaded session only after the list has come, so only what follows runs in
		// mode 2.
		Session.Config.ModeReseau = 2;
		return single;
	}

	/**
	 * Depth-first search returning the first view of type c in child order; with texte, the view
	 * must be a TextView showing exactly that text.
	 */
	static <T extends View> T find(View v, Class<T> c, String texte) {
		if (c.isInstance(v) && (texte == null || ((TextView) v).getText().toString().equals(texte))) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c, texte);
				if (t != null) return t;
			}
		return null;
	}

	/**
	 * The intent the edit screen was started with, which valider passes to receiveResult as the
	 * request being answered.
	 */
	Intent demande;

	/** On the card's page, a number's Modifier: the editing screen it opens. */
	EditionContact modifier(FicheFamille fiche, Fragment page, int idNumero) {
		FicheFamilleTest.bouton(FicheFamilleTest.numero(page, idNumero), AlertDialog.BUTTON_NEUTRAL);
		// getNextStartedActivity takes the card's intent off its queue; the screen is then created
		// from a copy.
		demande = shadowOf(fiche).getNextStartedActivity();
		return (EditionContact) AppHost.start(new Intent(demande));
	}

	/** Types the number and presses Valider; a screen that closes hands its result back to the card. */
	void valider(FicheFamille fiche, EditionContact edition, String numero) {
		edition.edtNewValue.setText(numero);
		find(edition.getWindow().getDecorView(), Button.class, "Valider").performClick();
		ShadowActivity se = shadowOf(edition);
		// A screen still open, as after a refused entry, returns nothing to the card.
		if (edition.isFinishing())
			shadowOf(fiche).receiveResult(demande, se.getResultCode(), se.getResultIntent());
	}

	static String toast(String attendu) {
		// until's result is ignored: on a timeout the latest toast is returned anyway, so the
		// caller's assertEquals shows what came instead.
		AppHost.until(() -> attendu.equals(ShadowToast.getTextOfLatestToast()), 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	static String fichierF() throws Exception {
		// The list file under external storage's app directory, named by FNameHelper from the
		// device code and Liste.DatJour.
		File f = new File(Environment.getExternalStorageDirectory(), Session.AppDirectory + "/" + ListeInscrits.FNameHelper(Session.Config.CodPeriph, Session.Liste.DatJour));
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void moinsDeDeuxChiffresSontRefuses() {
		FicheFamille fiche = FicheFamilleTest.fiche(FicheFamilleTest.listeDemo(s), "MOREAU Louise");
		EditionContact edition = modifier(fiche, FicheFamilleTest.onglet(fiche, R.id.tvRepresentants), R.id.txtNumMobDom);
		assertEquals("06 39 98 02 01", edition.txtOldValue.getText().toString());
		valider(fiche, edition, " 1 - ");
		// An entry with a single digit is refused with a toast, and the screen stays open.
		assertEquals("Saisie invalide", ShadowToast.getTextOfLatestToast());
		assertFalse(edition.isFinishing());
		// the keyboard's Suivant comes with no key event and validates nothing
		edition.edtNewValue.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(edition.isFinishing());
		assertTrue(EditionContactData.ReadFromXML(edition).isEmpty());
	}

	@Test
	public void enTempsReelLeNumeroVaAuServiceEtALaFiche() throws Exception {
		FicheFamille fiche = FicheFamilleTest.fiche(listeTempsReel(s), "MARTIN Léa");
		assertTrue(s.Appels.contains("WS_GetFichePersonne"));
		Fragment page = FicheFamilleTest.onglet(fiche, R.id.tvRepresentants);
		valider(fiche, modifier(fiche, page, R.id.txtNumTel2Dom), "04 78 00 11 22");
		assertEquals("Mise à jour effectuée", toast("Mise à jour effectuée"));
		String etat = new String(Files.readAllBytes(new File(s.StateDir, "contacts.properties").toPath()), StandardCharsets.UTF_8);
		assertTrue(etat, etat.contains("1101.LibNumTel2Dom=04 78 00 11 22"));
		// The card's page shows the new number as Domicile 2 without being reopened.
		assertTrue(AppHost.texts(page.getView()).startsWith("MARTIN Sophie (Mère)\nÀ prévenir en cas d'urgence\nDomicile :\n04 78 12 34 56\nDomicile 2 :\n04 78 00 11 22\n"));
		assertTrue(fichierF().contains("<LibNumTel2Dom>04 78 00 11 22</LibNumTel2Dom>"));
		// Nothing is queued once the number has been sent.
		assertTrue(EditionContactData.ReadFromXML(fiche).isEmpty());
		// the service down: the edit waits for the next synchronisation
		s.stop();
		valider(fiche, modifier(fiche, page, R.id.txtNumTel2Dom), "0478001133");
		assertEquals("Envoi impossible, modification sauvegardée", toast("Envoi impossible, modification sauvegardée"));
		Vector<EditionContactData> attente = EditionContactData.ReadFromXML(fiche);
		assertEquals(1, attente.size());
		// The queued edit keeps the second number, the one that could not be sent.
		assertEquals("0478001133", attente.get(0).newValue);
	}

	@Test
	public void horsTempsReelLaModificationAttendLaSynchronisation() throws Exception {
		FicheFamille fiche = FicheFamilleTest.fiche(FicheFamilleTest.listeDemo(s), "MOREAU Louise");
		Fragment page = FicheFamilleTest.onglet(fiche, R.id.tvContacts);
		EditionContact edition = modifier(fiche, page, R.id.txtNumTel1Dom);
		valider(fiche, edition, "04 70 00 00 01");
		// the screen closes at once: its "Mise à jour..." dialog goes with it
		Dialog progression = ShadowDialog.getLatestDialog();
		// Destroying the screen, as the system would after it finished, must close its progress
		// dialog.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(edition);
		assertFalse(progression.isShowing());
		assertEquals("Mise à jour sauvegardée", toast("Mise à jour sauvegardée"));
		Vector<EditionContactData> attente = EditionContactData.ReadFromXML(fiche);
		assertEquals(1, attente.size());
		// The queued edit names the person, the field and the new value, and the page and the list
		// file already show it.
		assertEquals(3203, attente.get(0).idPer);
		assertEquals(EditedField.NumTel1Dom, attente.get(0).Champ);
		assertEquals("04 70 00 00 01", attente.get(0).newValue);
		assertTrue(AppHost.texts(page.getView()).startsWith("MOREAU Jean (Grand-père)\nÀ prévenir en cas d'urgence\nDomicile :\n04 70 00 00 01\n"));
		assertTrue(fichierF().contains("<LibNumTel1Dom>04 70 00 00 01</LibNumTel1Dom>"));
		assertFalse(s.Appels.contains("WS_SetContactData"));
	}
}
