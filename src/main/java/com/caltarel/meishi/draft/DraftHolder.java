/*
 * Keeps one draft in a static field that lives as long as the process.
 */
package com.caltarel.meishi.draft;

import com.caltarel.meishi.netresponse.SendResponseMode;

/** The draft of the recipe being released, shared by the release pages. */
public class DraftHolder {
	public static SendResponseMode current;
}
