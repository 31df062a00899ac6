// Stand-in for the Umeng social share SDK (not served by any registry): a platform handler. The
// app id and key are kept but unused, since sharing goes through the system sheet with no account.
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public abstract class UMSsoHandler {
    private static final Set<SHARE_MEDIA> sAdded = EnumSet.noneOf(SHARE_MEDIA.class);

    protected final String mAppId;
    protected final String mAppKey;
    protected SHARE_MEDIA mPlatform;

    protected UMSsoHandler(SHARE_MEDIA platform, String appId, String appKey) {
        mPlatform = platform;
        mAppId = appId;
        mAppKey = appKey;
    }

    /**
     * Marks this handler's platform as configured.
     */
    public void addToSocialSDK() {
        synchronized (sAdded) {
            sAdded.add(mPlatform);
        }
    }

    public static Set<SHARE_MEDIA> getAddedPlatforms() {
        synchronized (sAdded) {
            return EnumSet.copyOf(sAdded);
        }
    }
}
