package com.caltarel.meishi;

/** Declared by MyWebView but never used there. */
public class UserConfig {
}
