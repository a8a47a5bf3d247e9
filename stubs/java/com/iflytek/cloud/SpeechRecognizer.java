/*
 * Stand-in for the speech SDK's recognizer (the speech engine and the microphone are not rebuilt). It hears
 * nothing by itself: a run hands a result to hear(), which passes it to the listener of the latest
 * recognizer while that one is listening.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {
	public static SpeechRecognizer latest;

	/** The grammar text last built. */
	public String grammar;

	private RecognizerListener listener;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		latest = new SpeechRecognizer();
		initListener.onInit(0);
		return latest;
	}

	/** Hands a final result to the listening recognizer, which then stops listening; false when none listens. */
	public static boolean hear(RecognizerResult result) {
		RecognizerListener heard = latest == null ? null : latest.listener;
		if (heard == null) {
			return false;
		}
		latest.listener = null;
		heard.onResult(result, true);
		return true;
	}

	public boolean setParameter(String key, String value) {
		return true;
	}

	public int buildGrammar(String type, String content, GrammarListener grammarListener) {
		grammar = content;
		grammarListener.onBuildFinish(null, null);
		return 0;
	}

	public int startListening(RecognizerListener recognizerListener) {
		listener = recognizerListener;
		return 0;
	}

	public boolean isListening() {
		return listener != null;
	}

	public void stopListening() {
		listener = null;
	}

	public void cancel() {
		listener = null;
	}

	public boolean destroy() {
		listener = null;
		return true;
	}
}
