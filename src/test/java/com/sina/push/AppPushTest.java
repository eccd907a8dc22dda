/*
 * Checks three things: pushes marked handle_by_app reach the app's own PushMsgRecvService
 * subclass, whether that service must be started or is already bound; DefaultPushClient reports
 * its start, its connection and pushes to a registered IPushObserver; and closing the push service
 * also stops the app's service. Each test gets a fresh PushHost in setUp, with the app service
 * registered under the receive action for appid 1004, and tearDown shuts it down.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PacketEvent;
import com.sina.push.response.StrEvent;
import com.sina.push.stub.StubGateway;
import com.sina.push.stub.StubServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPushTest {

	/** The app's receive service, as an app writes it. */
	public static class AppRecvService extends PushMsgRecvService {
		/**
		 * Static because the framework, not the test, creates the service instance. The list is
		 * synchronized because events arrive on other threads, and setUp clears it so tests do not
		 * see each other's events.
		 */
		static final List<IEvent<?>> EVENTS = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void onPush(IEvent<?> event) {
			EVENTS.add(event);
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returning null is enough here, since the tests only need delivery through onPush.
			return null;
		}
	}

	private final StubGateway gateway = StubServers.GATEWAY;
	private PushHost host;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		AppRecvService.EVENTS.clear();
		host.addAppService(AppRecvService.class, "sina.push.action.msgreceive.1004");
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * Builds the JSON of a normal push with the given desc text and adds extra.handle_by_app =
	 * "1". The tests expect pushes with this extra to reach AppRecvService.
	 */
	static String appPush(String text) throws Exception {
		JSONObject json = new JSONObject(PushDisplayTest.push("1", text, "", null));
		return json.put("extra", new JSONObject().put("handle_by_app", "1")).toString();
	}

	private List<String> received() {
		List<String> texts = new ArrayList<>();
		// Iterating a synchronized list needs its own lock, otherwise a concurrent onPush could
		// throw ConcurrentModificationException.
		synchronized (AppRecvService.EVENTS) {
			for (IEvent<?> e : AppRecvService.EVENTS) {
				if (e instanceof PacketEvent) {
					texts.add(((PacketEvent) e).getPayload().getMPS().getDesc());
				}
			}
		}
		return texts;
	}

	/**
	 * The first push has to start the app's service; the second is sent while that service is
	 * running. The first event must keep the message id and report isHandleByApp as set by
	 * appPush.
	 */
	@Test
	public void appPushesReachTheAppsServiceStartedOrBound() throws Exception {
		host.openChannel();
		gateway.push("h1", 0, appPush("first"));
		host.waitFor("delivery after the app's service starts", () -> received().contains("first"));
		assertNotNull(host.service(AppRecvService.class));
		PacketEvent first = (PacketEvent) AppRecvService.EVENTS.stream().filter(e -> e instanceof PacketEvent)
				.findFirst().get();
		assertEquals("h1", first.getPayload().getMsgID());
		assertTrue(first.getPayload().isHandleByApp());
		gateway.push("h2", 0, appPush("second"));
		host.waitFor("delivery to the bound service", () -> received().contains("second"));
	}

	@Test
	public void pushClientReportsConnectsAndStops() throws Exception {
		host.openChannel();
		List<IEvent<?>> events = Collections.synchronizedList(new ArrayList<>());
		IPushObserver observer = events::add;
		DefaultPushClient client = DefaultPushClient.getNewInstance(host.app);
		client.register(observer);
		client.start(host.app);
		assertTrue(client.isRunning());
		// The client first reports the start action as a StrEvent and then the connection, so two
		// events mean it is connected.
		host.waitFor("service connected", () -> events.size() == 2);
		assertTrue(client.isConnected());
		assertEquals("start service action:sina.push.action.service.1004", ((StrEvent) events.get(0)).getPayload());
		assertEquals("service connected", ((StrEvent) events.get(1)).getPayload());
		gateway.push("c1", 0, appPush("to the client"));
		host.waitFor("push to the client", () -> events.size() == 3);
		assertEquals("c1", ((PacketEvent) events.get(2)).getPayload().getMsgID());
		// Finds the push service receiver's connection by its enclosing class. The test then fakes
		// a disconnect and a reconnect with the push service's real binder.
		ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().stream()
				.filter(c -> c.getClass().getEnclosingClass() == PushServiceReceiver.class).findFirst().get();
		connection.onServiceDisconnected(null);
		assertFalse(client.isConnected());
		connection.onServiceConnected(null, host.pushService().onBind(null));
		// pump runs queued main-looper work so the reconnect is handled before the check.
		host.pump();
		assertTrue(client.isConnected());

		// After unregister and stop, the observer receives nothing more, so the count stays at the
		// five reached before stop. The push sent after stop must still reach the app's service by
		// starting it again.
		client.unregister(observer);
		client.stop(host.app);
		assertFalse(client.isRunning() || client.isConnected());
		host.pump();
		gateway.push("c2", 0, appPush("after stop"));
		host.waitFor("the app's service started again", () -> received().contains("after stop"));
		assertEquals(5, events.size());
	}

	@Test
	public void closingThePushServiceStopsTheAppsService() throws Exception {
		// Waits until the app's service has received a push, then expects close to stop the push
		// service first and the app's service after it.
		PushManager manager = host.openChannel();
		gateway.push("x1", 0, appPush("bound"));
		host.waitFor("app service bound", () -> received().contains("bound"));
		manager.close();
		host.waitFor("push service stopped", () -> host.pushService() == null);
		host.waitFor("app service stopped", () -> host.service(AppRecvService.class) == null);
	}
}
