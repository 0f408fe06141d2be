/*
 * Parameters for an APToSTAJson command: a password string and an integer index.
 */
package com.melmerix.Json;

public class CommandParams {
	public String password;
	public int index;
}
