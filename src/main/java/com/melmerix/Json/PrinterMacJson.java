/*
 * Non-serializable holder of a printer's SSID, name and online flag.
 */
package com.melmerix.Json;

public class PrinterMacJson {
	public String SSID;
	public String name;
	public boolean online;
}
