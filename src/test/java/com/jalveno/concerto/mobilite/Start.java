package com.jalveno.concerto.mobilite;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandIn;

/**
 * The README's start (not a test: run by name): the web-service stand-in, then the app from its
 * launcher activity, Splash, with each screen it opens in turn and the texts that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StandIn standIn = StandIn.start(Integer.getInteger("port", 0));
		System.out.println("Web-service stand-in: " + standIn.url() + " (the URL to type on Param's admin page)");
		try {
			AppHost.install();
			Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
			while (screen != null) {
				System.out.println("== " + screen.getClass().getName() + "\n" + AppHost.texts(screen.getWindow().getDecorView()));
				screen = AppHost.next(screen, 10000);
			}
		} finally {
			standIn.stop();
		}
	}
}
