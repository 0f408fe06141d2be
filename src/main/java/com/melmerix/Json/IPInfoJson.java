/*
 * Serializable status of one device on a network: SSID, IP address, name, version, online flag,
 * device type, and integer status, progress, temperature and error codes.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class IPInfoJson implements Serializable{
	public String SSID;
	public String IPAddr;
	public String name;
	public String version;
	public boolean online;
	public int deviceType;
	public int statusCode;
	public int printProgress;
	public int currentTemperature;
	public int errorCode;
}
