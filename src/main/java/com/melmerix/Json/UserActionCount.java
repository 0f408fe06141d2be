package com.melmerix.Json;

import java.io.Serializable;

/**
 * Embedded in ModelInfosJson.userActionCount; these totals are separate from UserAction's praise
 * and favorite.
 */
public class UserActionCount implements Serializable{
	public int favoriteTimes; //	Int	用户收藏次数
	public int praiseTimes; //	Int	用户点赞次数
}
