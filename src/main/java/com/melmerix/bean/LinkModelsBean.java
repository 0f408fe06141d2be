/*
 * Row data for one linked model: icon path, name, model index, a count and a finished-time value,
 * each with a getter and a setter. UserModelListActivity fills it from the server list and reads
 * getIndex back to fetch the model.
 */
package com.melmerix.bean;

public class LinkModelsBean {
	private String IconPath;
	private String Name;
	private int Index;
	private int Count;
	private int FinishedTime;

	public String getIconPath() {
		return IconPath;
	}
	public void setIconPath(String iconPath) {
		IconPath = iconPath;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getIndex() {
		return Index;
	}
	public void setIndex(int index) {
		Index = index;
	}
	public int getCount() {
		return Count;
	}
	public void setCount(int count) {
		Count = count;
	}
	public int getFinishedTime() {
		return FinishedTime;
	}
	public void setFinishedTime(int finishedTime) {
		FinishedTime = finishedTime;
	}
}
