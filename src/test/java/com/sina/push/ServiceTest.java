/*
 * Robolectric tests that drive PushManager against the gateway and HTTP servers shared through
 * StubServers, then wait on what each side shows: broadcasts caught by PushHost, messages the
 * gateway recorded, and the channel's own state. Each test gets a new PushHost listening for app
 * 1004 in setUp, which is shut down again in tearDown. Most tests start the channel with
 * initPushChannel, poll with host.waitFor until a broadcast or a recorded message appears, and
 * then compare fields or counts. Helpers reach the socket task by reflection, so they depend on
 * private field names inside the channel classes.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sina.push.message.ConnectMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.message.LoginSAEMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.model.Command;
import com.sina.push.stub.StubGateway;
import com.sina.push.stub.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * One gateway instance is shared by the whole JVM; tests set its answers, such as authResult,
	 * before starting the channel.
	 */
	private final StubGateway gateway = StubServers.GATEWAY;
	private PushHost host;
	private PushManager manager;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		host.listen("1004");
		manager = PushManager.getInstance(host.app);
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	static String action(Intent broadcast) {
		// A broadcast without this extra gives null from getParcelableExtra, so getAction then
		// throws a NullPointerException instead of failing an assertion.
		return ((ActionResult) broadcast.getParcelableExtra("KEY_MSG_ACTION_SWITCH_CHANNEL")).getAction();
	}

	/** The socket state the channel reports for command 611: "1" connected, "0" not. */
	static String channelState(PushHost host) {
		// onChannelOperation writes its answer into the same Command it is given, so the param is
		// read back from this object afterwards.
		Command command = new Command();
		command.setCmdCode(611);
		host.pushService().getChannelManager().onChannelOperation(command);
		return command.getParam();
	}

	@Test
	public void initPushChannelConnectsRegistersAndLogsIn() {
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		// Code 10008 carries the openChannel action and 10003 follows registration; both are
		// awaited before anything is asserted.
		host.waitFor("openChannel", () -> !host.broadcasts(10008).isEmpty());
		host.waitFor("gdid", () -> !host.broadcasts(10003).isEmpty());
		assertEquals("openChannel", action(host.broadcasts(10008).get(0)));
		// In the non-SAE login layout "S4S1S", index 4 is the final string, the version passed as
		// the fourth init argument.
		assertEquals("7.1", gateway.last(LoginNonSAEMessage.MSGTYPE).fields.get(4));
		host.waitFor("heartbeat", () -> gateway.count(HeartBeatMessage.MSGTYPE) == 1);
		// The HTTP stub keys its generated gdid by app id and device serial, so the same serial
		// "device-a1" must also come back as the gwid.
		assertEquals(StubServers.HTTP.gdidOf("1004", "device-a1"), manager.getGdid());
		assertEquals("device-a1", manager.getGwid());
		assertEquals("1", channelState(host));
	}

	/** The channel's socket task, as MPSChannel holds it. */
	static SocketPushTask task(PushHost host) {
		// Returns null until the service and channel manager exist, so waitFor predicates can poll
		// before startup without throwing.
		if (host.pushService() == null || host.pushService().getChannelManager() == null) {
			return null;
		}
		// These reflective reads fail only at run time if the fields named "currentChannel" or
		// "mPushTaskManager" are renamed.
		Object channel = ReflectionHelpers.getField(host.pushService().getChannelManager(), "currentChannel");
		PushTaskManager tasks = channel == null ? null : ReflectionHelpers.getField(channel, "mPushTaskManager");
		return tasks == null ? null : tasks.getSocketPushTask();
	}

	static void waitForStoppedRunner(PushHost host) {
		// Requiring a non-null task keeps the wait from passing before any channel exists.
		host.waitFor("runner stopped", () -> task(host) != null && !task(host).isSocketPushTaskRunnerRunning());
	}

	@Test
	public void initWithUserAndSwitchChannelToTakeFourOrSixParameters() {
		manager.initPushChannel("1004", "wm-1", "from-1");
		host.pump();
		// The three-argument init starts no service, even after pending work is pumped.
		assertNull(host.pushService());
		manager.switchChannelTo("1004", "wm-1", "from-1", "7.1", "42", "gsid-1");
		host.waitFor("openChannel", () -> !host.broadcasts(10008).isEmpty());
		// In the connect layout "SSS4SLS1", index 4 is the string after the int and index 5 the
		// long, which decode returns as a Long; hence 42L.
		assertEquals("gsid-1", gateway.last(ConnectMessage.MSGTYPE).fields.get(4));
		assertEquals(42L, gateway.last(ConnectMessage.MSGTYPE).fields.get(5));
	}

	@Test
	public void secondInitAnswersFromTheRunningChannel() {
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		host.waitFor("openChannel and gdid",
				() -> !host.broadcasts(10008).isEmpty() && !host.broadcasts(10003).isEmpty());
		// The connect count is taken first, so the second init is proven to reuse the open socket
		// instead of connecting again.
		int connects = gateway.count(ConnectMessage.MSGTYPE);
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		host.waitFor("gdid again and 610", () -> host.broadcasts(10003).size() == 2 && host.broadcasts(10008).size() == 2);
		assertEquals(connects, gateway.count(ConnectMessage.MSGTYPE));
	}

	@Test
	public void initWithoutTheChannelsAlarmsClosesTheChannelItReplaces() {
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		// the data state registers heartbeat alarm 2 just after its openChannel broadcast
		host.waitFor("heartbeat alarm", () -> host.pushService().getPushAlarmManager().containAlarm(2));
		SocketPushTask old = task(host);
		// With every alarm cancelled, the next init replaces the channel: one new connect, a
		// different task, and the old runner stopped.
		host.pushService().getPushAlarmManager().cancleAllAlarm();
		int connects = gateway.count(ConnectMessage.MSGTYPE);
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		host.waitFor("new channel", () -> task(host) != old && gateway.count(ConnectMessage.MSGTYPE) == connects + 1);
		host.waitFor("old runner stopped", () -> !old.isSocketPushTaskRunnerRunning());
	}

	@Test
	public void runnerStoppedAndStartedAtOnceConnectsOnce() throws Exception {
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		host.waitFor("heartbeat", () -> gateway.count(HeartBeatMessage.MSGTYPE) == 1);
		SocketPushTask task = task(host);
		// The runner thread is captured before the stop and restart, so it can be joined
		// afterwards to prove it ended.
		Thread old = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mPushTaskRunner"), "runner");
		task.stopSocketPush();
		task.startSocketPush();
		host.waitFor("data state again", () -> gateway.count(HeartBeatMessage.MSGTYPE) == 2);
		// the old thread ends after its retry wait (at most 5 s) instead of running beside the new one
		old.join(8000);
		assertFalse(old.isAlive());
		// Work still queued on the main looper is run before counting, so late duplicates would be
		// counted.
		host.pump();
		// one runner: one more connect, login, heartbeat and openChannel, not two
		assertEquals(2, gateway.count(ConnectMessage.MSGTYPE));
		assertEquals(2, gateway.count(LoginNonSAEMessage.MSGTYPE));
		assertEquals(2, gateway.count(HeartBeatMessage.MSGTYPE));
		assertEquals(2, host.broadcasts(10008).size());
		assertTrue(task.isSocketPushTaskRunnerRunning());
	}

	@Test
	public void saeAppLogsInWithItsAidAndRegistersNoGdid() {
		host.listen("2001");
		int registers = StubServers.HTTP.registers.size();
		// App 2001 is passed in a different argument order from the 1004 tests.
		manager.initPushChannel("2001", "channel", "wm-1", "from-1");
		host.waitFor("aid", () -> !host.broadcasts(10006).isEmpty());
		String aid = host.broadcasts(10006).get(0).getStringExtra("KEY_MSG_SAE_DATA");
		assertEquals(aid, host.pref().getAid());
		host.waitFor("SAE login", () -> gateway.last(LoginSAEMessage.MSGTYPE) != null);
		// In the SAE login layout "S4S1", index 2 is the second string, which must equal the aid
		// from the 10006 broadcast.
		assertEquals(aid, gateway.last(LoginSAEMessage.MSGTYPE).fields.get(2));
		assertEquals(registers, StubServers.HTTP.registers.size());
	}

	@Test
	public void invalidGdidAuthRegistersAgainAndStops() {
		// The gateway sends this value as the result byte of its AuthPacket; the client must then
		// register again over HTTP and stop, and it never logs in.
		gateway.authResult = 17;
		int registers = StubServers.HTTP.registers.size();
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		waitForStoppedRunner(host);
		host.waitFor("registration", () -> StubServers.HTTP.registers.size() > registers);
		assertNull(gateway.last(LoginNonSAEMessage.MSGTYPE));
	}

	@Test
	public void otherAuthFailureStopsTheRunner() {
		// Unlike result 17, this result stops the runner without any new registration.
		gateway.authResult = 5;
		int registers = StubServers.HTTP.registers.size();
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		// Waiting for the connect first means the stopped check that follows sees a runner that
		// has already run, not one that has yet to start.
		host.waitFor("connect", () -> gateway.count(ConnectMessage.MSGTYPE) == 1);
		waitForStoppedRunner(host);
		assertNull(gateway.last(LoginNonSAEMessage.MSGTYPE));
		assertEquals(registers, StubServers.HTTP.registers.size());
	}

	@Test
	public void withoutNetworkTheRunnerStopsUntilConnectivityReturns() {
		// With no network, the runner stops before sending a connect.
		host.setNetwork(-1);
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		waitForStoppedRunner(host);
		assertEquals(0, gateway.count(ConnectMessage.MSGTYPE));
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast is sent explicitly so the service's receiver runs once WIFI
		// is set again.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump();
		// The clock is advanced 3 s so that work the service scheduled after the connectivity
		// change can run.
		host.advance(Duration.ofSeconds(3));
		host.waitFor("openChannel", () -> !host.broadcasts(10008).isEmpty());
		assertEquals("1", channelState(host));
	}
}
