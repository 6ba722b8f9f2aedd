package com.jalveno.concerto.mobilite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import com.jalveno.commun.FileHelper;
import com.jalveno.commun.UpdateApp;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.Profil;
import com.jalveno.concerto.objects.TTabletInscrit;

import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** Plays the host's part for the app under Robolectric: the user's grants, the main looper, and each activity the app starts by its intent action. */
public class AppHost {

	public static Application app() { return RuntimeEnvironment.getApplication(); }

	/**
	 * For each test class's @Before: the app as a new process finds it. Waits (30 s at most) for the threads an earlier test's app
	 * left working (Profil's WS_GetPass threads, Splash's, list fills...), which would still set the statics or write in this
	 * test's storage, then gives the app's statics their first values.
	 */
	public static void reset() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && appThreadWorking()) {
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		Session.Config = null; Session.DeviceData = null; Session.TransportData = null; Session.SelectionMultiple = null;
		Session.logged = false; Session.profil = null; Session.profils = null; Session.Liste = null; Session.Pointages = null;
		Session.DatePointage = 0;
		Single.isAlreadyRunning = false; Single.showMessage = false;
		Multiple.isAlreadyRunning = false; Multiple.showMessage = false;
		UpdateApp.IsFinish = false;
		TTabletInscrit.Libelles = null;
		FileHelper.context = null;
	}

	/** A thread other than this one running the app's code, not waiting in a Looper (Splash keeps one looping after its messages). */
	static boolean appThreadWorking() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) continue;
			boolean app = false;
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().equals("android.os.Looper")) { app = false; break; }
				if (f.getClassName().startsWith("com.jalveno.")) app = true;
			}
			if (app) return true;
		}
		return false;
	}

	/** The device's shared storage, which Environment.isExternalStorageManager looks at. */
	public static void install() {
		ShadowEnvironment.addExternalDir("sdcard");
	}

	/** A tablet set up earlier on Param: this device code (also in codes.xml), network mode and web-service URL in config.xml. */
	public static void setUp(String code, int mode, String url) {
		FileHelper.context = app();
		Config c = Config.LireConfig(app());
		c.CodPeriph = code;
		c.ModeReseau = mode;
		c.UrlWS = url;
		Config.SauverConfig(app(), c);
		Profil p = new Profil();
		p.CodPeriph = code;
		Vector<Profil> profils = new Vector<Profil>();
		profils.add(p);
		Profil.SaveToXML(app(), profils);
	}

	/** Starts the app from its launcher activity, Splash, and returns the screen it opens (null when none comes within ms). */
	public static Activity launch(long ms) {
		install();
		return next(Robolectric.buildActivity(Splash.class).setup().get(), ms);
	}

	/** How much longer than the ms a test gives the app's threads may take on a loaded machine. */
	static final int SLOW = 3;

	/** Runs the main looper until cond holds or ms (times SLOW) pass; the app's own threads run meanwhile. */
	public static boolean until(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms * SLOW;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The next screen that 'from' starts, created as the system would; the all-files access screen and permission requests are answered as a user granting them. Null when none comes within ms. */
	public static Activity next(Activity from, long ms) {
		ShadowActivity s = shadowOf(from);
		Intent[] found = new Intent[1];
		if (!until(() -> {
			Intent i = s.getNextStartedActivity();
			if (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
				ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
				shadowOf(app()).grantPermissions(r.requestedPermissions);
				from.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
				i = null;
			}
			if (i != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction())) {
				shadowOf(app()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
				s.receiveResult(i, Activity.RESULT_OK, null);
				i = null;
			}
			found[0] = i;
			return i != null;
		}, ms)) return null;
		return start(found[0]);
	}

	/** Creates the activity that the manifest declares for the intent's action. */
	public static Activity start(Intent intent) {
		ActivityInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		try {
			Class<? extends Activity> c = Class.forName(info.name).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts the screen shows, one visible TextView (or Button) a line. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
