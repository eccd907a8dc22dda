/*
 * Checks the SDK's parsers without opening a channel. ResponseDataParser rejects API replies that
 * have no data, and PushDataParser requires mps and reads bt and handle_by_app. BinMessageParser
 * refuses packet types it does not know and bodies shorter than they claim. Every refusal is
 * expected as a PushParseException.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.socket.BinMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.parser.PushDataParser;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void apiResponsesAreCheckedBeforeTheirData() throws Exception {
		ResponseDataParser.checkResponse("{\"data\":\"g\"}");
		assertEquals("g", ResponseDataParser.parseResult("{\"data\":\"g\"}").getData());
		// An empty object, non-JSON text and null must all throw PushParseException.
		for (String bad : new String[] { "{}", "<html>", null }) {
			try {
				ResponseDataParser.parseResult(bad);
				fail("parsed " + bad);
			} catch (PushParseException expected) {
				// no gdid in it
			}
		}
	}

	@Test
	public void pushDataNeedsItsMpsAndReadsButtonsAndExtras() throws Exception {
		PushDataPacket packet = PushDataParser.parser("m1",
				"{\"appid\":2001,\"mps\":{\"display\":\"2\",\"bt\":\"\"},\"extra\":{\"handle_by_app\":\"0\"}}");
		assertEquals(2001, packet.getAppID());
		assertEquals("", packet.getMPS().getActButton());
		assertFalse(packet.isHandleByApp());
		assertNull(PushDataParser.parser("m2", "{\"appid\":1,\"mps\":{}}").getMPS().getActButton());
		try {
			PushDataParser.parser("m3", "{\"appid\":1}");
			fail("push data without mps parsed");
		} catch (PushParseException expected) {
			// nothing to show
		}
	}

	@Test
	public void unknownPacketTypesAndShortBodiesAreRefused() {
		// The Builder's second byte is the message type, here 0x30, and addData appends the value
		// 1 in 4 bytes.
		BinMessage unknown = new BinMessage.Builder((byte) 0, (byte) 0x30, (byte) 0).addData(1, 4).create();
		try {
			BinMessageParser.parse(unknown);
			fail("unknown type parsed");
		} catch (PushParseException expected) {
			// 0x30 is no server packet
		}
		BinMessage shortPush = new BinMessage.Builder((byte) 0, (byte) PushMsgPacket.MSGTYPE, (byte) 0)
				.addData(5, 1).addData('m', 1).create();
		try {
			BinMessageParser.parse(shortPush);
			fail("a short push body was parsed");
		} catch (PushParseException expected) {
			// body announces a 5-byte msgid but holds one byte
		}
	}
}
