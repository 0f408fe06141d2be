/*
 * Builds display options for model icons in lists, using model_icon_bg as the image shown while
 * loading, for an empty URI and on failure.
 */
package com.melmerix.imageOptions;

import android.graphics.Bitmap;

import com.melmerix.hibot.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ImageShowOptionsForModel {
	public static DisplayImageOptions getListOptions()
	{
		// RGB_565 stores two bytes per pixel instead of four, EXACTLY scales to the target view
		// size, and each loaded image fades in over 200 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
												.showImageOnLoading(R.drawable.model_icon_bg)
												.showImageForEmptyUri(R.drawable.model_icon_bg)
												.showImageOnFail(R.drawable.model_icon_bg)
												.cacheInMemory(true)
												.imageScaleType(ImageScaleType.EXACTLY)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.displayer(new FadeInBitmapDisplayer(200))
												.cacheOnDisk(true)
												.build();
		
		return options;
	}
}
