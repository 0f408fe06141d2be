/*
 * Serializable pair of an audio file path and an integer typeFlag.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class AudioJson implements Serializable {
	public String audioPath;
	public int typeFlag;
}
