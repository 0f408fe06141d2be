package com.melmerix.Json;

import java.io.Serializable;

/**
 * The same four status fields as IPInfoJson, without the identity or network fields.
 */
public class ReceiveInfoJson implements Serializable {
	public int statusCode;
	public int printProgress; //	Int	当前打印进度
	public int currentTemperature;	//Int	当前打印温度
	public int errorCode;	//Int	错误码
}
