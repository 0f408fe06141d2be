/*
 * Serializable response carrying only an integer errorCode.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class ResponseJson implements Serializable{
	public int errorCode;
}
