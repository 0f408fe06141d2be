/*
 * Serializable pair of a video path and an integer typeFlag.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class VideosJson implements Serializable {
	public String videoPath;
	public int typeFlag;
}
