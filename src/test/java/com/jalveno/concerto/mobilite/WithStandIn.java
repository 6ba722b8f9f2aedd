package com.jalveno.concerto.mobilite;

import org.junit.After;
import org.junit.Before;

import server.StandIn;

/** Base of the tests that run the app against the web-service stand-in: the app's statics reset, then a stand-in for each test. */
public abstract class WithStandIn {
	protected StandIn s;

	@Before
	public void startStandIn() throws Exception {
		AppHost.reset();
		s = StandIn.start(0);
	}

	@After
	public void stopStandIn() {
		s.stop();
	}
}
