/*
 * Each test builds one PushHost and ends with shutdown. In between, pump is the single step that
 * moves the simulated system. It turns queued startService and stopService calls into
 * ServiceController lifecycle calls, destroys services that stopped themselves, fires due alarms
 * and drains the main looper. waitFor and advance call pump while also moving the looper clock, so
 * work posted with delays becomes due. running, keyed by service class name, is the record the
 * other methods read; broadcasts collects intents from receivers registered through listen.
 */
package com.sina.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.sina.push.message.HeartBeatMessage;
import com.sina.push.service.SinaPushService;
import com.sina.push.stub.StubServers;
import com.sina.push.utils.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the SDK under Robolectric: starts, binds and stops the
 * services the SDK and the app ask for, delivers broadcasts, fires due alarms, gives the device a
 * network and an id, and idles the main looper while a test waits. Each test gets fresh SDK
 * singletons and a reset stand-in server.
 */
public class PushHost {

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Iterated under its own lock in broadcasts(int), so additions from a receiver do not race the
	 * copy.
	 */
	public final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * An entry exists from create until destroy, so the map also tells which services are alive.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Holds the classes that addAppService installed; besides the push service, create builds only
	 * these.
	 */
	private final Map<String, Class<? extends Service>> appServices = new HashMap<>();
	/**
	 * Incremented for each start command, so every onStartCommand gets a new id.
	 */
	private int startId = 0;

	public PushHost() throws Exception {
		if (Boolean.getBoolean("push.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		// the SDK's open databases are the process's; leak reports for them are noise here
		ReflectionHelpers.callStaticMethod(Class.forName("dalvik.system.CloseGuard"), "setEnabled",
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		StubServers.start();
		StubServers.GATEWAY.reset();
		// The SDK keeps these singletons in static fields named instance. Nulling them, together
		// with PushManager's manager and isInit, makes each test start from new SDK state.
		for (String name : new String[] { "PreferenceUtil", "PushLogMgr", "SinaPushDB" }) {
			setStatic(Class.forName("com.sina.push.utils." + name), "instance", null);
		}
		setStatic(PushManager.class, "manager", null);
		setStatic(PushManager.class, "isInit", false);
		// Gives the device the fixed ANDROID_ID "device-a1", which tests use to compute the
		// expected gdid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a1");
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Writes a static field by reflection, private or not; a wrong name throws
	 * NoSuchFieldException.
	 */
	static void setStatic(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A connected network of the given type, or none for -1; the SDK hears it on its next check. */
	public void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			// The type name is set directly so it reads WIFI or MOBILE; any other non-negative
			// type is also labelled MOBILE.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// A null info leaves the device with no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Collects the SDK's broadcasts to the app with this id. */
	public void listen(String appid) {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.sina.push.msg.broadcast." + appid));
	}

	public List<Intent> broadcasts(int action) {
		List<Intent> list = new ArrayList<>();
		synchronized (broadcasts) {
			for (Intent i : broadcasts) {
				// An intent without an action extra reads as 0 and so matches no nonzero action.
				if (i.getIntExtra("action", 0) == action) {
					list.add(i);
				}
			}
		}
		return list;
	}

	/** Installs an app service (as the app's manifest would) that answers the given action. */
	public void addAppService(Class<? extends Service> cls, String action) {
		ComponentName cn = new ComponentName(app, cls);
		// Registering the component and its filter lets the action resolve to this service, and
		// recording the class lets create build it.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(action));
		appServices.put(cls.getName(), cls);
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	public SinaPushService pushService() {
		return service(SinaPushService.class);
	}

	/** One round of the system's work. */
	public void pump() {
		Intent intent;
		// A service is created on its first start and then gets onStartCommand with the queued
		// intent; intents that create cannot resolve are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = create(intent);
			if (c != null) {
				c.withIntent(intent).startCommand(0, ++startId);
			}
		}
		// Stop requests destroy the named service, and intents with no component are ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent() != null) {
				destroy(intent.getComponent().getClassName());
			}
		}
		// The key set is copied because destroy removes entries while the loop runs.
		for (String name : new ArrayList<>(running.keySet())) {
			if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
				destroy(name);
			}
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Only alarms whose trigger time has passed on the elapsed-realtime clock fire; later
			// ones stay scheduled for a later pump.
			if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
				try {
					alarms.fireAlarm(alarm);
				} catch (IllegalArgumentException gone) {
					// cancelled or replaced since the snapshot: the system would not fire it
				}
			}
		}
		// Idling comes last so it runs what the started services, alarms and broadcasts posted to
		// the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ServiceController<? extends Service> create(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = running.get(name);
		if (c == null) {
			if (name.equals(SinaPushService.class.getName())) {
				// The push service is built, reported to ActivityManager as running in the app's
				// ":remote" process, and its binder is registered so that bindService to it
				// connects.
				c = Robolectric.buildService(SinaPushService.class, intent).create();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.pid = android.os.Process.myPid();
				info.process = app.getPackageName() + ":remote";
				info.service = intent.getComponent();
				ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
				shadowOf(am).setServices(Collections.singletonList(info));
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
						c.get().onBind(intent));
			} else if (appServices.containsKey(name)) {
				c = Robolectric.buildService(appServices.get(name), intent).create();
			} else {
				return null;
			}
			// Later starts reuse this controller, so onCreate runs once per service life.
			running.put(name, c);
		}
		return c;
	}

