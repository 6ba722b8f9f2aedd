package com.jalveno.concerto.mobilite;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock as on a device for the app's own threads: off the main thread sleep waits in real time
 * (Robolectric's clock only jumps ahead), so BaseActivity's thread closes the double press of Back 3.5 s later,
 * not at once. On the main thread it advances the clock as Robolectric does. Set in robolectric.properties.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		if (Looper.myLooper() == Looper.getMainLooper()) ShadowPausedSystemClock.sleep(ms);
		else try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
