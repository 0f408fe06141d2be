package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

// 联动模式类
public class LinkmodeJson implements Serializable{		
	/**
	 * Shares its counter fields with UserAction, where consumeTime is counted in minutes.
	 */
	public int modelId;                // 联动模式索引
	public int modelVersion;           // 联动模式版本号
	public int praise;                 // 点赞次数
       public int favorite;               // 收藏次数
	public int consumeTime;            // 打印耗时
	public int userId;                 // 分享用户索引
	public int canPrintTimes;          // 可打印实体的数量
	public int finishTimes;            // 完成打印次数
	public String modelName;           // 联动模式名字
	public List<ImagesJson> modelImages;// 图片信息
}
