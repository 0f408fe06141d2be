/*
 * Serializable pairing of a ModelInfosJson with the count of it that is needed.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class GroupPartsJson implements Serializable{
	public ModelInfosJson modelItem;
	public int needCount;
}
