/*
 * Holds an integer version and a selected flag, with plain getters and setters.
 */
package com.melmerix.bean;

public class ColorVersionBean {
	private int version;
	private boolean bSelect;

	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public boolean isbSelect() {
		return bSelect;
	}
	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
}
