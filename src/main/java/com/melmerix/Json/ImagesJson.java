/*
 * Serializable pair of an image path and an integer typeFlag.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class ImagesJson implements Serializable {
	public String imagePath;
	public int typeFlag;
}
