/*
 * Plain mutable holder for one named item with an image path, count and type numbers and a label
 * flag; accessors store and return values unchecked, so the ints read 0 and the strings null until
 * set.
 */
package com.melmerix.bean;

public class CombinationBean {
    String strName;
    String imagePath;
    int iCounts;
    int iType;
    boolean bLabel;
	public String getStrName() {
		return strName;
	}
	public void setStrName(String strName) {
		this.strName = strName;
	}
	public int getiType() {
		return iType;
	}
	public void setiType(int iType) {
		this.iType = iType;
	}
	public boolean isbLabel() {
		return bLabel;
	}
	public void setbLabel(boolean bLabel) {
		this.bLabel = bLabel;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public int getiCounts() {
		return iCounts;
	}
	public void setiCounts(int iCounts) {
		this.iCounts = iCounts;
	}
}
