/*
 * Any call state other than idle, whether ringing or off-hook, calls updatePlayState(false). Going
 * back to idle calls nothing, so playback stays stopped after the call.
 */
package com.caltarel.meishi.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.caltarel.meishi.ui.CookStepKitchenModeActivity;

/** Stops the reading of kitchen mode when a call rings or is taken. */
public class CallStateListener extends PhoneStateListener {
	private final CookStepKitchenModeActivity activity;

	public CallStateListener(CookStepKitchenModeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			activity.updatePlayState(false);
		}
	}
}
