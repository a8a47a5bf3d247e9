/*
 * Stand-in for the font library's context wrapper (which puts the app's font into the views it inflates):
 * the context is handed back unchanged.
 */
package c.a.a.a;

import android.content.Context;

public class c_2 {
	public static Context a(Context context) {
		// Unlike the library, no wrapping context is made, so views inflated through it get no
		// custom font.
		return context;
	}
}
