/*
 * Runs as a service that keeps a media-style notification in sync with playback. onCreate
 * registers it with PlaybackController as the audio service, foreground service, and playback and
 * mode listener. It also registers the media-button receiver, activates the media session and
 * posts the notification; onDestroy undoes each of these. Most playback events call
 * updateNotification, which gathers the path, current item, play state, artwork and artist text,
 * then posts as a foreground notification or a plain one depending on whether the app is in the
 * background. Artwork and artist text load asynchronously and trigger another update when they
 * arrive. onAutoAdvance picks the next item by play mode when a track ends.
 */
package filemanger.manager.iostudio.manager.func.video.audio;

import androidx.media.app.NotificationCompat.MediaStyle;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;

import app.storage.FileItem;

import app.util.CommonUtils;
import app.util.DeviceFlags;
import app.util.MediaStoreHelper;

import filemanger.manager.iostudio.manager.service.audio.MediaButtonControl;
import media.MediaSessionManager;

import analytics2.Analytics;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.func.video.PlayModeManager;
import filemanger.manager.iostudio.manager.func.video.PlaybackCallbacks;
import filemanger.manager.iostudio.manager.func.video.RemoteMediaControlReceiver;

import files.fileexplorer.filemanager.R;

import app.util.DimenUtils;

import audiomodel.ApkIconModel;

import player.PlaybackController;
import player.PlayerManager;

public class AudioService extends Service implements PlaybackCallbacks.AutoAdvanceListener, PlaybackCallbacks.ErrorListener, PlaybackCallbacks.PlaybackListener, PlayModeManager.PlayModeListener, ArtworkTarget.ArtworkCallback, PlaybackCallbacks.CompletionListener {

    private MediaButtonControl mediaButtonReceiver;
    /**
     * Created on the first full notification update and reused afterwards, so the four pending
     * intents are built once.
     */
    private NotificationActions actions;
    /**
     * Decoded once and decoded again only if the cached bitmap has been recycled.
     */
    private Bitmap defaultArtwork;
    /**
     * Holds one target per current path. A path change replaces it, and the callbacks compare
     * identity against this field, so results from an older target are ignored.
     */
    private ArtworkTarget artworkTarget;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.createNotificationChannels(this);
        PlaybackController.getInstance().setAudioService(this);
        PlaybackController.getInstance().addPlaybackListener(this);
        PlaybackController.getInstance().addListener(this);
        PlaybackController.getInstance().setForegroundService(this);

        mediaButtonReceiver = new MediaButtonControl();
        ContextCompat.registerReceiver(this,
                mediaButtonReceiver,
                MediaButtonControl.createIntentFilter(),
                2);

        MediaSessionManager.getInstance(this).activate();
        // Posts the notification as soon as the service exists, using whatever playback state is
        // current.
        updateNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every registration made in onCreate, in the same groups, so the controller no
        // longer calls into a destroyed service.
        PlaybackController.getInstance().setAudioService(null);
        PlaybackController.getInstance().removePlaybackListener(this);
        PlaybackController.getInstance().removeListener(this);
        PlaybackController.getInstance().setForegroundService(null);

        if (mediaButtonReceiver != null) unregisterReceiver(mediaButtonReceiver);

        MediaSessionManager.getInstance(this).release();
        // Also removes the notification, because stopForeground(true) drops it.
        removeForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command refreshes the notification before the default start handling.
        updateNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPlayStateChanged() {
        updateNotification();
        MediaSessionManager.getInstance(this).updatePlaybackState();
    }

    /**
     * After refreshing the session and notification, the playlist is rebuilt from the current path
     * whenever that path differs from the controller's source path. A null current path skips the
     * rebuild.
     */
    @Override
    public void onQueueChanged() {
        MediaSessionManager.getInstance(this).updatePlaybackState();
        updateNotification();
        String current = PlaybackController.getInstance().getCurrentPath();
        String source = PlaybackController.getInstance().getSourcePath();
        if (current != null && !TextUtils.equals(current, source)) {
            PlayerManager.getInstance().setPlaylistByPath(current);
        }
    }

    @Override
    public void onStopped() {
        MediaSessionManager.getInstance(this).updatePlaybackState();
        removeForeground();
    }

