// Stand-in for the Yahoo search SDK's IImageLoadListener (SDK not available): told when an image is ready.
package com.yahoo.mobile.client.share.search.interfaces;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public interface IImageLoadListener {

    void onImageReady(Drawable drawable);

    void onImageReady(Drawable drawable, Uri uri);
}
