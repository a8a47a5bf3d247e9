/*
 * Stand-in for the social SDK's single-sign-on handler type: takes the result of a sign-in screen.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public interface e {
	void a(int requestCode, int resultCode, Intent data);
}
