/*
 * Stand-in for the social SDK's type of a share result (sharing and sign-in are not rebuilt here).
 */
package com.umeng.socialize.bean;

public class n {
}
