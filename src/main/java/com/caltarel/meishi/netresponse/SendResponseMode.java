/*
 * Holds the draft in public Serializable fields; DishReleaseManager sends dish_name, content,
 * tips, zhuliao, fuliao, dishstep, bigpic and uploadImg_infos.
 */
package com.caltarel.meishi.netresponse;

import com.caltarel.meishi.mode.DishStepInfo;
import com.caltarel.meishi.mode.FuliaoInfo;
import com.caltarel.meishi.mode.SendImageInfo;
import com.caltarel.meishi.mode.ZhuliaoInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A recipe being written: the draft the release pages share, kept as JSON in the draft box. */
public class SendResponseMode implements Serializable {
	/** The release page the draft was last on. */
	public int step;
	public String content;
	public String tips;
	public List<ZhuliaoInfo> zhuliao;
	public List<FuliaoInfo> fuliao;
	/**
	 * Unlike uploadImg_infos, dishstep starts null, and DishReleaseManager iterates it, so it must
	 * be set before a release.
	 */
	public List<DishStepInfo> dishstep;
	public boolean isBackPressed;
	public String dish_name;
	/** Where the release started; 222 asks the server for the dish's usual ingredients. */
	public int src;
	/** The draft's key in the draft box. */
	public String time;
	/**
	 * bigpic may be null; it is then sent as an empty string.
	 */
	public SendImageInfo bigpic;
	/** The finished-dish pictures. */
	public List<SendImageInfo> uploadImg_infos = new ArrayList<SendImageInfo>();
}
