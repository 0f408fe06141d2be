/*
 * Serializable print file record: a path with integer version, timeCount and rate values.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class GcodeFileJson implements Serializable {
	public int version;
	public int timeCount;
	public int rate;
	public String printFilePath;
}