	private void destroy(String name) {
		ServiceController<? extends Service> c = running.remove(name);
		if (c != null) {
			c.destroy();
			// With the running-services list emptied, a query of ActivityManager no longer shows
			// the push service.
			if (name.equals(SinaPushService.class.getName())) {
				ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
				shadowOf(am).setServices(new ArrayList<>());
			}
		}
	}

	/** Lets the device's clock move on, with the system's work due meanwhile. */
	public void advance(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
		pump();
	}

	public void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000);
	}

	public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		// The deadline is wall-clock time. Each try pumps, checks the condition, sleeps 10 ms and
		// moves the looper 10 ms, so the default 20000 ms allows roughly 2000 tries.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// the device's clock keeps pace with the wait
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// fail throws AssertionError, so waitFor either returns with the condition true or ends
		// the test.
		fail("timed out waiting for " + what);
	}

	/** Stops every running service, as the system does when the process ends. */
	public void shutdown() {
		// The key set is copied for the same reason as in pump, because destroy edits running.
		for (String name : new ArrayList<>(running.keySet())) {
			destroy(name);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app opens the channel as app 1004 and the socket reaches the data state. */
	public PushManager openChannel() {
		// The receiver is registered only once per host, so a later openChannel reuses it and each
		// broadcast is counted once.
		if (broadcasts(10008).isEmpty()) {
			listen("1004");
		}
		// Counts are taken before the init call, so the waits look for a new open broadcast and
		// heartbeat and not earlier ones.
		int opened = broadcasts(10008).size();
		int heartbeats = StubServers.GATEWAY.count(HeartBeatMessage.MSGTYPE);
		PushManager manager = PushManager.getInstance(app);
		manager.initPushChannel("1004", "wm-1", "from-1", "7.1");
		waitFor("openChannel", () -> broadcasts(10008).size() > opened);
		waitFor("first heartbeat", () -> StubServers.GATEWAY.count(HeartBeatMessage.MSGTYPE) > heartbeats);
		return manager;
	}

	/** Starts the push service with a command, as an app's intent would. */
	public void command(int code, String param) {
		Intent intent = new Intent("sina.push.action.service.1004");
		intent.putExtra("key.command", code);
		intent.putExtra("key.command.param", param);
		// getExplicitIntent gives the intent a component, which pump needs because create ignores
		// intents without one.
		app.startService(com.sina.push.utils.SinaPushUtil.getExplicitIntent(app, intent));
	}

	public PreferenceUtil pref() {
		return PreferenceUtil.getInstance(app);
	}
}
