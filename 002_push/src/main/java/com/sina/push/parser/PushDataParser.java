/*
 * Parses the JSON push payload into a PushDataPacket, keeping the raw text, the message ID, the
 * MPS display fields, the action list and the extra map. Only appid, mps and each action's fun are
 * required. Any JSONException becomes a PushParseException tagged with the message ID.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * push消息数据（JSON）解析：
 * {"appid":1004,"mps":{"type","title":[],"data","desc","icon","sound","vibrate","display","bt"},
 * "acts":[{"fun","args":[]}],"extra":{"handle_by_app":"1",...}}
 */
public class PushDataParser {

	public static PushDataPacket parser(String msgID, String msgData) throws PushParseException {
		try {
			JSONObject json = new JSONObject(msgData);
			PushDataPacket packet = new PushDataPacket();
			packet.setSrcJson(msgData);
			packet.setMsgID(msgID);
			packet.setAppID(json.getInt("appid"));

			JSONObject mpsJson = json.getJSONObject("mps");
			MPS mps = new MPS();
			// Missing optional fields default to 0 for numbers and to an empty string for text.
			mps.setType(mpsJson.optInt("type"));
			mps.setTitleArgs(toList(mpsJson.optJSONArray("title")));
			mps.setData(mpsJson.optString("data"));
			mps.setDesc(mpsJson.optString("desc"));
			mps.setIcon(mpsJson.optString("icon"));
			mps.setSound(mpsJson.optString("sound"));
			mps.setVibrate(mpsJson.optInt("vibrate"));
			// display defaults to "0" when absent.
			mps.setDisplay(mpsJson.optString("display", "0"));
			// bt stays null when absent, so a missing key can be told apart from an empty string.
			mps.setActButton(mpsJson.has("bt") ? mpsJson.getString("bt") : null);
			packet.setMPS(mps);

			// A missing acts array yields an empty action list.
			JSONArray actsJson = json.optJSONArray("acts");
			for (int i = 0; actsJson != null && i < actsJson.length(); i++) {
				ACTS acts = new ACTS();
				acts.setFunName(actsJson.getJSONObject(i).getString("fun"));
				acts.getArgs().addAll(toList(actsJson.getJSONObject(i).optJSONArray("args")));
				packet.addActs(acts);
			}

			JSONObject extra = json.optJSONObject("extra");
			if (extra != null) {
				Iterator<String> keys = extra.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Every key in extra is copied with its value read as a string.
					packet.putExtra(key, extra.getString(key));
				}
			}
			return packet;
		} catch (JSONException e) {
			throw new PushParseException("push data [" + msgID + "]: " + e.getMessage());
		}
	}

	private static ArrayList<String> toList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		// A null array gives an empty list, so callers never receive null.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
