/*
 * Holds an access point's index and SSID, with public fields and setters.
 */
package com.melmerix.bean;

public class APBean {
	public int index;
	public String SSID;

	public void setIndex(int index) {
		this.index = index;
	}
	public String getSSID() {
		return SSID;
	}
	public void setSSID(String SSID) {
		this.SSID = SSID;
	}
}
