/*
 * Loads the icon of each usable shortcut in BaseHomeActivity.mInsertion on a background thread.
 * The icons go back to the given Handler in one Message, as Bitmaps in a Bundle keyed by shortcut
 * title. Glide's get() blocks until each 100 by 100 bitmap is ready, which is why the work runs
 * off the main thread.
 */
package com.zenlano.lib.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.zenlano.lib.objects.Insertion;

import java.util.concurrent.ExecutionException;

class GlideThread extends Thread {

    private Context context;
    private Handler handler;
    private Bitmap image = null;
    private Bundle bundle = new Bundle();
    private Message message;

    GlideThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Expects BaseHomeActivity.mInsertion to be set before the thread starts; with no shortcut
        // list, nothing is sent.
        if (BaseHomeActivity.mInsertion.mShortcutsInfos != null) {
            message = handler.obtainMessage();

            for (Insertion.Shortut shortut : BaseHomeActivity.mInsertion.mShortcutsInfos) {
                // Shortcuts with a null or empty title or deep link are skipped and get no icon.
                if (shortut.title != null && !"".equalsIgnoreCase(shortut.title) && shortut.deep_link != null && !"".equalsIgnoreCase(shortut.deep_link)) {
                    try {
                        image = Glide.with(context)
                                .load(shortut.icon_android)
                                .asBitmap()
                                .into(100, 100)
                                .get();
                    } catch (InterruptedException e) {
                        Log.e(LauncherActivity.TAG, "run: interrupted exception: ", e);
                        image = null;
                    } catch (ExecutionException e) {
                        Log.e(LauncherActivity.TAG, "run: execution exception: ", e);
                        image = null;
                    } finally {
                        if (image != null) {
                            // Only loaded icons are added. A failed load leaves its title out, and
                            // a repeated title keeps the last icon loaded.
                            bundle.putParcelable(shortut.title, image);
                        }
                    }

                }
            }
            // The message is sent whenever the list is non-empty, even if every shortcut was
            // skipped and the Bundle is empty.
            if (!BaseHomeActivity.mInsertion.mShortcutsInfos.isEmpty()) {
                message.setData(bundle);
                handler.sendMessage(message);
            }

        }
    }
}
