/*
 * Stand-in for the social SDK's type of a share platform (sharing and sign-in are not rebuilt here).
 */
package com.umeng.socialize.bean;

public class h {
}
