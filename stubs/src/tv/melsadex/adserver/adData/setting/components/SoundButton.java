// Stand-in for the video-ad SDK's sound button setting (not served): shown or not, its type
// ("equalizer" or another) and its countdown in seconds.
package tv.melsadex.adserver.adData.setting.components;

public class SoundButton {

    private final boolean mDisplay;
    private final String mType;
    private final int mCountdown;

    public SoundButton(boolean display, String type, int countdown) {
        mDisplay = display;
        mType = type;
        mCountdown = countdown;
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    public String getType() {
        return mType;
    }

    public int getCountdown() {
        return mCountdown;
    }
}
