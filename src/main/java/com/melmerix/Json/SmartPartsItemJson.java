/*
 * Serializable smart-part item: SNR, name, float price, icon path, description and link URL.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class SmartPartsItemJson implements Serializable{
	public String SNR;
	public String name;
	public float price;
	public String iconPath;
	public String description;
	public String linkURL;
}
