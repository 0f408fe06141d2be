/*
 * Builds display options for the splash image, showing the splashimage drawable while loading, for
 * an empty URI and on failure.
 */
package com.melmerix.imageOptions;

import android.graphics.Bitmap;

import com.melmerix.hibot.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ShowOptionsForSplashImage {
	public static DisplayImageOptions getListOptions()
	{
		// Unlike the two list option sets, memory caching is off here, so the decoded bitmap is
		// not kept in the loader's memory cache and only the disk cache is used.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
												.showImageOnLoading(R.drawable.splashimage)
												.showImageForEmptyUri(R.drawable.splashimage)
												.showImageOnFail(R.drawable.splashimage)
												.imageScaleType(ImageScaleType.EXACTLY)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.cacheInMemory(false)
												.displayer(new FadeInBitmapDisplayer(200))
												.cacheOnDisk(true)
												.build();
		
		return options;
	}
}
