/*
 * Serializable record for one listed access point: SSID, signal, encryption and a 0/1 saved flag.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class ApJson implements Serializable {
	public int index;
	public String SSID;
	public int signal;
	public String encryption;
	public int hasSaved; //0：未保存，1：已保存
}
