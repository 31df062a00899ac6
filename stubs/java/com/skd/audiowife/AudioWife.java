// Stand-in for AudioWife (not served by any registry): plays one audio file through MediaPlayer
// with a small play/pause and position UI.
package com.skd.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/**
 * One player for the whole app. init prepares the file (a file the device cannot play leaves no
 * player, and play then does nothing), useDefaultUi adds layout aw_player to a container, release
 * undoes both. Call from the main thread.
 */
public class AudioWife {
    private static final String TAG = "AudioWife";
    private static final int UPDATE_INTERVAL_MS = 200;
    private static AudioWife sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private View mPlayerUi;
    private ImageButton mPlayPause;
    private SeekBar mSeekBar;
    private TextView mTime;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateUi();
            if (mPlayer != null && mPlayer.isPlaying()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    private AudioWife() {
    }

    public static synchronized AudioWife getInstance() {
        if (sInstance == null) {
            sInstance = new AudioWife();
        }
        return sInstance;
    }

    /**
     * Releases any earlier player and UI, then prepares a player on uri.
     */
    public AudioWife init(Context context, Uri uri) {
        release();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + uri, e);
            player.release();
            return this;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mProgressUpdater);
                mp.seekTo(0);
                updateUi();
            }
        });
        mPlayer = player;
        return this;
    }

    /**
     * Adds the play/pause button, position bar and time to playerContainer.
     */
    public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
        removeUi();
        mPlayerUi = inflater.inflate(R.layout.aw_player, playerContainer, false);
        mPlayPause = (ImageButton) mPlayerUi.findViewById(R.id.aw_play_pause);
        mSeekBar = (SeekBar) mPlayerUi.findViewById(R.id.aw_seek_bar);
        mTime = (TextView) mPlayerUi.findViewById(R.id.aw_time);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    mPlayer.seekTo(progress);
                    updateUi();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playerContainer.addView(mPlayerUi);
        updateUi();
        return this;
    }

    public void play() {
        if (mPlayer == null) {
            return;
        }
        try {
            mPlayer.start();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Cannot start playback", e);
        }
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.post(mProgressUpdater);
    }

    private void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        mHandler.removeCallbacks(mProgressUpdater);
        updateUi();
    }

    /**
     * Stops and releases the player and removes the UI; does nothing if neither is there.
     */
    public void release() {
        mHandler.removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "Cannot stop playback", e);
            }
            mPlayer.release();
            mPlayer = null;
        }
        removeUi();
    }

    private void removeUi() {
        if (mPlayerUi != null && mPlayerUi.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPlayerUi.getParent()).removeView(mPlayerUi);
        }
        mPlayerUi = null;
        mPlayPause = null;
        mSeekBar = null;
        mTime = null;
    }

    private void updateUi() {
        if (mPlayerUi == null) {
            return;
        }
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        int position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        int duration = mPlayer == null ? 0 : Math.max(0, mPlayer.getDuration());
        mPlayPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayPause.setEnabled(mPlayer != null);
        mSeekBar.setEnabled(mPlayer != null);
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTime.setText(String.format(Locale.US, "%02d:%02d", position / 60000, position / 1000 % 60));
    }
}
