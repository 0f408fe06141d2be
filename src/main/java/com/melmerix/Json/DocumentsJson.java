/*
 * Serializable pair of a document file path and an integer typeFlag.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class DocumentsJson implements Serializable {
	public String documentPath;
	public int typeFlag;
}
