// Stand-in for the Umeng social share SDK (not served by any registry): a title and an image to
// share, common to the per-platform contents.
package com.umeng.socialize.media;

public abstract class BaseShareContent {
    private String mTitle;
    private UMImage mShareImage;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setShareImage(UMImage image) {
        mShareImage = image;
    }

    public UMImage getShareImage() {
        return mShareImage;
    }
}
