/*
 * Shows and drives the playback held by the PlaybackController singleton, whose queue comes from
 * PlayerManager. Buttons and the seek bar call the controller directly. The controller's callbacks
 * and a once-a-second ticker pull its state back into the views. onCreate and onNewIntent first
 * make sure the requested file is playing, then refresh the views. The controller registrations
 * made in onCreate are undone in onDestroy.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

import app.storage.FileItem;
import audiomodel.ApkIconModel;
import files.fileexplorer.filemanager.R;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlaybackCallbacks;
import filemanger.manager.iostudio.manager.func.video.PlaylistDialog;
import player.PlaybackController;
import player.PlayerManager;

/**
 * The full audio player: cover, title, progress, previous / play-pause / next, play mode and the
 * queue. It plays the "path" extra unless that file is already loaded.
 */
public class AudioPlayActivity extends AppCompatActivity implements PlaybackCallbacks.PlaybackListener,
        PlayModeManager.PlayModeListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes progress and then reposts itself one second later, so the bar and the time keep
     * moving while the activity is resumed. onResume starts this chain and onPause breaks it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 1000);
        }
    };

    private ImageView coverView;
    private ImageView playButton;
    private ImageView modeButton;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Path whose cover was last handed to Glide, so later callbacks for the same track do not
     * reload the image.
     */
    private String coverPath;

    /** Opens the player for an item of PlayerManager's queue. */
    public static void launch(Context context, FileItem item) {
        // Nothing is opened without both; the intent carries only the item's path, which
        // playIntentPath resolves.
        if (context == null || item == null) {
            return;
        }
        Intent intent = new Intent(context, AudioPlayActivity.class).putExtra("path", item.getPath());
        // Starting an activity from a non-Activity context, such as the application, needs a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, FileItem item) {
        launch(context, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);
        coverView = findViewById(R.id.audio_cover);
        titleView = findViewById(R.id.audio_title);
        timeView = findViewById(R.id.audio_time);
        seekBar = findViewById(R.id.audio_seek);
        playButton = findViewById(R.id.audio_play);
        modeButton = findViewById(R.id.audio_mode);
        playButton.setOnClickListener(v -> {
            // Toggles on the controller's current state; the icon is not changed here but in
            // updateViews.
            if (PlaybackController.getInstance().isPlaying()) {
                PlaybackController.getInstance().pause();
            } else {
                PlaybackController.getInstance().play();
            }
        });
        findViewById(R.id.audio_previous).setOnClickListener(v -> PlaybackController.getInstance().playPrevious());
        findViewById(R.id.audio_next).setOnClickListener(v -> PlaybackController.getInstance().playNext());
        modeButton.setOnClickListener(v -> PlaybackController.getInstance().getPlayModeManager().cycleMode());
        findViewById(R.id.audio_playlist).setOnClickListener(v -> new PlaylistDialog().show(this));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateProgress also moves the bar, which reports fromUser as false. So only the
                // user's drags seek, and the ticker never seeks back into the track.
                if (fromUser) {
                    PlaybackController.getInstance().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Registers this activity once through each method for the callbacks it implements;
        // onDestroy removes both.
        PlaybackController.getInstance().addListener(this);
        PlaybackController.getInstance().addPlaybackListener(this);
        // The file is started before updateViews, so the title, cover and progress show the
        // requested track. If no path can be found, the activity finishes here.
        playIntentPath(getIntent());
        updateViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest request, so later reads see this path rather
        // than the first one.
        setIntent(intent);
        playIntentPath(intent);
        updateViews();
    }

    /** Starts the file of the intent unless the controller already has it loaded. */
    private void playIntentPath(Intent intent) {
        // A missing extra falls back to PlayerManager's current item, so the screen can be
        // reopened with no path and show what is loaded.
        String path = intent == null ? null : intent.getStringExtra("path");
        if (path == null) {
            FileItem current = PlayerManager.getInstance().getCurrentItem();
            path = current == null ? null : current.getPath();
        }
        if (path == null) {
            finish();
            return;
        }
        // Reopening with the file already loaded keeps it playing from its position instead of
        // restarting it. A different file first becomes the queue through setPlaylistByPath, then
        // plays.
        if (!path.equals(PlaybackController.getInstance().getCurrentPath())) {
            PlayerManager.getInstance().setPlaylistByPath(path);
            PlaybackController.getInstance().playPath(path);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(ticker);
        PlaybackController.getInstance().removeListener(this);
        PlaybackController.getInstance().removePlaybackListener(this);
    }

    private void updateViews() {
        String path = PlaybackController.getInstance().getCurrentPath();
        // With no loaded file, the title and cover keep what they showed; the button and progress
        // still refresh.
        if (path != null) {
            titleView.setText(new File(path).getName());
            if (!path.equals(coverPath)) {
                coverPath = path;
                // Placeholder and error use the same drawable, so a failed load looks the same as
                // one still in progress.
                Glide.with(this).load(new ApkIconModel(path))
                        .placeholder(R.drawable.cn).error(R.drawable.cn).into(coverView);
            }
        }
        playButton.setImageResource(PlaybackController.getInstance().isPlaying() ? R.drawable.ks : R.drawable.jb);
        updateProgress();
    }

    private void updateProgress() {
        long duration = PlaybackController.getInstance().getDuration();
        long position = PlaybackController.getInstance().getCurrentPosition();
        // Duration and position are in milliseconds and are cut to int for the bar, so seekTo in
        // the listener receives the same unit.
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) position);
        // formatElapsedTime takes seconds: a position of 65000 ms gives 65 s, shown as 01:05.
        timeView.setText(DateUtils.formatElapsedTime(position / 1000) + " / "
                + DateUtils.formatElapsedTime(duration / 1000));
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode mode) {
        // Only the button icon changes here. With no default branch, a mode outside these four
        // leaves the icon as it was.
        switch (mode) {
            case ORDER:
                modeButton.setImageResource(R.drawable.lx);
                break;
            case LOOP_ALL:
                modeButton.setImageResource(R.drawable.lj);
                break;
            case LOOP_ONE:
                modeButton.setImageResource(R.drawable.li);
                break;
            case SHUFFLE:
                modeButton.setImageResource(R.drawable.ml);
                break;
        }
    }

    @Override
    public void onQueueChanged() {
        updateViews();
    }

    @Override
    public void onTrackChanged() {
        updateViews();
    }

    @Override
    public void onPlayStateChanged() {
        updateViews();
    }

    @Override
    public void onStopped() {
        updateViews();
    }

    @Override
    public void onReleased() {
        // A released controller has nothing to show or control, so the screen closes.
        finish();
    }
}
