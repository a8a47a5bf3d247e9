/*
 * A Serializable pair of strings, sent as JSON in the zhuliao parameter.
 */
package com.caltarel.meishi.mode;

import java.io.Serializable;

/** A main ingredient: name and amount. */
public class ZhuliaoInfo implements Serializable {
	public String zlsc;
	public String zlyl;
}
