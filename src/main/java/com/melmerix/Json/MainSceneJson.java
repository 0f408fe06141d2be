/*
 * Serializable main scene: identity fields, a linkType string, a background path, a blockId and
 * the list of IconPosJson icons placed on it.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class MainSceneJson implements Serializable{
	public int index;
	public String name;
	public String description;;
	public int version;
	public String linkType;
	public List<IconPosJson> scenes;
	public String backGroundFilePath;
	public int blockId;
}
