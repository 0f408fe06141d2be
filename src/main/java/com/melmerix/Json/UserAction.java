package com.melmerix.Json;

import java.io.Serializable;

/**
 * Embedded in ModelInfosJson.userAction, so it must stay Serializable like its parent.
 */
public class UserAction implements Serializable{
	public int modelId;
	public int praise;  //	用户点赞
       public int favorite;  //	用户收藏
	public int consumeTime; //	Int		打印耗时：单位：分钟
	public int userId; //	Int	分享用户索引
	public int canPrintTimes;// 可打印实体的数量
	public int finishTimes;// 完成打印次数
}
