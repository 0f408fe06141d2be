/*
 * Serializable audio entry with a path and a typeFlag, the same fields as AudioJson.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class AudiosJson implements Serializable {
	public String audioPath;
	public int typeFlag;
}
