package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.FileHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.Profil;

import java.util.Calendar;

import server.StandIn;

/** Job 2: the settings screen, Param (main page, admin password page, admin page). */
@RunWith(RobolectricTestRunner.class)
public class ParamTest extends WithStandIn {
	/** Clicks the shown view whose text is this one (the pages of the ViewFlipper not shown are GONE). */
	static void click(Activity a, String text) {
		View v = shown(a.getWindow().getDecorView(), text);
		// The assertion message is the text, so a missing or unclickable view names itself.
		assertTrue(text, v != null && v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View shown(View v, String text) {
		// Hidden subtrees are skipped, so a label used on several pages, such as "OK", matches
		// only on the page shown. The first match depth-first wins.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The message of the dialog that comes after that one and the progress dialog (the app's threads show it later). */
	static String nextDialog(AlertDialog before) {
		// With before null, any dialog counts. ProgressDialog is excluded because it is an
		// AlertDialog shown while the work runs, before the message wanted here.
		assertTrue(AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void advancedSettings(Param param, String password) {
		click(param, "Paramètres avancés");
		param.editPasswd.setText(password);
		// From the main page: opens the password page, types the password and presses OK.
		click(param, "OK");
	}

	/** First run: the admin page behind the factory password, then OK on the main page loads the chosen demo list. */
	@Test
	public void firstRunSetsUpTheTabletAndOkOpensTheList() throws Exception {
		AppHost.install();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Param param = (Param) AppHost.next(splash, 10000);

		// "000" is refused with a toast and page 1 stays; "118" then opens page 2.
		advancedSettings(param, "000");
		assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals(1, param.vfMain.getDisplayedChild());
		param.editPasswd.setText("118");
		click(param, "OK");
		assertEquals(2, param.vfMain.getDisplayedChild());

		// A URL without scheme gives an error dialog before any call.
		param.edtURL.setText(s.url().replace("http://", ""));
		click(param, "Tester");
		assertEquals("Erreur : l'URL doit commencer par 'http://' ou 'https://'", nextDialog(null));
		// Kept so the next wait looks for a newer dialog than this error.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		param.edtURL.setText(s.url());
		click(param, "Tester");
		assertTrue(nextDialog(d).startsWith("Retour du WebService OK :\nService (stand-in) disponible"));
		assertTrue(s.Appels.contains("WS_Test"));

		d = ShadowAlertDialog.getLatestAlertDialog();
		// A blank code and one with '_', ',', '.' or '-' are refused with a dialog; neither is
		// added.
		param.edtCode.setText(" ");
		click(param, "Ajouter");
		assertEquals("Le code périphérique n'est pas valide\nVeuillez le modifier avant de l'ajouter", nextDialog(d));
		d = ShadowAlertDialog.getLatestAlertDialog();
		param.edtCode.setText("a_b,c.d-e");
		click(param, "Ajouter");
		assertTrue(nextDialog(d).contains("caractères interdits : '_', ',', '.', '-'"));
		for (String code : new String[] { "TAB1", "demoCom" }) {
			param.edtCode.setText(code);
			click(param, "Ajouter");
		}
		assertEquals(2, param.lstCodes.getAdapter().getCount());
		// Row 0 is TAB1; once its removal is confirmed, only demoCom is left.
		shadowOf(param.lstCodes).performItemClick(0);
		click(param, "Supprimer la sélection");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, param.lstCodes.getAdapter().getCount());
		param.chkAutSaisiAbs.setChecked(false);
		// OK on the admin page goes back to page 0 and stores the codes, which Profil.ReadFromXML
		// then reads back.
		click(param, "OK");
		assertEquals(0, param.vfMain.getDisplayedChild());
		assertEquals("demoCom", Profil.ReadFromXML(AppHost.app(), false).get(0).CodPeriph);
		assertEquals(1, Profil.ReadFromXML(AppHost.app(), false).size());

		// main page: the code, tomorrow's date, an option; OK loads the demo list
		assertEquals("demoCom", param.spinCode.getSelectedItem());
		// The date button is labelled with its date, so it is clicked through its own text.
		click(param, param.btnDatePointage.getText().toString());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the date over through the main looper
		param.chkTriPrenom.setChecked(true);
		click(param, "OK");
		// Param finishes with RESULT_OK once the demo list is loaded: 4 records for tomorrow.
		assertTrue(AppHost.until(param::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(param).getResultCode());
		assertEquals(DateHelper.GetTomorrowDateAsInt(), Session.DatePointage);
		assertEquals(4, Session.Liste.Fiches.size());
		Config saved = Config.LireConfig(AppHost.app());
		assertEquals("demoCom", saved.CodPeriph);
		assertEquals(s.url(), saved.UrlWS);
		assertFalse(saved.AutoriserSaisieAbs);
		assertTrue(saved.TriPrenom);

		// The result is handed to Splash by hand, and Splash then starts Single.
		shadowOf(splash).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(AppHost.next(splash, 5000) instanceof Single);
	}

	/** A code with a server password: 118 refused, the server's accepted; OK says the licence is refused and loads nothing; Annuler closes. */
	@Test
	public void serverPasswordAndRefusedLicence() throws Exception {
		AppHost.install();
		AppHost.setUp("TAB1", 1, s.url());
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Param param = (Param) AppHost.next(splash, 10000);
		// Waits for the code's server password to be fetched; before that, the check below would
		// not use it.
		assertTrue(AppHost.until(() -> Session.profils.get(0).Password != null, 5000));

		// For this code "118" is refused and the page stays at 1; "admin1" opens page 2.
		advancedSettings(param, "118");
		assertEquals(1, param.vfMain.getDisplayedChild());
		param.editPasswd.setText("admin1");
		click(param, "OK");
		assertEquals(2, param.vfMain.getDisplayedChild());
		click(param, "Annuler");
		assertEquals(0, param.vfMain.getDisplayedChild());

		// Marks the size of the call log, so only the calls made by this OK are checked.
		int before = s.Appels.size();
		click(param, "OK");
		assertTrue(AppHost.until(() -> SynchroTest.customToast() != null, 10000));
		assertTrue(SynchroTest.customToast().contains("Le nombre de licences Concerto Mobilité Opus est insuffisant"));
		// The licence check is the last call and no list is downloaded, so no list for today is
		// stored and Param stays open.
		assertEquals("WS_TestLicence", s.Appels.get(s.Appels.size() - 1));
		assertFalse(s.Appels.subList(before, s.Appels.size()).contains("WS_GetPointableEtFiche"));
		assertFalse(ListeInscrits.ExisteListe("TAB1", DateHelper.GetCurrentDateAsInt()));
		assertFalse(param.isFinishing());

		click(param, "Annuler");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(param).getResultCode());
		// After a cancel, Splash finishes without starting anything.
		shadowOf(splash).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** The factory password is the tablet's setting (MdpAdmin in config.xml): the one set there opens the admin page. */
	@Test
	public void adminPasswordOfTheSettings() throws Exception {
		AppHost.install();
		FileHelper.context = AppHost.app();
		Config c = Config.LireConfig(AppHost.app());
		c.MdpAdmin = "4321";
		// Saved before Param is built, so the screen reads 4321 as its admin password.
		Config.SauverConfig(AppHost.app(), c);
		Param param = Robolectric.buildActivity(Param.class).setup().get();
		advancedSettings(param, "4321");
		assertEquals(2, param.vfMain.getDisplayedChild());
	}

	/** Param created again with the session empty (Android ended the process meanwhile): "prévus only" changed, OK loads the list. */
	@Test
	public void recreatedWithoutSessionOkLoadsTheList() throws Exception {
		AppHost.install();
		AppHost.setUp("demoCom", 1, s.url());
		// Built without Splash, so the session starts empty, as after the process was ended.
		Param param = Robolectric.buildActivity(Param.class).setup().get();
		param.chkFiltrePrevus.setChecked(true);
		click(param, "OK");
		assertTrue(AppHost.until(param::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(param).getResultCode());
		assertTrue(Session.Config.CurrentFiltres.OnlyPrevus);
		assertEquals(4, Session.Liste.Fiches.size());
	}

	/** Disconnected mode (no licence call) with a list stored as a download: OK loads it; the options that exclude each other. */
	@Test
	public void disconnectedModeLoadsTheStoredList() throws Exception {
		// Stores today's TAB1 list and starts once; the mode-1 setup then runs Splash and Param
		// again.
		LoginTest.openStoredTab1(s);
		AppHost.setUp("TAB1", 1, s.url());
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Param param = (Param) AppHost.next(splash, 10000);
		String today = ListeInscrits.INameHelper("TAB1", DateHelper.GetCurrentDateAsInt()).replace(".xml", "");
		// The spinner holds stored list names without ".xml"; the test waits until today's list is
		// selected.
		assertTrue(AppHost.until(() -> today.equals(param.spinListesInscr.getSelectedItem()), 5000));

		// Progress 0 is the disconnected mode, saved below as ModeReseau 0.
		param.sbMode.setProgress(0);
		param.chkLieuScol.setChecked(true);
		// Ticking ClasseScol unticks LieuScol; ticking the option for all units also ticks the one
		// for all activities.
		param.chkClasseScol.setChecked(true);
		assertFalse(param.chkLieuScol.isChecked());
		param.chkInterdirePtgToutesUni.setChecked(true);
		assertTrue(param.chkInterdirePtgToutesAct.isChecked());
		param.chkInterrogerPtg.setChecked(true);
		// Asking for other pointages forces direct sending on and locks its box.
		assertTrue(param.chkEnvoiDirectPtg.isChecked() && !param.chkEnvoiDirectPtg.isEnabled());

		int before = s.Appels.size();
		Session.Liste = null; // the list the first start loaded is not the one checked
		click(param, "OK");
		assertTrue(AppHost.until(param::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(param).getResultCode());
		// No licence call is made after the mark taken before OK.
		assertFalse(s.Appels.subList(before, s.Appels.size()).contains("WS_TestLicence"));
		assertEquals(3, Session.Liste.Fiches.size());
		Config saved = Config.LireConfig(AppHost.app());
		assertEquals(0, saved.ModeReseau);
		// The saved Config keeps the state the options were left in above.
		assertTrue(saved.ClasseScol && !saved.LieuScol && saved.InterdirePointageToutesActivites && saved.EnvoiAutoPointages);
	}
}
