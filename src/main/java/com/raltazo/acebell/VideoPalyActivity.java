/*
 * Works out a local video path from the intent extras and plays it in a VideoView with the system
 * media controller. findPath tries the sources in a fixed order and returns the first path it
 * finds. A missing path or a path that is not a regular file closes the screen before playback is
 * set up. Playback pauses in onPause and is stopped in onDestroy.
 */
package com.raltazo.acebell;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.raltazo.acebell.activity.AlbumVideoActivity;
import com.raltazo.acebell.bean.AlbumBean;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;

import app.codec.AppUtils;
import app.recode.RecodeListFragment;
import app.util.ProtocolMessages;

/**
 * Plays a video file saved on the phone. The file is named by the extras: "path" directly, or
 * "postion" in the list given by "way": "album" = AlbumVideoActivity's list, "recode" (or any
 * other) = EventList00Activity's downloaded recordings of "_did" (found again by "stimeday"), or
 * with "index" RecodeListFragment's downloaded record files.
 */
public class VideoPalyActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        videoView = (VideoView) findViewById(R.id.video_view);

        String path = findPath();
        Log.i("aaaa", "VideoPalyActivity path:" + path);
        // The return keeps the player from being set up on a screen that is already finishing.
        if (path == null || !new File(path).isFile()) {
            ProtocolMessages.showToast(this, getString(R.string.video_file_not_found));
            finish();
            return;
        }
        titleView.setText(new File(path).getName());
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // does not report completion.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ProtocolMessages.showToast(VideoPalyActivity.this, getString(R.string.video_play_failed));
                return true;
            }
        });
        videoView.setVideoURI(Uri.fromFile(new File(path)));
        videoView.start();
    }

    /**
     * A "path" extra always wins. Next comes an album position when way is "album", then a valid
     * "index" into the record files, then a position into the event records with a non-empty
     * download path, and last the preference saved under the device id and the start time in
     * seconds. For example, "_did" D with "stimeday" 12345 looks up "D_12". If none of these
     * applies, the result is null.
     */
    private String findPath() {
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            return path;
        }
        // The -1 default fails every bounds check below, so an absent position is never used as an
        // index.
        int position = getIntent().getIntExtra("postion", -1);
        String way = getIntent().getStringExtra("way");
        if ("album".equals(way)) {
            AlbumBean bean = AlbumVideoActivity.getVideoAt(position);
            return bean == null ? null : bean.getPath();
        }
        // The index is checked before the event records, so a valid index wins even when a
        // position is also given.
        int index = getIntent().getIntExtra("index", -1);
        if (index >= 0 && index < RecodeListFragment.albums.size()) {
            return RecodeListFragment.albums.get(index).getPath();
        }
        if (position >= 0 && position < EventList00Activity.eventRecords.size()) {
            AVIOCTRLDEFs.SAvEvent2 event = EventList00Activity.eventRecords.get(position);
            if (event != null && event.event_file_download_path != null && !event.event_file_download_path.isEmpty()) {
                return event.event_file_download_path;
            }
        }
        String did = getIntent().getStringExtra("_did");
        long time = getIntent().getLongExtra("stimeday", 0L);
        // Without a device id or a positive time, no preference is looked up.
        if (did != null && time > 0) {
            return AppUtils.getStringPref(this, did + "_" + time / 1000);
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView can only be null here if onCreate failed before finding it; it is found before
        // the early return.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
