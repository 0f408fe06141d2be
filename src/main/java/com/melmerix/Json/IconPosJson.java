/*
 * Serializable icon placement: index, caption, description, version, icon and background paths,
 * float position, hotValue and a blockLinkId.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class IconPosJson implements Serializable{
	public int index;
	public String caption;
	public String description;
	public int version;
	public String iconFilePath;
	public float posX;
	public float posY;
	public int hotValue;
	public String backGroundFilePath;
	public int blockLinkId;
}
