package com.ls.tlkj.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Picks a new avatar for a fragment: a camera shot or a gallery picture, then the system's crop
 * screen, then the cropped file goes to the CropImageCallback. The files are on external storage,
 * which the caller checks with Utils.isHasSDCard.
 */
public class AvatarUtils {
    private static final int REQUEST_CAPTURE = 0x70;
    private static final int REQUEST_GALLERY = 0x71;
    private static final int REQUEST_CROP = 0x72;

    private final Fragment mFragment;
    private final File mCaptureFile;
    private final File mCropFile;
    private CropImageCallback mCropImageCallback;

    public AvatarUtils(Fragment fragment) {
        mFragment = fragment;
        mCaptureFile = new File(Environment.getExternalStorageDirectory(), "avatar_capture.jpg");
        mCropFile = new File(Environment.getExternalStorageDirectory(), "avatar_crop.jpg");
    }

    public void intentToCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
        mFragment.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public void intentToGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        mFragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Asks the system's crop screen for a square of the picture, written to the crop file.
     */
    public void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
        mFragment.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * A shot or a picked picture goes on to the crop screen; a crop goes to the callback.
     * Cancelled requests and other request codes are left alone.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE:
                crop(Uri.fromFile(mCaptureFile));
                break;
            case REQUEST_GALLERY:
                crop(data.getData());
                break;
            case REQUEST_CROP:
                if (mCropImageCallback != null) {
                    mCropImageCallback.onCropImage(mCropFile, data);
                }
                break;
        }
    }

    public void setCropImageCallback(CropImageCallback cropImageCallback) {
        mCropImageCallback = cropImageCallback;
    }

    public interface CropImageCallback {
        void onCropImage(File cropPhotoFile, Intent data);
    }
}
