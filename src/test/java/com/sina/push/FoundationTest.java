/*
 * Checks the SDK's base layer under Robolectric. Preference values must survive a rebuilt
 * PreferenceUtil singleton, and NetworkState.check must record the active network type where
 * preferences read it. GdidRegister must still obtain a gdid after an API error or while the HTTP
 * stub is stopped. Each test builds a fresh PushHost, which resets SDK singletons and the stub
 * servers, and shuts it down afterwards so no service outlives the test.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.sina.push.net.http.GdidRegister;
import com.sina.push.net.http.NetworkState;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.stub.StubServers;
import com.sina.push.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	private PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void preferenceValuesSurviveAFreshInstance() throws Exception {
		PreferenceUtil pref = host.pref();
		pref.setAppid("1004");
		pref.setGdid("gdid-1");
		pref.setAid("aid-1");
		pref.setUid("42");
		pref.setGsid("gsid-1");
		pref.setNormalLoggableFlag(true);
		pref.setCommandLoggableFlag(0);
		pref.setCanPushFlag(1);
		// Clearing the static instance forces getInstance to build a new object, so the reads
		// below come from storage and not from the earlier object's fields.
		PushHost.setStatic(PreferenceUtil.class, "instance", null);
		PreferenceUtil fresh = PreferenceUtil.getInstance(host.app);
		assertEquals("1004", fresh.getAppid());
		assertEquals("gdid-1", fresh.getGdid());
		assertEquals("aid-1", fresh.getAid());
		// The uid was stored as the string "42" and is read back as a long.
		assertEquals(42L, fresh.getUid());
		assertEquals("gsid-1", fresh.getGsid());
		assertEquals(0, fresh.getCommandLoggableFlag());
		assertEquals(1, fresh.getCanPushFlag());
		// With the normal flag true but the command flag 0, isClientLoggable is false; setting the
		// command flag to 2 turns it true.
		assertFalse(fresh.isClientLoggable());
		fresh.setCommandLoggableFlag(2);
		assertTrue(fresh.isClientLoggable());
	}

	@Test
	public void networkStateIsStoredWherePreferencesReadIt() {
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.WIFI, host.pref().getNetStatus());
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.MOBILE, host.pref().getNetStatus());
		// -1 leaves no active network, which check records as UNKNOW.
		host.setNetwork(-1);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.UNKNOW, host.pref().getNetStatus());
	}

	/** Asks for a gdid as app 1004, with the aid "aid-1". */
	private void requestGdid() {
		host.listen("1004");
		host.pref().setAppid("1004");
		NetworkState.check(host.app);
		new GdidRegister(host.app, "aid-1", "1004").request();
	}

	@Test
	public void gdidRegistrationRetriesAfterAnApiError() {
		// registers lives on a static stub and may already hold requests from earlier tests, so
		// the count is taken relative to its current size.
		int before = StubServers.HTTP.registers.size();
		StubServers.HTTP.failNextRegister("21301");
		requestGdid();
		host.waitFor("gdid broadcast", () -> !host.broadcasts(10003).isEmpty(), 60000);
		// Two requests reach the stub, the failed one and the retry, and the retry still sends the
		// aid as device_key.
		assertEquals(before + 2, StubServers.HTTP.registers.size());
		assertEquals("aid-1", StubServers.HTTP.registers.get(before + 1).get("device_key"));
		GdidServiceMsg msg = new GdidServiceMsg();
		msg.parserFromBundle(host.broadcasts(10003).get(0).getBundleExtra("KEY_MSG_GDID"));
		// The stub derives the gdid from the appid and the ANDROID_ID that PushHost sets,
		// "device-a1", and the same value must be saved in preferences.
		assertEquals(StubServers.HTTP.gdidOf("1004", "device-a1"), msg.getGdid());
		assertEquals(msg.getGdid(), host.pref().getGdid());
	}

	@Test
	public void gdidRegistrationRetriesWhileTheServerIsUnreachable() throws Exception {
		int before = StubServers.HTTP.registers.size();
		StubServers.HTTP.stop();
		try {
			requestGdid();
			// Two seconds with the server down must yield no broadcast. The finally restarts the
			// stub even if this assertion fails, so later tests still have a server.
			Thread.sleep(2000);
			assertTrue(host.broadcasts(10003).isEmpty());
		} finally {
			StubServers.HTTP.start();
		}
		host.waitFor("gdid after retry", () -> !host.broadcasts(10003).isEmpty(), 60000);
		// Only one register reaches the stub, because attempts made while it was stopped never
		// arrive.
		assertEquals(before + 1, StubServers.HTTP.registers.size());
	}
}
