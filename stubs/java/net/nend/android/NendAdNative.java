package net.nend.android;

/**
 * Stand-in for the nend SDK's native ad: the click URL, image URL, title and text of one ad.
 */
public class NendAdNative {

    private final String mClickUrl;
    private final String mAdImageUrl;
    private final String mTitleText;
    private final String mContentText;

    public NendAdNative(String clickUrl, String adImageUrl, String titleText, String contentText) {
        mClickUrl = clickUrl;
        mAdImageUrl = adImageUrl;
        mTitleText = titleText;
        mContentText = contentText;
    }

    public String getClickUrl() {
        return mClickUrl;
    }

    public String getAdImageUrl() {
        return mAdImageUrl;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getContentText() {
        return mContentText;
    }
}
