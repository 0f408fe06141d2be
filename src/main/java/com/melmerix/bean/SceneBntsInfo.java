/*
 * Public unchecked fields: an image file path, an id, an enable flag, a size and a position.
 */
package com.melmerix.bean;

public class SceneBntsInfo {
	public String ImageFilePath;
	public int iModelID;
	public boolean bEnable;
	public int W;
	public int H;
	public int left;
	public int top;
}
