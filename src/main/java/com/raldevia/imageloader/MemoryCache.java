package com.raldevia.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by download URL, least recently used dropped first once an eighth of the heap is used.
 */
public class MemoryCache {

	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// in kilobytes, as the limit
			return bitmap.getByteCount() / 1024;
		}
	};

	public Bitmap get(String key) {
		return cache.get(key);
	}

	// Failed downloads arrive as null and only drop the old entry.
	public void put(String key, Bitmap bitmap) {
		if (bitmap == null)
			cache.remove(key);
		else
			cache.put(key, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
