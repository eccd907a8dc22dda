/*
 * Opens the push channel on a PushHost listening for appid 1004. It waits until both the 10008
 * broadcast and the gdid broadcast 10003 have arrived, then prints what each carries. It also
 * prints the gdid, the gwid and the fields of the last login the gateway received. Finally it
 * closes the manager, waits for the push service to stop and then shuts the host down.
 */
package com.sina.push.example;

import android.content.Intent;

import com.sina.push.PushHost;
import com.sina.push.PushManager;
import com.sina.push.message.LoginNonSAEMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.stub.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: an app (here under Robolectric, with PushHost as the system) opens the push
 * channel against the stand-in server in stubs/ and prints what comes back.
 * Run it with: mvn -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	@Test
	public void openThePushChannel() throws Exception {
		PushHost host = new PushHost();
		host.listen("1004");
		PushManager manager = PushManager.getInstance(host.app);
		manager.initPushChannel("1004", "example-wm", "example-from", "1.0");
		// Both broadcasts must be present first, since the loop below reads whatever
		// host.broadcasts holds at that moment.
		host.waitFor("the channel to open and the gdid",
				() -> !host.broadcasts(10008).isEmpty() && !host.broadcasts(10003).isEmpty());
		for (Intent broadcast : host.broadcasts) {
			int action = broadcast.getIntExtra("action", 0);
			if (action == 10003) {
				GdidServiceMsg msg = new GdidServiceMsg();
				// The gdid arrives as a Bundle nested under KEY_MSG_GDID, and
				// GdidServiceMsg.parserFromBundle reads it back from KEY_GDID.
				msg.parserFromBundle(broadcast.getBundleExtra("KEY_MSG_GDID"));
				System.out.println("broadcast 10003 gdid: " + msg.getGdid());
			} else if (action == 10008) {
				ActionResult result = broadcast.getParcelableExtra("KEY_MSG_ACTION_SWITCH_CHANNEL");
				System.out.println("broadcast 10008 " + result.getAction() + " result " + result.getResultCode());
			}
		}
		System.out.println("getGdid(): " + manager.getGdid());
		System.out.println("getGwid(): " + manager.getGwid());
		System.out.println("the gateway saw the login [gwid, appid, aid, status, version]: "
				+ StubServers.GATEWAY.last(LoginNonSAEMessage.MSGTYPE).fields);
		// The host is shut down only after the service has stopped, which is why the wait comes
		// between close and shutdown.
		manager.close();
		host.waitFor("the service to stop", () -> host.pushService() == null);
		System.out.println("closed");
		host.shutdown();
	}
}
