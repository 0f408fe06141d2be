/*
 * Serializable printer setting: material, color text and integer, parameter file path, version and
 * color icon path.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class PrinterConfigJson implements Serializable {
	public String material;
	public String colorInfo;
	public int color;
	public String paramsFilePath;
	public int version;
	public String colorIconPath;
}
