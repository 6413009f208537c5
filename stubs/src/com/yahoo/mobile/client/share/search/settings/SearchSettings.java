// Stand-in for the Yahoo search SDK's SearchSettings (SDK not available): hands out an image loader
// that reads the Uri (http(s) or content/file) on a background thread and answers on the main thread
// with onImageReady(drawable, uri); the drawable is null when the image could not be read.
package com.yahoo.mobile.client.share.search.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SearchSettings {

    private static final SearchSettings INSTANCE = new SearchSettings();

    public static SearchSettings getInstance() {
        return INSTANCE;
    }

    public IImageLoader getImageLoader(final Context context) {
        return new IImageLoader() {
            @Override
            public void loadImage(final Uri uri, final IImageLoadListener listener) {
                final Handler main = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        String scheme = uri.getScheme();
                        try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                                ? new URL(uri.toString()).openStream()
                                : context.getContentResolver().openInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            // reported below as a null drawable
                        }
                        final BitmapDrawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onImageReady(drawable, uri);
                            }
                        });
                    }
                }).start();
            }
        };
    }
}
