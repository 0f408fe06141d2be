/*
 * Serializable pair of a print file path and its integer version.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class ModelGcodePathJson implements Serializable {
	public int version;
	public String printFilePath;
}
