package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Device;
import com.jalveno.concerto.objects.Profil;

import server.StandIn;

/** Job 3: the main-password dialog that the list screens show before the list. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithStandIn {
	/**
	 * Begins behind the licence check: TAB1's list for today downloaded as the app saves it (ConnectionManager in mode 1),
	 * then the tablet in mode 0 started from Splash, which opens Single on that stored list.
	 */
	static Single openStoredTab1(StandIn s) throws Exception {
		AppHost.install();
		AppHost.setUp("TAB1", 1, s.url());
		Session.Config = Config.LireConfig(AppHost.app());
		Session.DeviceData = new Device();
		Session.DatePointage = DateHelper.GetCurrentDateAsInt();
		assertTrue(ConnectionManager.ProcessGetListe(AppHost.app(), Session.DatePointage, null, true));
		AppHost.setUp("TAB1", 0, s.url());
		Single single = (Single) AppHost.launch(10000);
		// the main password hash comes from WS_GetPassPrincipal, in Profil's thread
		assertTrue(AppHost.until(() -> Session.profil.PasswordPrincipal != null, 5000));
		return single;
	}

	/** Types the password in the main-password dialog and presses OK; returns that dialog. */
	static AlertDialog typePassword(String pwd) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		find(d.getWindow().getDecorView(), EditText.class).setText(pwd);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	static String screen(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	@Test
	public void wrongPasswordRefusedRightOneOpensTheList() throws Exception {
		Single single = openStoredTab1(s);
		AlertDialog d = typePassword("0000");
		assertEquals("ERREUR ! Mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertFalse(screen(single).contains("BERNARD Chloé"));

		typePassword("1234");
		assertFalse(d.isShowing());
		assertTrue(AppHost.until(() -> screen(single).contains("3 personnes\nBERNARD Chloé"), 5000));
		assertTrue(Session.logged);
	}

	/** With the service down, the hash stored in codes.xml at the last start is the one asked for. */
	@Test
	public void offlineAsksForTheStoredPassword() throws Exception {
		openStoredTab1(s);
		assertTrue(AppHost.until(() -> Profil.ReadFromXML(AppHost.app(), false).stream().anyMatch(p -> p.PasswordPrincipal != null), 5000));
		s.stop();
		Session.logged = false;
		Single single = (Single) AppHost.launch(10000);
		assertTrue(AppHost.until(() -> Session.profil.PasswordPrincipal != null, 5000));
		assertFalse(Session.logged);
		typePassword("1234");
		assertTrue(AppHost.until(() -> screen(single).contains("3 personnes\nBERNARD Chloé"), 5000));
	}

	@Test
	public void demoComAcceptsAnyPassword() throws Exception {
		AppHost.setUp("demoCom", 1, s.url());
		Single single = (Single) AppHost.launch(10000);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Jalveno", find(d.getWindow().getDecorView(), EditText.class).getHint().toString());
		typePassword("n'importe");
		assertFalse(d.isShowing());
		assertTrue(AppHost.until(() -> screen(single).contains("4 personnes\nFOURNIER Manon"), 5000));
	}
}
