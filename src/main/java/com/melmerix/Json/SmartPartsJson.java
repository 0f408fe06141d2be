/*
 * Serializable pairing of a SmartPartsItemJson with the count of it that is needed.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class SmartPartsJson implements Serializable{
	public SmartPartsItemJson smartPartsItem;
	public int needCount;
}
