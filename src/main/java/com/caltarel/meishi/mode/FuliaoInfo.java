/*
 * A Serializable pair of strings, sent as JSON in the fuliao parameter.
 */
package com.caltarel.meishi.mode;

import java.io.Serializable;

/** An other ingredient: name and amount. */
public class FuliaoInfo implements Serializable {
	public String flsc;
	public String flyl;
}
