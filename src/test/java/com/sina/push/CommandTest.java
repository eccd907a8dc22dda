/*
 * Drives PushManager commands and gateway packets against a host with an open channel. It checks
 * the effects on the gateway, broadcasts, alarms, preferences and the socket task. Covered areas
 * are user switching, close, reconnects on refresh, screen on, heartbeats and disconnect packets,
 * log flags, proxy switching, uploads and business data, click and delete feedback, control and
 * wesync data, and the stored language. Much of the work runs on other threads, so checks poll
 * with host.waitFor, and host.advance moves the clock so alarms fire.
 */
package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.ConnectMessage;
import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ControlInfo;
import com.sina.push.model.WesyncData;
import com.sina.push.stub.StubGateway;
import com.sina.push.stub.StubServers;
import com.sina.push.stub.StubSocks5Proxy;
import com.sina.push.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	/**
	 * The message type the gateway counts for business data.
	 */
	private static final int BUSINESS = 0x1f;
	private final StubGateway gateway = StubServers.GATEWAY;
	private PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
	}

	@After
	public void tearDown() {
		// The proxy properties are JVM-wide; clearing them keeps the proxy test from routing later
		// tests through StubSocks5Proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		host.shutdown();
	}

	private SocketPushTask task() {
		return ServiceTest.task(host);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String actionPrefix) {
		// Returns the first scheduled alarm whose intent action starts with the prefix. An empty
		// prefix matches any alarm, so alarm("") being null means no alarm is scheduled.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getAction().startsWith(actionPrefix)) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void switchUserLogsInAgainAsTheNewUser() {
		PushManager manager = host.openChannel();
		// An empty gsid must not start the service. The call with a gsid must produce a second
		// 10008 broadcast with action SwitchUser, a connect carrying the new gsid and the uid as a
		// long, and a second login.
		manager.switchUser("", "77");
		host.pump();
		assertNull(shadowOf(host.app).peekNextStartedService());
		manager.switchUser("gsid-2", "77");
		host.waitFor("SwitchUser", () -> host.broadcasts(10008).size() == 2);
		assertEquals("SwitchUser", ServiceTest.action(host.broadcasts(10008).get(1)));
		assertEquals("gsid-2", gateway.last(ConnectMessage.MSGTYPE).fields.get(4));
		assertEquals(77L, gateway.last(ConnectMessage.MSGTYPE).fields.get(5));
		assertEquals(2, gateway.count(LoginNonSAEMessage.MSGTYPE));
	}

	@Test
	public void closeStopsTheChannelAndTheServiceOnce() {
		PushManager manager = host.openChannel();
		SocketPushTask task = task();
		manager.close();
		// a heartbeat alarm, a click and a proxy change already on their way find the channel closed
		host.command(600, null);
		host.command(606, "m1");
		host.command(607, "1");
		// The service must still stop, the runner must end, every alarm must be cancelled and the
		// service package's receivers must be unregistered; a second close then starts nothing.
		host.waitFor("service stopped", () -> host.pushService() == null);
		assertFalse(task.isSocketPushTaskRunnerRunning());
		assertNull(alarm(""));
		assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver.getClass().getName().startsWith("com.sina.push.service")));
		manager.close();
		host.pump();
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void refreshAndScreenOnReconnectAStoppedSocket() throws Exception {
		// Before any channel is open, a refresh starts no service.
		PushManager.getInstance(host.app).refreshConnection();
		assertNull(shadowOf(host.app).peekNextStartedService());
		PushManager manager = host.openChannel();
		// After this disconnect packet stops the runner, refreshConnection must connect and log in
		// again.
		gateway.disconnect(0, 0, -1);
		host.waitFor("runner stopped", () -> !task().isSocketPushTaskRunnerRunning());
		manager.refreshConnection();
		host.waitFor("reconnect on refresh", () -> gateway.count(ConnectMessage.MSGTYPE) == 2);
		host.waitFor("second login", () -> gateway.count(LoginNonSAEMessage.MSGTYPE) == 2);
		gateway.disconnect(0, 0, -1);
		host.waitFor("runner stopped", () -> !task().isSocketPushTaskRunnerRunning());
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.pump();
		// The clock moves 3 seconds after the screen-on broadcast, and only then is the third
		// connect expected.
		host.advance(Duration.ofSeconds(3));
		host.waitFor("reconnect on screen on", () -> gateway.count(ConnectMessage.MSGTYPE) == 3);
	}

	@Test
	public void logFlagsFollowTheAppAndTheServer() throws Exception {
		PushManager manager = host.openChannel();
		PreferenceUtil pref = host.pref();
		// setPushLoggable(true) sets the normal flag. Gateway action 1 with value 0 sets the
		// command flag to 0, turns client logging off and is echoed as 0 in field 2 of the
		// feedback. Value 2 turns logging back on.
		manager.setPushLoggable(true);
		host.waitFor("normal flag", pref::isClientLoggable);
		gateway.action(1, 0);
		host.waitFor("action feedback", () -> gateway.count(ActionFeedbackMessage.MSGTYPE) == 1);
		assertEquals(0, pref.getCommandLoggableFlag());
		assertFalse(pref.isClientLoggable());
		assertEquals(0, gateway.last(ActionFeedbackMessage.MSGTYPE).fields.get(2));
		gateway.action(1, 2);
		host.waitFor("command flag back to normal", pref::isClientLoggable);
	}

	@Test
	public void heartbeatThreadFlagAndProxyCommands() throws Exception {
		PushManager manager = host.openChannel();
		manager.setStartHB(false);
		// hBFlag is private, so the test reads it by reflection.
		host.waitFor("HB thread off", () -> !(Boolean) ReflectionHelpers.getField(task(), "hBFlag"));
		// Points the HTTP proxy properties at StubSocks5Proxy. Command 607 with "1" must then log
		// in again through the proxy, mark the proxy in preferences and add two proxied
		// connections, the first to the gateway with user "test".
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubSocks5Proxy.PORT));
		int proxied = StubServers.SOCKS5.targets.size();
		host.command(607, "1");
		host.waitFor("login through the proxy", () -> gateway.count(LoginNonSAEMessage.MSGTYPE) == 2);
		assertTrue(host.pref().getIsProxy());
		assertEquals(proxied + 2, StubServers.SOCKS5.targets.size());
		assertEquals("gateway.push-service.example:4828", StubServers.SOCKS5.targets.get(proxied));
		assertEquals("test", StubServers.SOCKS5.users.get(proxied));
		// Sending "1" again while proxied must not reconnect: after a pump and a second of
		// waiting, there are still only two connects.
		host.command(607, "1");
		host.pump();
		Thread.sleep(1000);
		assertEquals(2, gateway.count(ConnectMessage.MSGTYPE));
		// "0" goes back to a direct login and leaves the proxy's target list unchanged.
		host.command(607, "0");
		host.waitFor("direct login", () -> gateway.count(LoginNonSAEMessage.MSGTYPE) == 3);
		assertEquals(proxied + 2, StubServers.SOCKS5.targets.size());
	}

	@Test
	public void uploadsAndBusinessDataReachTheGateway() throws Exception {
		PushManager manager = host.openChannel();
		// An upload arrives with the bytes in field 1 and a field 0 beginning with "mpc"; business
		// data arrives as type 0x1f.
		manager.sendUploadData(new byte[] { 1, 2, 3 });
		host.waitFor("upload", () -> gateway.count(UploadMessage.MSGTYPE) == 1);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) gateway.last(UploadMessage.MSGTYPE).fields.get(1));
		assertTrue(((String) gateway.last(UploadMessage.MSGTYPE).fields.get(0)).startsWith("mpc"));
		manager.sendBusinessData(new byte[] { 4 });
		host.waitFor("business", () -> gateway.count(BUSINESS) == 1);
		// With appid 2001, an upload is sent as business data, with the bytes in field 0.
		host.pref().setAppid("2001");
		manager.sendUploadData(new byte[] { 5 });
		host.waitFor("upload from another app as business", () -> gateway.count(BUSINESS) == 2);
		assertArrayEquals(new byte[] { 5 }, (byte[]) gateway.last(BUSINESS).fields.get(0));

		// Shutting down the socket's output makes the next writes fail: a failed upload gives
		// broadcast 10007 and failed business data gives 10010. The appid goes back to 1004 first,
		// so the upload takes the upload path.
		Socket socket = ReflectionHelpers.getField(task().getSocketMgr(), "mSocket");
		socket.shutdownOutput();
		host.pref().setAppid("1004");
		manager.sendUploadData(new byte[] { 6 });
		host.waitFor("upload error", () -> host.broadcasts(10007).size() == 1);
		manager.sendBusinessData(new byte[] { 7 });
		host.waitFor("business error", () -> host.broadcasts(10010).size() == 1);
	}

	@Test
	public void nothingIsUploadedBeforeTheDataState() throws Exception {
		host.listen("1004");
		// loginResult 1 makes the gateway refuse the login, so the runner stops before the data
		// state. Sends made then must reach the gateway neither as uploads nor as business data,
		// and must raise no 10007.
		gateway.loginResult = 1;
		PushManager manager = PushManager.getInstance(host.app);
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		host.waitFor("login refused", () -> task() != null && !task().isSocketPushTaskRunnerRunning());
		manager.sendUploadData(new byte[] { 1 });
		manager.sendBusinessData(new byte[] { 2 });
		// Pumping, sleeping and pumping again gives queued and background work the time to send
		// anything it would.
		host.pump();
		Thread.sleep(1000);
		host.pump();
		assertEquals(0, gateway.count(UploadMessage.MSGTYPE) + gateway.count(BUSINESS));
		assertTrue(host.broadcasts(10007).isEmpty());
	}

	@Test
	public void clickAndDeleteFeedback() throws Exception {
		PushManager manager = host.openChannel();
		Intent clicked = new Intent();
		// The extras are keyed with appid 1004.
		clicked.putExtra("key.notification.from.sina.mps.1004", true);
		clicked.putExtra("key.notification.data.from.sina.mps.1004", "m1");
		manager.sendClickFeedBack(clicked);
		host.waitFor("click feedback", () -> gateway.count(ClickFeedBackMessage.MSGTYPE) == 1);
		assertEquals("m1", gateway.last(ClickFeedBackMessage.MSGTYPE).fields.get(0));
		// A click result of 1 for m1 makes the client resend once. For m2, a 0 followed by a 1
		// must cause no resend, which is checked after half a second.
		gateway.clickResult("m1", 1);
		host.waitFor("resent once", () -> gateway.count(ClickFeedBackMessage.MSGTYPE) == 2);
		clicked.putExtra("key.notification.data.from.sina.mps.1004", "m2");
		manager.sendClickFeedBack(clicked);
		host.waitFor("second click", () -> gateway.count(ClickFeedBackMessage.MSGTYPE) == 3);
		gateway.clickResult("m2", 0);
		gateway.clickResult("m2", 1);
		Thread.sleep(500);
		assertEquals(3, gateway.count(ClickFeedBackMessage.MSGTYPE));

		// A delete broadcast whose action ends in the appid sends DeleteFeedBack with the message
		// id in field 0.
		Intent deleted = new Intent("com.sina.notification.delete.action.1004");
		deleted.putExtra("key.notification.data.from.sina.mps.1004", "m3");
		host.app.sendBroadcast(deleted);
		host.waitFor("delete feedback", () -> gateway.count(DeleteFeedBackMessage.MSGTYPE) == 1);
		assertEquals("m3", gateway.last(DeleteFeedBackMessage.MSGTYPE).fields.get(0));
	}

	@Test
	public void heartbeatIntervalAndAlarms() throws Exception {
		// The gateway sets 300 seconds, so the interval must become 300000 ms and the heartbeat
		// alarm fall due 300000 ms after the last socket activity. The 280000 check waits for the
		// alarm scheduled with the new interval.
		gateway.heartbeatSeconds = 300;
		host.openChannel();
		host.waitFor("interval from the server", () -> task().getHeartBeatActiveInteval() == 300000);
		host.waitFor("its alarm", () -> {
			ShadowAlarmManager.ScheduledAlarm a = alarm("com.sina.heartbeat.action.");
			return a != null && a.getTriggerAtMs() > task().getLastSocketActiveTime() + 280000;
		});
		ShadowAlarmManager.ScheduledAlarm hb = alarm("com.sina.heartbeat.action.");
		assertEquals(task().getLastSocketActiveTime() + 300000, hb.getTriggerAtMs(), 1000);
		// Command 600 sends a heartbeat at once and resets the alarm to exactly 300000 ms after
		// the new activity time.
		host.command(600, null);
		host.pump();
		assertEquals(1, gateway.count(HeartBeatMessage.MSGTYPE));
		assertEquals(task().getLastSocketActiveTime() + 300000, alarm("com.sina.heartbeat.action.").getTriggerAtMs());
		long answered = task().getLastSocketActiveTime();
		// Moving the clock 300 seconds fires the alarm, and the gateway's answer moves the last
		// activity time forward.
		host.advance(Duration.ofSeconds(300));
		host.waitFor("heartbeat when due", () -> gateway.count(HeartBeatMessage.MSGTYPE) == 2);
		host.waitFor("its answer", () -> task().getLastSocketActiveTime() > answered);

		// With answers turned off, the third heartbeat goes unanswered and the task must
		// reconnect; the wait allows up to 30 seconds.
		gateway.answerHeartbeats = false;
		host.advance(Duration.ofSeconds(300));
		host.waitFor("heartbeat without answer", () -> gateway.count(HeartBeatMessage.MSGTYPE) == 3);
		host.waitFor("reconnect after the timeout", () -> gateway.count(ConnectMessage.MSGTYPE) == 2, 30000);
	}

	@Test
	public void disconnectPacketsReconnectOrStop() throws Exception {
		host.openChannel();
		// The first disconnect packet leads to a new login. The second stops the runner and leaves
		// an isruning alarm due 600000 ms ahead, within 1 second; when that alarm fires, the
		// client logs in a third time.
		gateway.disconnect(2, 1, 1);
		host.waitFor("reconnect after the waits", () -> gateway.count(LoginNonSAEMessage.MSGTYPE) == 2);
		gateway.disconnect(2, 0, -1);
		host.waitFor("runner stopped", () -> !task().isSocketPushTaskRunnerRunning());
		long due = alarm("com.sina.pushtask.isruning.action.").getTriggerAtMs();
		assertEquals(600000, due - SystemClock.elapsedRealtime(), 1000);
		host.advance(Duration.ofSeconds(600));
		host.waitFor("alarm 5 reconnects", () -> gateway.count(LoginNonSAEMessage.MSGTYPE) == 3);
	}

	@Test
	public void actionsAndWesyncDataGoToTheApp() throws Exception {
		host.openChannel();
		// Action 101 with value 9 reaches the app as broadcast 10004 carrying a ControlInfo;
		// wesync data reaches it as 10005 with the packet bytes.
		gateway.action(101, 9);
		host.waitFor("control info", () -> host.broadcasts(10004).size() == 1);
		ControlInfo info = host.broadcasts(10004).get(0).getParcelableExtra("KEY_MSG_COMMAND_INFO");
		assertEquals(101, info.getType());
		assertEquals(9, info.getValue());
		gateway.wesync("log-1", new byte[] { 8, 9 });
		host.waitFor("wesync data", () -> host.broadcasts(10005).size() == 1);
		WesyncData data = host.broadcasts(10005).get(0).getParcelableExtra("KEY_MSG_WESYNC_DATA");
		assertArrayEquals(new byte[] { 8, 9 }, data.getPacket());
	}

	@Test
	public void languageChangesAreStored() {
		host.openChannel();
		SharedPreferences stored = host.app.getSharedPreferences(PreferenceUtil.PREFERENCES_NAME, 0);
		// A configuration change with an unchanged locale stores nothing. After the switch to
		// fr-rFR, key.lang holds "fr_FR", the Locale.toString form, both in the raw preferences
		// and through PreferenceUtil.
		host.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		host.pump();
		assertFalse(stored.contains("key.lang"));
		RuntimeEnvironment.setQualifiers("fr-rFR");
		host.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		host.pump();
		assertEquals("fr_FR", stored.getString("key.lang", null));
		assertEquals("fr_FR", host.pref().getLang());
	}
}
