/*
 * Serves decoded bitmaps from an in-memory LRU cache limited to one eighth of the heap maximum,
 * counting each bitmap by its pixel bytes. On a miss it returns null at once and decodes the file
 * on a new thread. The result is cached and then posted, with its list position, to the listener
 * on the main thread. A failed decode gives no callback.
 */
package com.melmerix.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;

public class SenceImageLoader {
	private LruCache<String, Bitmap> mMemoryCache;
	private Handler mHandler;

	public SenceImageLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap showCacheBitmap(final int position, final String key, final String filePath,
			final onImageLoaderListener listener) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap loaded = BitmapFactory.decodeFile(filePath);
				if (loaded == null) {
					return;
				}
				mMemoryCache.put(key, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(loaded, position);
					}
				});
			}
		}.start();
		return null;
	}

	public interface onImageLoaderListener {
		public void onImageLoader(Bitmap bitmap, int BitmapSvaedPosition);
	}
}
