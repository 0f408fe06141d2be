/*
 * Serializable set of seven integer scores, one per named capacity, with no derived total.
 */
package com.melmerix.Json;

import java.io.Serializable;

public class CapacityJson implements Serializable{
	public int manual;
	public int imagine;
	public int logic;
	public int observe;
	public int create;
	public int attention;
	public int mixed;
}
