package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.sina.push.net.http.NetworkState;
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
		PushHost.setStatic(PreferenceUtil.class, "instance", null);
		PreferenceUtil fresh = PreferenceUtil.getInstance(host.app);
		assertEquals("1004", fresh.getAppid());
		assertEquals("gdid-1", fresh.getGdid());
		assertEquals("aid-1", fresh.getAid());
		assertEquals(42L, fresh.getUid());
		assertEquals("gsid-1", fresh.getGsid());
		assertEquals(0, fresh.getCommandLoggableFlag());
		assertFalse(fresh.isClientLoggable());
		fresh.setCommandLoggableFlag(2);
		assertTrue(fresh.isClientLoggable());
	}

	@Test
	public void networkStateIsStoredWherePreferencesReadIt() {
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.WIFI, NetworkState.netStatus);
		assertEquals(NetworkState.NetStatus.WIFI, host.pref().getNetStatus());
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.MOBILE, host.pref().getNetStatus());
		host.setNetwork(-1);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.UNKNOW, host.pref().getNetStatus());
	}
}
