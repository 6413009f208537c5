// Stand-in for the video-ad SDK's ViewRestorable (not served): the flag telling views to save
// and restore their state.
package tv.melsadex.sdk.adContent.video.ui.views;

public class ViewRestorable {

    public static boolean a;
}
