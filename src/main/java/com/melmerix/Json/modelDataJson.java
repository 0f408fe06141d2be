/*
 * Serializable model summary of id, name and icon path, nested inside QueryPrinterJson.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class modelDataJson implements Serializable {
	public int      modelId;
	public String   name;
	public String   iconPath;
}
