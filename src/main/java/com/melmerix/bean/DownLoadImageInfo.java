package com.melmerix.bean;

/**
 * Plain holder pairing an image URL with a load flag. It has no logic.
 */
public class DownLoadImageInfo {
	public String strImageURL;
	public boolean bLoadOK;
}
