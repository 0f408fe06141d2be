/*
 * Serializable printer description: index, name, SNR, remark, maximum X/Y/Z floats, a center flag
 * and its list of PrinterConfigJson settings.
 */
package com.melmerix.Json;

import java.io.Serializable;
import java.util.List;

public class PrinterJson implements Serializable{
	public int index;
	public String name;
	public String SNR;
	public String remark;
	public float maxX;
	public float maxY;
	public float maxZ;
	public boolean center;
	public List<PrinterConfigJson> printerConfig;
}
