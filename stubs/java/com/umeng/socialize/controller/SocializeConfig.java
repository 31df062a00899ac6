// Stand-in for the Umeng social share SDK (not served by any registry): share settings of a service.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class SocializeConfig {
    private final Set<SHARE_MEDIA> mRemoved = EnumSet.noneOf(SHARE_MEDIA.class);

    SocializeConfig() {
    }

    /**
     * Records platforms to leave out. The system share sheet that openShare shows cannot hide
     * apps, so this only narrows the platforms openShare logs as offered.
     */
    public void removePlatform(SHARE_MEDIA... platforms) {
        mRemoved.addAll(Arrays.asList(platforms));
    }

    Set<SHARE_MEDIA> getRemoved() {
        return mRemoved;
    }
}
