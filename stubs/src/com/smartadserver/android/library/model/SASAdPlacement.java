// Stand-in for Smart AdServer's SASAdPlacement (the ad SDK is not served): the placement's ids.
package com.smartadserver.android.library.model;

public class SASAdPlacement {

    private final long mSiteId;
    private final String mPageId;
    private final long mFormatId;
    private final String mKeywordTargeting;

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting) {
        mSiteId = siteId;
        mPageId = pageId;
        mFormatId = formatId;
        mKeywordTargeting = keywordTargeting;
    }

    @Override
    public String toString() {
        return mSiteId + "/" + mPageId + "/" + mFormatId + " " + mKeywordTargeting;
    }
}
