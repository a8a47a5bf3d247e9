/*
 * Wraps the options under obj. PersonTailorPagerAdapter reads the four lists in region, material,
 * kouwei, gongyi order, shows each option's name and saves its id.
 */
package com.caltarel.meishi.netresponse;

import java.util.ArrayList;

/** The taste-profile options: regions, ingredients, tastes and methods. */
public class PersonTailorResult {
	public Options obj;

	public static class Options {
		public ArrayList<Option> region;
		public ArrayList<Option> material;
		public ArrayList<Option> kouwei;
		public ArrayList<Option> gongyi;
	}

	public static class Option {
		public String id;
		public String name;
	}
}
