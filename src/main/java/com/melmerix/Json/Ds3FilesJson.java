/*
 * Serializable ds3 file entry: name, typeFlag, file and path, plus display position, scale rate
 * and integer color.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class Ds3FilesJson implements Serializable{
	public String name;
	public int typeFlag;
	public String ds3File;
	public String ds3FilePath;
	public float showX;
	public float showY;
	public float scaleRate;
	public int color;
}
