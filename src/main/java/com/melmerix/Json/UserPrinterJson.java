/*
 * Serializable user printer entry: printer_id, index, name, remark, nickname and a float zvalue.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class UserPrinterJson implements Serializable {
	public int	printer_id;
	public int index;
	public String name;
	public String  remark;
	public String nickName;
	public float zvalue;
}
