/*
 * Serializable description of one model: pay flag and price, name, version, remark, and lists of
 * smart parts, group parts, linked models, media and document entries, plus capacity scores and
 * user action data. groupLinks holds further ModelInfosJson, so records can nest to any depth.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class ModelInfosJson implements Serializable{

	public int index;
	public boolean pay;
	public float price;
	public String name;
	public int version;
	public String remark;
	public boolean hasSmartParts;
	public boolean hasGroupParts;
	public List<SmartPartsJson> smartParts;
	public List<ModelInfosJson> groupLinks;
	public List<GroupPartsJson> groupParts;
	public List<VideosJson> videos;
	public List<ImagesJson> images;
	public List<AudiosJson> audios;
	public List<Ds3FilesJson> ds3Files;
	public List<DocumentsJson> documents;
	public String templatesFilePath;
	public CapacityJson capacity;
	public UserAction userAction;
	public UserActionCount userActionCount;
}
