/*
 * Serializable sub scene: version, index, name, description, background path, blockId and its
 * ModelPosJson placements.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class SubSenceJson implements Serializable {
	public int version;
	public int index;
	public String description;
	public String name;
	public List<ModelPosJson> modelInfos;
	public String backGroundFilePath;
	public int blockId;
}
