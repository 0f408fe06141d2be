/*
 * Serializable printer query result: model rate and type, name, long color, start date, material
 * and version strings, online flag, index, print progress, status and error codes, and a nested
 * modelDataJson.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class QueryPrinterJson implements Serializable {
	public int modelRate;
	public int modelType;
	public String name;
	public long color;
	public String startDate;
	public String material;
	public String lastVersion;
	public boolean online;
	public int index;
	public int printProgress;
	public int printStatus;
	public int printErrorCode;
	public int modelId; // 联动模式索引
	public modelDataJson  modelData;
}
