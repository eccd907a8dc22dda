package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.ConnectivityManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.net.http.GdidRegister;
import com.sina.push.net.http.HttpManager;
import com.sina.push.net.http.NetworkState;
import com.sina.push.packetprocess.ImageDialogBuilder;
import com.sina.push.response.ACTS;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.stub.StubServers;
import com.sina.push.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
		assertEquals(NetworkState.NetStatus.WIFI, host.pref().getNetStatus());
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.MOBILE, host.pref().getNetStatus());
		host.setNetwork(-1);
		NetworkState.check(host.app);
		assertEquals(NetworkState.NetStatus.UNKNOW, host.pref().getNetStatus());
	}

	/** Registers as app 1004 and returns the gdid the SDK broadcast. */
	private String registerGdid() {
		host.listen("1004");
		host.pref().setAppid("1004");
		NetworkState.check(host.app);
		new GdidRegister(host.app, "aid-1", "1004").request();
		host.waitFor("gdid broadcast", () -> !host.broadcasts(10003).isEmpty(), 60000);
		GdidServiceMsg msg = new GdidServiceMsg();
		msg.parserFromBundle(host.broadcasts(10003).get(0).getBundleExtra("KEY_MSG_GDID"));
		return msg.getGdid();
	}

	@Test
	public void gdidIsRegisteredStoredAndBroadcast() {
		String gdid = registerGdid();
		assertEquals(StubServers.HTTP.gdidOf("1004", "device-a1"), gdid);
		assertEquals(gdid, host.pref().getGdid());
		assertEquals(gdid, new ProviderUtil(host.app).getProviderValue(Const.get_URI_GDID(host.app)));
		assertEquals("aid-1", StubServers.HTTP.registers.get(StubServers.HTTP.registers.size() - 1).get("device_key"));
	}

	@Test
	public void gdidRegistrationRetriesAfterAnApiError() {
		int before = StubServers.HTTP.registers.size();
		StubServers.HTTP.failNextRegister("21301");
		assertNotNull(registerGdid());
		assertEquals(before + 2, StubServers.HTTP.registers.size());
	}

	@Test
	public void gdidRegistrationRetriesWhileTheServerIsUnreachable() throws Exception {
		int before = StubServers.HTTP.registers.size();
		StubServers.HTTP.stop();
		try {
			host.listen("1004");
			host.pref().setAppid("1004");
			NetworkState.check(host.app);
			new GdidRegister(host.app, "aid-1", "1004").request();
			Thread.sleep(2000);
			assertTrue(host.broadcasts(10003).isEmpty());
		} finally {
			StubServers.HTTP.start();
		}
		host.waitFor("gdid after retry", () -> !host.broadcasts(10003).isEmpty(), 60000);
		assertEquals(before + 1, StubServers.HTTP.registers.size());
	}

	@Test
	public void imageAndApkDownloadFromTheServer() throws Exception {
		NetworkState.check(host.app);
		Bitmap red = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		StubServers.HTTP.putFile("red.png", png.toByteArray());
		Bitmap image = HttpManager.downloadImage("http://api.push.example/files/red.png");
		assertEquals(8, image.getWidth());
		assertNull(HttpManager.downloadImage("http://api.push.example/files/missing.png"));

		byte[] apk = new byte[20000];
		new Random(1).nextBytes(apk);
		StubServers.HTTP.putFile("app.apk", apk);
		List<Object> calls = new ArrayList<>();
		ImageDialogBuilder.DownloadApkNotifyListener listener = new ImageDialogBuilder.DownloadApkNotifyListener() {
			public void preDownloadApk(String name) {
				calls.add(name);
			}

			public void downloadingApk(int percent) {
				calls.add(percent);
			}

			public void postDownloadApk(Uri uri) {
				calls.add(uri);
			}
		};
		HttpManager.downloadApk(acts("http://api.push.example/files/app.apk", "app.apk"), listener);
		File saved = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
		assertArrayEquals(apk, java.nio.file.Files.readAllBytes(saved.toPath()));
		assertEquals("app.apk", calls.get(0));
		assertEquals(100, calls.get(calls.size() - 2));
		assertEquals(Uri.fromFile(saved), calls.get(calls.size() - 1));
		assertTrue(calls.size() > 5);

		try {
			HttpManager.downloadApk(acts("http://api.push.example/files/app.apk", "../evil.apk"), listener);
			fail("a name outside Download was accepted");
		} catch (IOException expected) {
			assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());
		}
	}

	static ACTS acts(String... args) {
		ACTS acts = new ACTS();
		acts.setFunName("6");
		acts.getArgs().addAll(Arrays.asList(args));
		return acts;
	}
}
