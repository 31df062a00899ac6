/*
 * Records a voice note for a repair request and uploads it against a server record. One audio file
 * path is chosen at start and reused throughout. The file is deleted on start, on cancel and on
 * destroy; a recording thread writes it, and playback and upload read it. Button taps move the
 * screen between three states (record button, stop panel, play panel), while a chronometer and a
 * bar-graph visualizer follow the recording. The commit button calls the parent RepairFragment,
 * which creates the record and then calls uploadFileFromNet with the returned target id.
 */
package com.ls.tlkj.ui.fragment;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.Utils;
import com.skd.androidrecording.audio.AudioRecordingHandler;
import com.skd.androidrecording.audio.AudioRecordingThread;
import com.skd.androidrecording.visualizer.VisualizerView;
import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;
import com.skd.audiowife.AudioWife;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All five control buttons are dispatched through the single onClick switch on view id.
 */
public class RepairRecorderFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton mRecorderBut;
    private ImageButton mPlayBut;
    private ImageButton mStopBut;
    private Button mOkBut;
    private Button mCancelBut;
    /**
     * Non-null only while a recording is running; stopRecording clears it.
     */
    private AudioRecordingThread recordingThread;
    /**
     * Path from Utils.getAudioFileName, shared by recording, playback, upload and every delete
     * call.
     */
    private String mFileName;
    private TextView mStatusTextView;
    private ViewGroup mPlayView;
    private View mStopView;
    private Chronometer mTimer;
    private VisualizerView visualizerView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repair_recorder2, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initRecorder();
    }

    private void initRecorder() {
        mFileName = Utils.getAudioFileName(getActivity());
        // Deleting first means a file left over from an earlier session is not played or uploaded
        // as this one.
        deleteAudioFile(mFileName);
        // Starts in the idle state, with only the record button visible.
        showPlayView(false);
        showStopView(false);
        showRecorderView(true);
    }

    private void showPlayView(boolean isShow) {
        if (isShow) {
            mPlayView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the hidden panels' space, so the layout does not
            // shift between states.
            mPlayView.setVisibility(View.INVISIBLE);
        }
    }

    private void showRecorderView(boolean isShow) {
        if (isShow) {
            mRecorderBut.setVisibility(View.VISIBLE);
        } else {
            mRecorderBut.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopView(boolean isShow) {
        if (isShow) {
            mStopView.setVisibility(View.VISIBLE);
        } else {
            mStopView.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        mRecorderBut = (ImageButton) getView().findViewById(R.id.recorder_but);
        mPlayBut = (ImageButton) getView().findViewById(R.id.play_but);
        mStopBut = (ImageButton) getView().findViewById(R.id.stop_but);
        mCancelBut = (Button) getView().findViewById(R.id.cancel_but);
        mOkBut = (Button) getView().findViewById(R.id.ok_but);
        mPlayView = (ViewGroup) getView().findViewById(R.id.play_layout);
        mStopView = getView().findViewById(R.id.stop_layout);
        mStatusTextView = (TextView) getView().findViewById(R.id.status_text);
        mTimer = (Chronometer) getView().findViewById(R.id.chronometer);
        visualizerView = (VisualizerView) getView().findViewById(R.id.visualizerView);

        mRecorderBut.setOnClickListener(this);
        mPlayBut.setOnClickListener(this);
        mStopBut.setOnClickListener(this);
        mOkBut.setOnClickListener(this);
        mCancelBut.setOnClickListener(this);

        // The commit button hands submission to the parent, which has to be a RepairFragment for
        // the cast to hold.
        mCommitBut = (Button) getView().findViewById(R.id.commit);
        mCommitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepairFragment repairFragment = (RepairFragment) getParentFragment();
                repairFragment.uploadDataFromNet();
            }
        });
    }

    private Button mCommitBut;

    /**
     * 0 sets the primary colour and 1 sets light gray. Only the background changes; the commit
     * listener stays active either way.
     */
    public void setBtnColor(int index) {
        if (index == 0) {
            mCommitBut.setBackgroundResource(R.color.colorPrimary);
        } else if (index == 1) {
            mCommitBut.setBackgroundResource(R.color.light_gray);
        }
    }

    /**
     * Stops repeated play taps from re-initialising AudioWife on the same file. Cancel resets it
     * so the next recording gets loaded, and onPause, which releases the player, so play works
     * again after a resume.
     */
    private boolean isPlayed=false;
    @Override
    public void onClick(View v) {
        // Record shows the stop panel and starts writing the file. Stop shows the play panel.
        // Cancel returns to the record button and deletes the file.
        switch (v.getId()) {
            case R.id.recorder_but:
                showRecorderView(false);
                showPlayView(false);
                showStopView(true);
                setupVisualizer();
                startRecording();
                break;
            case R.id.cancel_but:
                showRecorderView(true);
                showPlayView(false);
                showStopView(false);
                stopRecording();
                deleteAudioFile(mFileName);
                isPlayed=false;
                break;
            case R.id.play_but:
                if(!isPlayed) {
                    // AudioWife is given mPlayView as its UI host, so its default playback
                    // controls appear inside the play panel.
                    AudioWife.getInstance()
                            .init(getActivity(), Uri.fromFile(new File(mFileName)))
                            .useDefaultUi(mPlayView, getActivity().getLayoutInflater())
                            .play();
                    isPlayed=true;
                }
                break;
            case R.id.stop_but:
                showRecorderView(false);
                showPlayView(true);
                showStopView(false);
                stopRecording();
                break;
        }
    }


    private void setupVisualizer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(2, paint, false);
        visualizerView.addRenderer(barGraphRendererBottom);
    }

    private void startRecording() {
        mStatusTextView.setText("正在录音:");
        // Resetting the base to the current elapsed time makes the chronometer count from zero for
        // each recording.
        mTimer.setBase(SystemClock.elapsedRealtime());
        mTimer.start();
        recordingThread = new AudioRecordingThread(mFileName, new AudioRecordingHandler() {
            @Override
            public void onFftDataCapture(final byte[] bytes) {
                // Recording callbacks are posted to the UI thread before they touch views or show
                // toasts.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check drops frames that arrive after releaseVisualizer has
                        // cleared the field.
                        if (visualizerView != null) {
                            visualizerView.updateVisualizerFFT(bytes);
                        }
                    }
                });
            }

            @Override
            public void onRecordSuccess() {

            }

            @Override
            public void onRecordingError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // stopRecording halts the timer and the thread but leaves the visible
                        // panels as they were.
                        stopRecording();
                        Toast.makeText(getActivity(), "录音失败", Toast.LENGTH_LONG).show();
                    }
                });
            }


            @Override
            public void onRecordSaveError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                        Toast.makeText(getActivity(), "保存录音失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        recordingThread.start();
    }

    private void stopRecording() {
        mStatusTextView.setText("录音结束:");
        mTimer.stop();
        // The null check lets cancel, the error callbacks and onDestroy call this even when
        // nothing is recording.
        if (recordingThread != null) {
            recordingThread.stopRecording();
            recordingThread = null;
        }
    }

    private void releaseVisualizer() {
        visualizerView.release();
        visualizerView = null;
    }

    @Override
    public void onDestroy() {
        // Recording is stopped before the file is deleted.
        stopRecording();
        releaseVisualizer();
        deleteAudioFile(mFileName);
        super.onDestroy();

    }

    /**
     * Does nothing when the file does not exist.
     */
    public static void deleteAudioFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onPause() {
        AudioWife.getInstance()
                .release();
        isPlayed = false;
        super.onPause();
    }

    /**
     * RepairFragment calls this after the record is created, and targetid ties the audio to that
     * record. If no recording file exists, the FileNotFoundException path returns early with no
     * request and no toast.
     */
    public void uploadFileFromNet(String targetid) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("targetid", targetid);

        try {
            params.put("audio", new File(mFileName), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A repeatable entity with JSON streaming turned off sends the file as a form part.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);
        //不以json方式传输数据
        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new ProgressResponseHandler(getActivity(), "正在上传...") {
            @Override
            public void onResponseString(String responseString) {
                JSONObject response = null;
                try {
                    response = new JSONObject(responseString);
                    // A code of "1" means the upload was accepted; otherwise the server message is
                    // shown. A reply that is not valid JSON shows a failure toast.
                    if (response.optString("code").equals("1")) {
                        Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                    } else {
                        String message = response.optString("message");
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
