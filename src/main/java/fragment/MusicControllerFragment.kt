/*
 * Shows a compact player panel that follows the shared playback state. initViews binds the views,
 * reveals a view in the host activity and registers this fragment with PlaybackController; its
 * callbacks then refresh the cover, title, artist and play icon through updateViews. While
 * playback runs, a repeating CountDownTimer copies duration and position into the progress bar
 * once per second, and pause, stop, release and destroy cancel it. Taps open AudioPlayActivity or
 * the playlist dialog, toggle play and pause, or stop and release playback, after which onReleased
 * removes the fragment.
 */
package fragment

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.storage.FileItem
import app.util.MediaStoreHelper
import com.bumptech.glide.Glide
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.video.PlaybackCallbacks
import filemanger.manager.iostudio.manager.func.video.PlaylistDialog
import filemanger.manager.iostudio.manager.func.video.audio.AudioPlayActivity
import audiomodel.ApkIconModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import player.PlaybackController
import player.PlayerManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

class MusicControllerFragment : BaseFileFragment(), View.OnClickListener,
    PlaybackCallbacks.PlaybackListener {
    private var coverView: ImageView? = null
    private var playButton: ImageView? = null
    private var titleText: TextView? = null
    private var artistText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var tickTimer: CountDownTimer? = null

    override fun initViews(view: View) {
        // The host activity's view with id ey is made visible on every setup, and nothing in this
        // class hides it again.
        val host = activity
        if (host != null) {
            val view: View? = host.findViewById(R.id.ey)
            if (view != null) {
                view.visibility = View.VISIBLE
            }
        }
        coverView = view.findViewById(R.id.`is`)
        playButton = view.findViewById(R.id.vu)
        titleText = view.findViewById(R.id.t2)
        artistText = view.findViewById(R.id.e6)
        progressBar = view.findViewById(R.id.wl)
        // Fills the panel at once rather than waiting for the first callback, and starts the timer
        // if audio is already playing.
        updateViews(true)
        view.findViewById<View>(R.id.hp).setOnClickListener(this)
        view.findViewById<View>(R.id.wr).setOnClickListener(this)
        playButton?.setOnClickListener(this)
        view.setOnClickListener(this)
        PlaybackController.getInstance().addListener(this)
    }

    override fun onClick(v: View) {
        // Identity check against the fragment's root view, whose click listener is set in
        // initViews.
        if (v === view) {
            val item = PlayerManager.getInstance().currentItem ?: return
            val intent = Intent(context, AudioPlayActivity::class.java).putExtra("path", item.path)
            startActivity(intent)
        } else if (v.id == R.id.wr) {
            PlaylistDialog().show(activity)
        } else if (v.id == R.id.vu) {
            if (PlaybackController.getInstance().isPlaying()) {
                PlaybackController.getInstance().pause()
            } else {
                PlaybackController.getInstance().play()
            }
        } else if (v.id == R.id.hp) {
            // Stops before releasing; removing the panel is left to onReleased.
            PlaybackController.getInstance().stop()
            PlaybackController.getInstance().release()
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause cancels the timer, so it is restarted here only when audio is playing.
        if (PlaybackController.getInstance().isPlaying()) {
            startTimer()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.g5
    }

    override fun onQueueChanged() {
        // Starts the timer even when paused; updateViews may call startTimer again, but startTimer
        // cancels any earlier timer first.
        startTimer()
        updateViews(false)
    }

    override fun onPlayStateChanged() {
        // The timer is dropped on every state change, and updateViews restarts it only if playback
        // is now running.
        stopTimer()
        updateViews(false)
    }

    override fun onReleased() {
        stopTimer()
        if (isAlive) {
            val activity = activity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                val transaction = fragmentManager.beginTransaction().remove(this)
                // Allowing state loss lets the removal go through even after the activity has
                // saved its state.
                transaction.commitAllowingStateLoss()
            }
        }
    }

    override fun onTrackChanged() {
        updateViews(true)
    }

    override fun onStopped() {
        stopTimer()
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        PlaybackController.getInstance().removeListener(this)
    }

    private fun startTimer() {
        // 2147483647 ms is about 24.8 days at one tick per second, so the timer acts as an endless
        // ticker and onFinish has nothing to do.
        val timer: CountDownTimer = object : CountDownTimer(2147483647L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                updateProgress()
            }

            override fun onFinish() {
            }
        }
        // Cancels any running timer, so tickTimer holds at most one live timer.
        stopTimer()
        tickTimer = timer.start()
    }

    private fun stopTimer() {
        if (tickTimer != null) {
            tickTimer!!.cancel()
            tickTimer = null
        }
    }

    private fun updateProgress() {
        // The maximum is reset on every tick so that it follows the current track; with a 215000
        // ms duration and a 61000 ms position, the bar sits at about 28%.
        progressBar?.max = PlaybackController.getInstance().getDuration().toInt()
        progressBar?.progress = PlaybackController.getInstance().getCurrentPosition().toInt()
    }

    private fun updateViews(loadIcon: Boolean) {
        // With loadIcon false, only the play icon and the timer are refreshed.
        if (loadIcon) {
            if (isAlive) {
                val options = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                // Glide is tied to this fragment's lifecycle; coverView!! requires initViews to
                // have run first.
                Glide.with(this)
                    .load(ApkIconModel(PlaybackController.getInstance().getCurrentAudio()))
                    .transition(DrawableTransitionOptions.withCrossFade(options))
                    .placeholder(R.drawable.cn)
                    .error(R.drawable.cn)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverView!!)
            }
            val item = PlayerManager.getInstance().currentItem
            if (item != null) {
                titleText?.text = item.name
                val metadata = item.metadata
                // The artist is kept in metadata.mimeType; when it is missing, it is looked up on
                // the IO dispatcher and stored there, so later calls for the same item skip the
                // lookup.
                val artist = if (metadata != null) metadata.mimeType else null
                if (metadata != null && artist != null) {
                    artistText?.text = artist
                } else {
                    launch(Dispatchers.IO) {
                        MediaStoreHelper.getArtist(item.path) {
                            if (item.metadata == null) {
                                item.metadata = FileItem.FileMetadata()
                            }
                            item.metadata.mimeType = it
                            // View updates have to run on the main thread, so the result is
                            // switched back there.
                            launch(Dispatchers.Main) {
                                artistText?.text = it
                            }
                        }
                    }
                }
            }
        }
        // Icon ks is shown while playing and jb otherwise.
        playButton?.setImageResource(
            if (PlaybackController.getInstance()
                    .isPlaying()
            ) R.drawable.ks else R.drawable.jb
        )
        if (PlaybackController.getInstance().isPlaying()) {
            startTimer()
        }
    }
}
