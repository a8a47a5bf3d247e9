/*
 * Stand-in for the obfuscated Gson's JsonSyntaxException: thrown by f.a on malformed JSON.
 */
package com.a.a;

public class v extends RuntimeException {
	public v(Throwable cause) {
		super(cause);
	}
}