    @Override
    public void onReleased() {
        MediaSessionManager.getInstance(this).updatePlaybackState();
        removeForeground();
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode mode) {
        updateNotification();
    }

    @Override
    public void onTrackChanged() {
        updateNotification();
    }

    @Override
    public void onCompleted(PlaybackCallbacks playback) {
        MediaSessionManager.getInstance(this).updatePlaybackState();
    }

    @Override
    public boolean onError(PlaybackCallbacks playback, int what, int extra) {
        // Returns false, so errors are not reported as handled here.
        return false;
    }

    /**
     * Called when a track finishes. It does nothing while the controller is loading. LOOP_ONE
     * replays the current item and SHUFFLE picks a random one. ORDER and LOOP_ALL take the next
     * item, and LOOP_ALL wraps to item 0 when there is none and the list was at its end. The end
     * check runs before getNextItem, so it reflects the finished track's position.
     */
    @Override
    public void onAutoAdvance(PlaybackCallbacks playback) {
        if (PlaybackController.getInstance().isLoading()) return;
        FileItem item;
        PlayModeManager.PlayMode mode = PlaybackController.getInstance().getPlayMode();
        boolean flag = PlayerManager.getInstance().isAtEnd();
        if (mode == PlayModeManager.PlayMode.LOOP_ONE) {
            item = PlayerManager.getInstance().getCurrentItem();
        } else if (mode == PlayModeManager.PlayMode.SHUFFLE) {
            item = PlayerManager.getInstance().getRandomItem();
        } else {
            item = PlayerManager.getInstance().getNextItem();
            if (mode == PlayModeManager.PlayMode.LOOP_ALL && item == null && flag) {
                item = PlayerManager.getInstance().getItemAt(0);
                PlayerManager.getInstance().setPosition(0);
            }
        }
        // With nothing to play, for example ORDER after the last track, playback rewinds to 0 and
        // pauses instead of starting an item.
        if (item == null) {
            PlaybackController.getInstance().seekTo(0L);
            PlaybackController.getInstance().pause();
            return;
        }
        PlaybackController.getInstance().playPath(item.getPath());
    }

    /**
     * Runs on a background thread, started by getArtwork. The result goes to artworkTarget, whose
     * callbacks refresh the notification again once the bitmap or a failure arrives. The
     * notification update posted here runs whether or not the bitmap has arrived.
     */
    private void loadArtwork(Service service, String path, int size) {
        Glide.with(service)
                .asBitmap()
                .load(new ApkIconModel(path))
                .centerCrop()
                .override(size, size)
                .into(artworkTarget);
        // update on main...
        MyApplication.requireApp().runOnMainThread(this::updateNotification);
    }

    /**
     * Returns the cached bitmap only when the target is for the same path and its bitmap is live.
     * A new path creates a new target, starts the load and returns null, so the first notification
     * for a track has no large icon. The size is 64 dp in pixels, capped by a rule: 2.0 density
     * gives 128 and is kept, 3.0 gives 192 and is kept, and 3.5 gives 224, which exceeds 192 and
     * becomes 128.
     */
    private Bitmap getArtwork(Service service, String path) {
        if (artworkTarget == null || !artworkTarget.path.equals(path)) {
            int size = DimenUtils.dpToPx(service, 64.0F);
            if (size > 192) size = 128;
            artworkTarget = new ArtworkTarget(service, path, size, size, this);
            // load in background
            int finalSize = size;
            MyApplication.requireApp().runOnBackground(() -> loadArtwork(service, path, finalSize));
            return null;
        } else if (artworkTarget.bitmap != null && !artworkTarget.bitmap.isRecycled()) {
            return artworkTarget.bitmap;
        }
        return null;
    }

