/*
 * Checks that c_2.a, b and c each return a distinct object on every call.
 */
package com.umeng.socialize.utils;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class c_2Test {

	@Test
	public void eachFactoryMakesANewListener() {
		assertNotSame(c_2.a(), c_2.a());
		assertNotSame(c_2.b(), c_2.b());
		assertNotSame(c_2.c(), c_2.c());
	}
}
