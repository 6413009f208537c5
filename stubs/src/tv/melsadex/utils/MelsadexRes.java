// Stand-in for the video-ad SDK's MelsadexRes (not served): looks a resource id up by type and name
// in the app's package (0 when absent).
package tv.melsadex.utils;

import android.content.Context;

public class MelsadexRes {

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
