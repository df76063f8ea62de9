package com.wellario.modules.product.order;

import android.widget.ImageView;

/**
 * Loads images into views through a cache.
 */
public interface ImageCacheInterface {
	void updateImageFromCache(ImageView image, String urlString);
}
