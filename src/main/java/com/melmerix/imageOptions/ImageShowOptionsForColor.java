/*
 * Builds the Universal Image Loader display options for colour list images: the model_list_bg
 * drawable shows while loading, for an empty URI and on failure, and decoded bitmaps are cached
 * both in memory and on disk.
 */
package com.melmerix.imageOptions;

import android.graphics.Bitmap;

import com.melmerix.hibot.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageShowOptionsForColor {
	public static DisplayImageOptions getListOptions()
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.model_list_bg)
		.showImageForEmptyUri(R.drawable.model_list_bg)
		.showImageOnFail(R.drawable.model_list_bg)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(200))
		.cacheOnDisk(true)
		.build();
		
		return options;
	}
}
