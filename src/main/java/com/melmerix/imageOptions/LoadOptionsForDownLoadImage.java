/*
 * Builds image loader display options for list images. Images are scaled exactly to the target and
 * decoded as RGB_565 at two bytes per pixel. They are cached on disk but not in memory. A new
 * options object is built on each call.
 */
package com.melmerix.imageOptions;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class LoadOptionsForDownLoadImage {
	public static DisplayImageOptions getListOptions()
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder()
												.imageScaleType(ImageScaleType.EXACTLY)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.cacheInMemory(false)
												.cacheOnDisk(true)
												.build();
		
		return options;
	}
}
