// Stand-in for the Umeng social share SDK (not served by any registry): shares the last content
// set through the system share sheet. No network and no accounts.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Set;

public class UMSocialService {
    private static final String TAG = "UMSocialService";
    private static final String IMAGE_FILE = "share_image.png";

    private final String mDescriptor;
    private final SocializeConfig mConfig = new SocializeConfig();
    private BaseShareContent mShareContent;

    UMSocialService(String descriptor) {
        mDescriptor = descriptor;
    }

    /**
     * The content openShare sends; each call replaces the previous one.
     */
    public void setShareMedia(BaseShareContent content) {
        mShareContent = content;
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    /**
     * Writes the content's image to a PNG in the external cache dir (else the cache dir) and opens
     * the system chooser for ACTION_SEND with it and the title. The second argument is kept for
     * the callers and ignored: there is no account to log in to.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        Set<SHARE_MEDIA> offered = EnumSet.noneOf(SHARE_MEDIA.class);
        offered.addAll(UMSsoHandler.getAddedPlatforms());
        offered.removeAll(mConfig.getRemoved());
        Log.d(TAG, mDescriptor + ": sharing through the system sheet, configured for " + offered);

        String title = mShareContent == null ? null : mShareContent.getTitle();
        Bitmap bitmap = mShareContent == null || mShareContent.getShareImage() == null
                ? null : mShareContent.getShareImage().getBitmap();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (bitmap != null) {
            File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
            File file = new File(dir, IMAGE_FILE);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } catch (IOException e) {
                Log.w(TAG, "Cannot write " + file, e);
            }
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_TEXT, title);
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            activity.startActivity(Intent.createChooser(send, title));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可用的分享程序", Toast.LENGTH_SHORT).show();
        }
    }
}
