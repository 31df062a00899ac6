// Stand-in for multi-image-selector's MainFragment (not served by any registry): picks images
// through the system picker and keeps their file paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Its view (or a subclass's) holds the row of layout mis_picker: mis_add opens the picker,
 * mis_original sets isYuantu, mis_count shows how many images are picked. Each pick adds to
 * mSelectPath; content:// images are copied into the cache dir so that every entry is a file path.
 */
public class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";
    private static final int REQUEST_PICK_IMAGES = 0x6d69;

    /** Paths of the picked images, in the order picked. */
    protected List<String> mSelectPath = new ArrayList<>();
    /** Send the originals rather than compressed copies. */
    protected boolean isYuantu;

    private TextView mCountText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mis_fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.mis_add).setOnClickListener(v -> pickImages());
        CompoundButton original = (CompoundButton) getView().findViewById(R.id.mis_original);
        original.setOnCheckedChangeListener((button, checked) -> isYuantu = checked);
        mCountText = (TextView) getView().findViewById(R.id.mis_count);
        updateCount();
    }

    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGES);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "没有可用的图片选择程序", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        if (data.getData() != null && !uris.contains(data.getData())) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = toPath(uri);
            if (path != null && !mSelectPath.contains(path)) {
                mSelectPath.add(path);
            }
        }
        updateCount();
    }

    /**
     * The file path of a file:// Uri, else of a copy of the Uri's content in the cache dir; null
     * if it cannot be read.
     */
    private String toPath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            File file = File.createTempFile("mis_", ".jpg", getContext().getCacheDir());
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot copy " + uri, e);
            return null;
        }
    }

    private void updateCount() {
        if (mCountText != null) {
            mCountText.setText("已选 " + mSelectPath.size() + " 张");
        }
    }
}
