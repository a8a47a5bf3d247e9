/* Stand-in for the speech SDK's engine start callback (the speech engines are not rebuilt). */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
