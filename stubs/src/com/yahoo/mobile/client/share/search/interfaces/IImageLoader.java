// Stand-in for the Yahoo search SDK's IImageLoader (SDK not available): loads an image from a Uri.
package com.yahoo.mobile.client.share.search.interfaces;

import android.net.Uri;

public interface IImageLoader {

    void loadImage(Uri uri, IImageLoadListener listener);
}
