/*
 * Stand-in for the speech SDK's synthesizer (the cloud voice is not rebuilt): it prints the text it is given
 * and keeps saying it until it is stopped.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer {
	/** The text being said, null while silent. */
	public String saying;

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
		return new SpeechSynthesizer();
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		saying = text;
		System.out.println("speech: " + text);
		listener.onSpeakBegin();
		return 0;
	}

	public boolean isSpeaking() {
		return saying != null;
	}

	public void pauseSpeaking() {
	}

	public void stopSpeaking() {
		if (saying != null) {
			System.out.println("speech stops");
		}
		saying = null;
	}

	public void destroy() {
		saying = null;
	}
}
