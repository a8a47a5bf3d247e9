/*
 * Stand-in for the social SDK's type of an authorisation result (sharing and sign-in are not rebuilt here).
 */
package com.umeng.socialize.a;

public class a_2 {
}
