/*
 * Serializable personal model record: identity, icon, price, name, print file paths, version,
 * X/Y/Z floats and printer type; MyModelActivity receives it as the "personalJson" extra.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class PersonalJson implements Serializable {
	public int index;
	public String iconPath;
	public int price;
	public int userId;
	public String submitTime;
	public String remark;
	public String name;
	public String printFilePath;
	public String printParamsFilePath;
	public int version;
	public float modelX;
	public float modelY;
	public float modelZ;  
	public String printerType;
}
