/*
 * Drives pushes from StubGateway through an open channel and checks what the device shows. It
 * covers notifications and the activities their taps start, dialogs and their buttons, SMS and
 * scheme intents, and apk downloads from image dialogs. It also covers delete and push feedback,
 * duplicate suppression and pushes handled by the app. The push helper builds the JSON the gateway
 * carries, and shown filters the NotificationManager shadow's list. text inflates a notification's
 * RemoteViews to read one TextView by resource name, and tap fires a content intent and pumps
 * PushHost so the started activity can be read. Every test first opens the channel through
 * PushHost, which waits for the open broadcast and the first heartbeat.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.push.message.DeleteFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.net.http.HttpManager;
import com.sina.push.packetprocess.ImageDialogBuilder;
import com.sina.push.response.ACTS;
import com.sina.push.stub.StubGateway;
import com.sina.push.stub.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushDisplayTest {

	private final StubGateway gateway = StubServers.GATEWAY;
	private PushHost host;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		host = new PushHost();
		notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Push data as the gateway carries it: display, title, text, data and one act. */
	static String push(String display, String text, String data, String fun, String... args) throws Exception {
		// title is an array with the single entry "Title", the other mps fields are plain strings,
		// and type is always 1.
		JSONObject mps = new JSONObject().put("type", 1).put("title", new JSONArray().put("Title"))
				.put("desc", text).put("data", data).put("display", display);
		// appid 1004 matches the app that PushHost.openChannel registers, so the notification
		// extras checked below are keyed by that id.
		JSONObject json = new JSONObject().put("appid", 1004).put("mps", mps);
		// With fun null no acts array is added at all; otherwise the varargs become the one act's
		// args array, in order.
		if (fun != null) {
			json.put("acts", new JSONArray().put(new JSONObject().put("fun", fun).put("args", new JSONArray(args))));
		}
		return json.toString();
	}

	/** Posted notifications, leaving out the service's empty foreground one. */
	private List<Notification> shown() {
		// Only notifications with a content intent are counted, because the service's foreground
		// notification has none.
		return shadowOf(notifications).getAllNotifications().stream().filter(n -> n.contentIntent != null)
				.collect(Collectors.toList());
	}

	private String text(Notification n, String id) {
		// Applies the RemoteViews to build a real view tree, then looks up the id by name in the
		// app's resources. An unknown name makes findViewById return null, so the cast or getText
		// throws.
		View view = n.contentView.apply(host.app, null);
		return ((TextView) view.findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName())))
				.getText().toString();
	}

	private Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		// Sending the PendingIntent only queues work; pump runs it so the started activity is
		// recorded.
		host.pump();
		return shadowOf(host.app).getNextStartedActivity();
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes an empty ARGB bitmap of the given size as PNG, for the HTTP stub to serve as an
		// image.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void notificationOpensItsActAndReportsDeletion() throws Exception {
		host.openChannel();
		// Registering an exported activity lets the act with fun 2 resolve its package and class
		// names to a component that can be started.
		ActivityInfo target = new ActivityInfo();
		target.packageName = host.app.getPackageName();
		target.name = "com.example.app.NewsActivity";
		target.exported = true;
		shadowOf(host.app.getPackageManager()).addOrUpdateActivity(target);
		// The taps below show what each act does: 2 opens the named activity, 3 a market details
		// URI for a package, and 4 the given URL.
		gateway.push("n2", 0, push("1", "open app", "", "2", target.packageName, target.name));
		gateway.push("n3", 0, push("1", "open market", "", "3", "com.example.app"));
		gateway.push("n4", 0, push("1", "open page", "", "4", "http://example.com/news"));
		// Notifications are told apart by their content text, so nothing depends on the order the
		// manager lists them in.
		host.waitFor("three notifications", () -> shown().size() == 3);
		Notification app = shown().stream().filter(n -> "open app".equals(text(n, "notification_content"))).findFirst().get();
		assertEquals("Title", text(app, "notification_title"));
		Intent opened = tap(app);
		assertEquals(new ComponentName(target.packageName, target.name), opened.getComponent());
		// The opened activity receives a flag and the push's msgid "n2", both under keys ending in
		// the appid 1004.
		assertTrue(opened.getBooleanExtra("key.notification.from.sina.mps.1004", false));
		assertEquals("n2", opened.getStringExtra("key.notification.data.from.sina.mps.1004"));
		Notification market = shown().stream().filter(n -> "open market".equals(text(n, "notification_content"))).findFirst().get();
		assertEquals(Uri.parse("market://details?id=com.example.app"), tap(market).getData());
		Notification page = shown().stream().filter(n -> "open page".equals(text(n, "notification_content"))).findFirst().get();
		assertEquals(Uri.parse("http://example.com/news"), tap(page).getData());

		// Removing the notification fires its delete intent, which must make the channel send one
		// DeleteFeedBackMessage whose first field is the msgid n4.
		page.deleteIntent.send();
		host.waitFor("delete feedback", () -> gateway.count(DeleteFeedBackMessage.MSGTYPE) == 1);
		assertEquals("n4", gateway.last(DeleteFeedBackMessage.MSGTYPE).fields.get(0));
	}

	@Test
	public void imageNotificationNeedsItsBackground() throws Exception {
		host.openChannel();
		StubServers.HTTP.putFile("bg.png", png(40, 10));
		// none.png is not on the stub, so i1 must produce nothing. i2's 40x10 background is
		// served, and it alone appears, with its text in notification_name and not in
		// notification_content.
		gateway.push("i1", 0, push("6", "missing", "http://api.push.example/files/none.png", null));
		gateway.push("i2", 0, push("6", "with image", "http://api.push.example/files/bg.png", null));
		host.waitFor("image notification", () -> shown().size() == 1);
		assertEquals("with image", text(shown().get(0), "notification_name"));
	}

	@Test
	public void dialogRunsItsActOnThePositiveButton() throws Exception {
		host.openChannel();
		JSONObject withIcon = new JSONObject(push("2", "a dialog", "", "4", "http://example.com/d"));
		// push has no parameter for the icon, so it is added to mps afterwards; the dialog must
		// then show a drawable in android.R.id.icon.
		withIcon.getJSONObject("mps").put("icon", "queue_icon_weibo.png");
		gateway.push("d1", 0, withIcon.toString());
		host.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("a dialog", shadowOf(dialog).getMessage().toString());
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		// The positive button runs act 4, which starts a view of its URL.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(Uri.parse("http://example.com/d"), shadowOf(host.app).getNextStartedActivity().getData());

		JSONObject oneButton = new JSONObject(push("2", "one button", "", null));
		// An empty bt must hide the positive button, and with no icon set the icon view must hold
		// no drawable.
		oneButton.getJSONObject("mps").put("bt", "");
		gateway.push("d2", 0, oneButton.toString());
		// getLatestAlertDialog keeps returning the first dialog until another is shown, so the
		// wait compares object identity.
		host.waitFor("second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, second.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertNull(((ImageView) second.findViewById(android.R.id.icon)).getDrawable());
	}

	@Test
	public void smsAndSchemeDisplaysOpenTheirApps() throws Exception {
		host.openChannel();
		gateway.push("s1", 0, push("3", "sms text", "", null));
		// peek leaves the intent queued, so getNextStartedActivity can take it after the wait.
		host.waitFor("sms", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		Intent sms = shadowOf(host.app).getNextStartedActivity();
		// Display 3 starts ACTION_SENDTO with the push text as sms_body. Display 7 below starts a
		// view of its data URI and carries the msgid extra.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms text", sms.getStringExtra("sms_body"));
		gateway.push("s2", 0, push("7", "", "sinaweibo://news?id=1", null));
		host.waitFor("scheme", () -> shadowOf(host.app).peekNextStartedActivity() != null);
		Intent scheme = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Uri.parse("sinaweibo://news?id=1"), scheme.getData());
		assertEquals("s2", scheme.getStringExtra("key.notification.data.from.sina.mps.1004"));
	}

	/** Taps an image-dialog notification and presses the dialog's download button. */
	private void download(Notification n) throws Exception {
		// Resetting makes the wait below see only the dialog that this tap opens.
		ShadowAlertDialog.reset();
		n.contentIntent.send();
		host.waitFor("image dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Whether a finished download's notification offers to install this apk. */
	private boolean downloaded(String apk) {
		// A finished download is recognised by a notification whose saved intent has the apk MIME
		// type and a path ending in "/" plus the file name.
		return shown().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent()).anyMatch(i ->
				"application/vnd.android.package-archive".equals(i.getType()) && i.getData().getPath().endsWith("/" + apk));
	}

	@Test
	public void imageDialogsDownloadTheirOwnApk() throws Exception {
		host.openChannel();
		String image = "http://api.push.example/files/promo.png";
		StubServers.HTTP.putFile("promo.png", png(20, 20));
		// The 30000-byte apk must land in Download/promo.apk at full length, while other.apk is 10
		// bytes.
		byte[] apk = new byte[30000];
		StubServers.HTTP.putFile("promo.apk", apk);
		StubServers.HTTP.putFile("other.apk", new byte[10]);
		gateway.push("a1", 0, push("1", "get the app", image, "6", "http://api.push.example/files/promo.apk", "promo.apk"));
		gateway.push("a2", 0, push("6", "get another", image, "6", "http://api.push.example/files/other.apk", "other.apk"));
		host.waitFor("notifications", () -> shown().size() == 2);
		int withImage = host.app.getResources().getIdentifier("mps_notification", "layout", host.app.getPackageName());
		// Picks the notification built with the mps_notification layout as the second push; the
		// other one is taken as the first.
		Notification second = shown().stream().filter(n -> n.contentView.getLayoutId() == withImage).findFirst().get();
		Notification first = shown().stream().filter(n -> n != second).findFirst().get();
		// The second push is downloaded before the first, so each dialog has to fetch the apk of
		// its own act and not the most recent one.
		download(second);
		host.waitFor("second apk", () -> downloaded("other.apk"));
		download(first);
		host.waitFor("first apk", () -> downloaded("promo.apk"));
		assertEquals(apk.length, new File(Environment.getExternalStorageDirectory(), "Download/promo.apk").length());

		StubServers.HTTP.putFile("empty.apk", new byte[0]);
		// Calls downloadApk directly with an empty file. A Proxy records the listener's callback
		// names, and a zero-length body must still produce pre and then post.
		ACTS chunked = new ACTS();
		chunked.getArgs().addAll(Arrays.asList("http://api.push.example/files/empty.apk", "empty.apk"));
		List<String> steps = new ArrayList<>();
		ImageDialogBuilder.DownloadApkNotifyListener listener = (ImageDialogBuilder.DownloadApkNotifyListener) Proxy
				.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { ImageDialogBuilder.DownloadApkNotifyListener.class }, (proxy, method, args) -> {
							steps.add(method.getName());
							return null;
						});
		HttpManager.downloadApk(chunked, listener);
		assertEquals(Arrays.asList("preDownloadApk", "postDownloadApk"), steps);

		ACTS outside = new ACTS();
		// A name containing .. must make downloadApk throw IOException and must leave no evil.apk
		// in the directory above Download.
		outside.getArgs().addAll(Arrays.asList("http://api.push.example/files/promo.apk", "../evil.apk"));
		try {
			HttpManager.downloadApk(outside, listener);
			fail("a name outside Download was accepted");
		} catch (IOException expected) {
			assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());
		}
	}

	@Test
	public void duplicatesFeedbackAndAppPushes() throws Exception {
		PushManager manager = host.openChannel();
		// Pushed with 1 as the second argument, p1 must produce one PushFeedBackMessage naming p1.
		gateway.push("p1", 1, push("1", "once", "", null));
		host.waitFor("feedback", () -> gateway.count(PushFeedBackMessage.MSGTYPE) == 1);
		assertEquals("p1", gateway.last(PushFeedBackMessage.MSGTYPE).fields.get(0));
		// Repeating p1 and sending p2 with handle_by_app "1" must add no notification: after half
		// a second and another pump, only one is still shown.
		gateway.push("p1", 0, push("1", "once", "", null));
		JSONObject byApp = new JSONObject(push("1", "for the app", "", null));
		byApp.put("extra", new JSONObject().put("handle_by_app", "1"));
		gateway.push("p2", 0, byApp.toString());
		host.waitFor("shown", () -> shown().size() == 1);
		Thread.sleep(500);
		host.pump();
		assertEquals(1, shown().size());

		// After close the service must stop. The reopened channel must still treat p1 as seen, so
		// only p3 adds a notification and "once" appears just once.
		manager.close();
		host.waitFor("service stopped", () -> host.pushService() == null);
		host.openChannel();
		gateway.push("p1", 0, push("1", "once", "", null));
		gateway.push("p3", 0, push("1", "new", "", null));
		host.waitFor("new push", () -> shown().size() == 2);
		assertEquals(1, shown().stream().filter(n -> "once".equals(text(n, "notification_content"))).count());
	}
}
