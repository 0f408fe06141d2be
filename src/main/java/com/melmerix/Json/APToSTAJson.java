/*
 * Holds one command: an integer commandType plus a CommandParams with a password and an index.
 */
package com.melmerix.Json;

public class APToSTAJson {
	public int commandType;
	public CommandParams commandParams;
}
