/*
 * Serializable placement of one model inside a scene: icon path, model index, float position,
 * enable and visible flags, description, sceneId and its list of AudioJson entries.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class ModelPosJson implements Serializable {
	public int index;
	public String modelIconPath;
	public int modelIndex;
	public float modelPosX;
	public float modelPosY;
	public boolean enable;
	public boolean visible;
	public String description;
	public int sceneId;
	public List<AudioJson> audios;
}
