package com.jalveno.commun;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;

import java.security.MessageDigest;

public class MiscHelper {

	/**
	 * Disable the screen orientation (call it from the onCreate method for example)
	 * @param activity : the calling activity
	 */
	public static void DisableScreenOrientation(Activity activity) {
		// Locks the activity to the orientation it is in now. Any other configuration value leaves
		// the requested orientation unchanged.
		switch (activity.getResources().getConfiguration().orientation)  {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
	}
	
	/**
	 * Enable the screen orientation (call it from the onPause or onDestroy method for example)
	 * @param activity : the calling activity
	 */
	public static void EnableScreenOrientation(Activity activity) {
		// Hands orientation back to the system, undoing DisableScreenOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Vibrate 
	 * @param context : context
	 * @param time : vibration duration in milliseconds
	 */
	public static void Vibrate(Context context, long time) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(time);
	}
	
	/**
	 * Vibrate with array
	 * @param context : context
	 * @param pattern : vibration pattern, alternating pause and vibration durations in milliseconds
	 * @param repeat : index in the pattern at which to repeat, -1 for no repeat
	 */
	public static void Vibrate(Context context, long[] pattern, int repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat);
	}
	
	/**
	 * Vibrate Short
	 * @param context
	 */
	public static void VibrateShort(Context context) {
		Vibrate(context, 100);
	}
	
	/**
	 * Vibrate long
	 * @param context
	 */
	public static void VibrateLong(Context context) {
		Vibrate(context, 500);
	}
	
	/**
	 * Vibrate twice
	 * @param context
	 */
	public static void VibrateTwice(Context context) {
    	// No initial delay, 75 ms on, 25 ms off, 75 ms on: about 175 ms in all. A repeat of -1
    	// plays it once.
    	Vibrate(context, new long[] { 0, 75, 25, 75 }, -1);
	}
	
	/**
	 * Block alerte
	 * @param context
	 * @param nb : alerte number
	 * @param sond : true if sound
	 * @param vibrate : true if vibration
	 */
	public static void Alerte(Context context, int nb, boolean sond, boolean vibrate) {
		if ((sond)||(vibrate)) {
			// Volume 100 is the top of ToneGenerator's 0–100 range, and the tone plays on the
			// alarm stream.
			ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) {
				// Blocks the calling thread about 2 s per repeat (nb = 3 holds it about 6 s), so
				// call it off the UI thread. An nb of zero or less does nothing.
				for (int i=0;i<nb;i++) {
					if (vibrate) MiscHelper.VibrateLong(context);
					// A 1000 ms tone inside the 2000 ms period leaves about a one-second gap
					// between alerts.
					if (sond) toneG.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT,1000);
					SystemClock.sleep(2000);
				}
			}
			toneG.release();
		}
	}
	
	/**
	 * Bipper
	 */
	public static void Bipper() {
		ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR) {
			// Returns at once; the 200 ms tone plays asynchronously.
			toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,200);
		}
	}
	
	/**
	 * MD5(chaine)
	 * @param chaine
	 * @return hexadecimal digest or "" if error
	 */
	public static String MD5(String chaine){
		try{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			digest.update(chaine.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hexadecimal String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length ; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();
		}
		catch (Exception e) {
			// Any failure, including null input, yields the empty string.
			return "";
		}
	}
	
	/**
	 * Formater un numéro de tel
	 * @param chaine
	 * @return numéro formaté
	 */
	public static String FormatNumTel (String chaine){
		// supprimer les espaces et séparateurs
		chaine=chaine.trim();
		// Separators are stripped before the length test, so the 10-character threshold counts
		// only what remains.
		chaine=chaine.replace(".", "");
		chaine=chaine.replace(" ", "");
		chaine=chaine.replace("-", "");
		chaine=chaine.replace("#", "");
		chaine=chaine.replace("*", "");
		chaine=chaine.replace("/", "");
		chaine=chaine.replace("(", "");
		chaine=chaine.replace(")", "");
		String signe = "";
		if (chaine.startsWith("+")) {
			signe="+";
			// Removes every '+', not only the leading one.
			chaine = chaine.replace("+","");
		}
		// Under 10 characters the number comes back compact, with its '+' restored.
		if (chaine.length()<10) return signe+chaine;
		// grouper les chiffres par deux en partant de la fin
		try {
			int posParse = chaine.length();
			String tempChaine = "";
			// Builds pairs from the right, each followed by a space. For "0123456789" this gives
			// "89 ", then "67 89 " … "01 23 45 67 89 ", and posParse 0 adds an empty pair in
			// front. For the odd length "12345678901" it ends with the lone "1" first: "1 23 45 67
			// 89 01 ".
			while(posParse>=0) {
				tempChaine = chaine.substring(MiscHelper.max(posParse-2, 0), posParse) + " " + tempChaine;
				posParse-=2;
			}
			// Drops the trailing space every pair leaves.
			tempChaine = tempChaine.substring(0, tempChaine.length()-1);
			// Even lengths leave a leading space from the final empty substring.
			if (tempChaine.startsWith(" ")) tempChaine = tempChaine.substring(1);
			return signe+tempChaine;
		}
		catch (Exception e) {
			return signe+chaine;
		}
	}
	
	/**
	 * Replace &'"<>€ by xml correct code
	 * @param strIn
	 */
	public static String EscapedXML(String strIn) {
		if (strIn==null) return "";
		// '&' must go first, otherwise the '&' of the entities produced below would become
		// "&amp;".
		strIn = strIn.replace("&","&amp;");
		strIn = strIn.replace("'","&#39;");
		strIn = strIn.replace("\"","&quot;");
		strIn = strIn.replace("<","&lt;");
		strIn = strIn.replace(">","&gt;");
		strIn = strIn.replace("\u20ac","&#8364;");
		return strIn;
	}

	/**
	 * Get string from &amp;&quot;... 
	 * @param strIn
	 * @return unescaped string or "" if null
	 */
	public static String ReverseEscapedXML(String strIn) {
		if (strIn==null) return "";
		strIn = strIn.replace("&#39;","'");
		strIn = strIn.replace("&quot;","\"");
		strIn = strIn.replace("&lt;","<");
		strIn = strIn.replace("&gt;",">");
		strIn = strIn.replace("&#8364;","\u20ac");
		// '&' goes last, so that an escaped "&lt;" ("&amp;lt;") comes back as "&lt;"
		strIn = strIn.replace("&amp;","&");
		return strIn;
	}	
	
	/**
	 * Return max between a et b
	 * @param a
	 * @param b
	 * @return the greater value
	 */
	public static int max(int a,int b) {
		if (a<b) return b;
		return a;
	}
	
	/**
	 * Return min between a et b
	 * @param a
	 * @param b
	 * @return the smaller value
	 */
	public static int min(int a,int b) {
		if (a<b) return a;
		return b;
	}
	
}
