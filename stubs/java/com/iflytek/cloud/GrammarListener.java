/* Stand-in for the speech SDK's grammar build callback (the speech engines are not rebuilt). */
package com.iflytek.cloud;

public interface GrammarListener {
	void onBuildFinish(String grammarId, SpeechError error);
}
