// Stand-in for the video-ad SDK's progress bar setting (not served): whether the bar is shown.
package tv.melsadex.adserver.adData.setting.components;

public class ProgressBarMelsadex {

    private final boolean mDisplay;

    public ProgressBarMelsadex(boolean display) {
        mDisplay = display;
    }

    public boolean isDisplay() {
        return mDisplay;
    }
}
