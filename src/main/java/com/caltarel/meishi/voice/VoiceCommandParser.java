/*
 * Reads the command word from a speech recognizer's JSON result, giving null for text that is not
 * JSON or has no word.
 */
package com.caltarel.meishi.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceCommandParser {

	/** The command word of a recognizer result {"w": word}; null when the result is not such JSON. */
	public static String parseCommand(String json, String engineType) {
		try {
			return new JSONObject(json).optString("w", null);
		} catch (JSONException e) {
			return null;
		}
	}
}
