/* Stand-in for the speech SDK's error (the speech engines are not rebuilt). */
package com.iflytek.cloud;

public class SpeechError {
	private final int code;

	public SpeechError(int code) {
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}
}