    /**
     * Builds a minimal notification with an empty title and uses the same id 111 as the media
     * notification, so it replaces that one. It uses the same background or foreground split as
     * updateNotification.
     */
    private void showForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Audio")
                .setAutoCancel(true)
                .setContentTitle("")
                .setSmallIcon(R.drawable.lw);
        Notification notification = builder.build();
        // When the app is in the background, the notification is posted through
        // NotificationManager instead of startForeground. Runtime errors from either path are
        // caught so the caller continues.
        if (CommonUtils.isAppInBackground(this)) {
            NotificationManager manager1 = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                manager1.notify(111, notification);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // From Android Q onward, the media-playback foreground service type is passed with
                // the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(111, notification);
                }
            } catch (RuntimeException e) {
                Analytics.trackEvent("AudioService", "ForegroundError");
                e.printStackTrace();
            }
        }
    }

    /**
     * With no current path or no current item, it records an analytics event. On Android O and
     * later it briefly enters the foreground with the placeholder, leaves it again, and stops the
     * service if the app is in the background. Below O it just returns. Otherwise it builds and
     * posts the full notification.
     */
    private void updateNotification() {
        String path = PlaybackController.getInstance().getCurrentPath();
        if (path == null) {
            Analytics.trackEvent("audio_service_error", "source null");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showForegroundNotification();
                removeForeground();
                if (CommonUtils.isAppInBackground(this)) {
                    stopSelf();
                }
            }
            return;
        }
        FileItem currentItem = PlayerManager.getInstance().getCurrentItem();
        if (currentItem == null) {
            Analytics.trackEvent("audio_service_error", "current null");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                showForegroundNotification();
                removeForeground();
                if (CommonUtils.isAppInBackground(this)) {
                    stopSelf();
                }
            }
            return;
        }

        Log.i("flwjeljl", "launchNotification: ");
        // Tapping the notification opens AudioPlayActivity with the current path as an extra.
        Intent launchIntent = new Intent(this, AudioPlayActivity.class).putExtra("path", path);
        if (actions == null) actions = new NotificationActions(this);
        int flags;
        // FLAG_IMMUTABLE is added from Android M onward; FLAG_UPDATE_CURRENT makes repeated builds
        // refresh the existing intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        boolean playing = PlaybackController.getInstance().isPlaying();
        String displayName = FileUtils.getFileName(path);
        // The title is the file name with URI escapes decoded; for example, "My%20Song.mp3" shows
        // as "My Song.mp3".
        String decodedName = Uri.decode(displayName);
        Bitmap icon = getArtwork(this, path);
        String artworkTitle;
        // The secondary text comes from metadata.mimeType, which storeTitle fills from
        // MediaStoreHelper.getArtist. While it is null, the text is left empty and a background
        // fetch starts; that fetch calls updateNotification again once it stores a value.
        if (currentItem.metadata != null && currentItem.metadata.mimeType != null) {
            artworkTitle = currentItem.metadata.mimeType;
        } else {
            artworkTitle = null;
            MyApplication.requireApp().runOnBackground(() -> fetchTitle(currentItem));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Audio");
        // Legacy devices below O_MR1 get the mipmap small icon; all others get the drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
                && DeviceFlags.isLegacyDevice()) {
            builder.setSmallIcon(R.mipmap.l);
        } else {
            builder.setSmallIcon(R.drawable.lw);
        }
        // While playing, the notification is ongoing and cannot be swiped away. When paused it can
        // be dismissed, and that fires the close intent, which stops and releases the player. The
        // ticker joins the name and text, as in "My Song.mp3-Artist", or is the name alone.
        builder.setVisibility(1)
                .setAutoCancel(!playing)
                .setOngoing(playing)
                .setContentTitle(decodedName)
                .setLargeIcon(icon)
                .setContentText(artworkTitle)
                .setColor(Color.DKGRAY)
                .setTicker(artworkTitle != null
                        ? (decodedName + "-" + artworkTitle)
                        : decodedName)
                .setCategory("transport")
                .setDeleteIntent(actions.close)
                .setContentIntent(PendingIntent.getActivity(this, 123, launchIntent, flags))
                .addAction(new NotificationCompat.Action(R.drawable.qt, "Previous", actions.previous))
                .addAction(new NotificationCompat.Action(playing ? R.drawable.qs : R.drawable.qr, "Play", actions.playPause))
                .addAction(new NotificationCompat.Action(R.drawable.qq, "Next", actions.next))
                .addAction(new NotificationCompat.Action(R.drawable.qp, MyApplication.requireApp().getString(R.string.du), actions.close));
        MediaStyle style = new MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(actions.close);
        // The session token is attached only when a session and its token exist; otherwise the
        // style has no linked session.
        MediaSessionManager sessionManager = MediaSessionManager.getInstance(this);
        MediaSessionCompat mediaSession = sessionManager.getSession();
        if (mediaSession != null) {
            MediaSessionCompat.Token token = mediaSession.getSessionToken();
            if (token != null) {
                style.setMediaSession(token);
            }
        }
        builder.setStyle(style);
        Notification notification = builder.build();

        // Same posting split as the placeholder notification: a plain notify while in the
        // background, startForeground otherwise, with runtime errors caught.
        if (CommonUtils.isAppInBackground(this)) {
            NotificationManager manager1 = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                manager1.notify(111, notification);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(111, notification);
                }
            } catch (RuntimeException e) {
                Analytics.trackEvent("AudioService", "ForegroundError");
                e.printStackTrace();
            }
        }
    }
    /**
     * Lazily decodes the fallback artwork and caches it in defaultArtwork for later failures.
     */
    private Bitmap getDefaultArtwork(Context context) {
        if (defaultArtwork == null || defaultArtwork.isRecycled()) {
            Resources res = context.getResources();
            defaultArtwork = BitmapFactory.decodeResource(res, R.drawable.cn);
        }
        return defaultArtwork;
    }

     private void fetchTitle(FileItem currentItem) {
        // Runs off the main thread; the callback's result is stored as the item's secondary text.
        MediaStoreHelper.getArtist(currentItem.getPath(), mimeType -> storeTitle(currentItem, mimeType));
    }

    /**
     * Creates the metadata holder if the item has none, stores the text, then rebuilds the
     * notification on the main thread.
     */
    private void storeTitle(FileItem currentItem, String title) {
        if (currentItem.metadata == null) {
            currentItem.metadata = new FileItem.FileMetadata();
        }
        currentItem.metadata.mimeType = title;
        MyApplication.requireApp().runOnMainThread(this::updateNotification);

    }

    private void removeForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Refreshes only when the target is still the current one, its path still matches the playing
     * path and it was created with this service as context. Late loads for an earlier track are
     * dropped.
     */
    @Override
    public void onArtworkLoaded(ArtworkTarget target) {
        if (target == artworkTarget) {
            String currentPath = PlaybackController.getInstance().getCurrentPath();
            if (target.path.equals(currentPath)
                    && target.context instanceof AudioService) {
                updateNotification();
            }
        }
    }

    /**
     * On failure for the current target and path, the default artwork is put into the target's
     * bitmap. getArtwork then returns it for this path without trying another load.
     */
    @Override
    public void onArtworkFailed(ArtworkTarget target) {
        if (target == artworkTarget
                && target.path.equals(PlaybackController.getInstance().getCurrentPath())
                && target.context instanceof AudioService) {
            target.bitmap = getDefaultArtwork(this);
            updateNotification();
        }
    }

    /**
     * Holds the four broadcast intents for the notification buttons, all aimed at
     * RemoteMediaControlReceiver. They share request code 123 but differ in action, so the system
     * keeps them as separate pending intents.
     */
    private static class NotificationActions {
        private final PendingIntent close;
        private final PendingIntent previous;
        private final PendingIntent next;
        private final PendingIntent playPause;
        /**
         * The same flag choice as in updateNotification: immutable plus update-current from
         * Android M onward.
         */
        int flags;

        private NotificationActions(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            this.playPause = PendingIntent.getBroadcast(context, 123,
                    new Intent(context, RemoteMediaControlReceiver.class).setAction("JPFJFE"), flags);
            this.next = PendingIntent.getBroadcast(context, 123,
                    new Intent(context, RemoteMediaControlReceiver.class).setAction("VBNNBVB"), flags);
            this.close = PendingIntent.getBroadcast(context, 123,
                    new Intent(context, RemoteMediaControlReceiver.class).setAction("JKHJK"), flags);
            this.previous = PendingIntent.getBroadcast(context, 123,
                    new Intent(context, RemoteMediaControlReceiver.class).setAction("PLGJR"), flags);
        }
    }
}
