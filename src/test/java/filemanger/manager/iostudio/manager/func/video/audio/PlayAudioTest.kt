/*
 * Plays a song picked from the home screen's Audio category and follows it to each place it
 * appears: the player screen, the service's notification, and the home mini player with its
 * playlist sheet. ShadowMediaPlayer gets media info for the file's path first, so the shadow
 * player can prepare it. Activities and AudioService are built by hand from recorded intents, and
 * settle pumps the main looper until each expected state holds. The close icon at the end must
 * stop playback and remove the mini player fragment.
 */
package filemanger.manager.iostudio.manager.func.video.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.Chooser
import filemanger.manager.iostudio.manager.Explore
import filemanger.manager.iostudio.manager.SortedActivity
import filemanger.manager.iostudio.manager.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import player.PlaybackController
import java.io.File
import java.time.Duration
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayAudioTest {
    /**
     * Runs up to 100 rounds, each sleeping 30 ms and idling the main looper by 100 ms. It returns
     * early once done holds, and returns without failing after the last round.
     */
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Collects texts depth-first in child order and skips any view that is not VISIBLE, together
     * with everything under it. The same list is passed down through the recursion and returned.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** An .mp3 tapped in the home screen's Audio list: the player screen plays it, the service posts the notification, home shows the mini player. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun playsMp3WithNotificationAndMiniPlayer() {
        Device.prepare()
        val file = File(Environment.getExternalStorageDirectory(), "Music/song.mp3")
        // MediaInfo takes a duration of 180_000 ms and a preparation delay of 10 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(180_000, 10))
        val home = Device.launch()!!
        // Finds the clickable view whose category title is "Audio". first throws if there is none.
        tap(Chooser.views(home.window.decorView).first { it.hasOnClickListeners() && it.findViewById<TextView>(R.id.home_category_title)?.text == "Audio" })
        val audio = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        var song: View? = null
        // A song row is a direct child of a RecyclerView, has a click listener and shows song.mp3.
        // Assigning it in the lambda both ends the wait and keeps the view.
        Explore.waitFor { song = Chooser.views(audio.window.decorView).firstOrNull { it.parent is RecyclerView && it.hasOnClickListeners() && "song.mp3" in Explore.texts(it) }; song != null }
        tap(song!!)

        val started = shadowOf(audio).nextStartedActivity
        // Checking the target class before building the activity gives a clear failure if the row
        // opened something else.
        assertEquals(AudioPlayActivity::class.java.name, started.component!!.className)
        val player = Robolectric.buildActivity(AudioPlayActivity::class.java, started).setup().get()
        // Pops started services until one is AudioService. generateSequence stops at the first
        // null, so first throws if AudioService was never started.
        val serviceIntent = generateSequence { shadowOf(home.application).nextStartedService }
            .first { it.component?.className == AudioService::class.java.name }
        Robolectric.buildService(AudioService::class.java, serviceIntent).create().startCommand(0, 1)
        settle { PlaybackController.getInstance().isPlaying }

        assertTrue(PlaybackController.getInstance().isPlaying)
        assertEquals(file.absolutePath, PlaybackController.getInstance().currentPath)
        assertEquals("song.mp3", player.findViewById<TextView>(R.id.audio_title).text.toString())
        val nm = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single requires exactly one posted notification.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The mini player is the fragment tagged "music" in home's support fragment manager.
        val fragments = (home as androidx.fragment.app.FragmentActivity).supportFragmentManager
        settle { fragments.findFragmentByTag("music")?.view != null }
        // On failure the message lists every visible text on the home screen.
        assertTrue(texts(home.window.decorView).toString(), "song.mp3" in texts(home.window.decorView))

        // The mini player's playlist icon lists the song; its close icon stops playback and the mini player goes.
        val mini = fragments.findFragmentByTag("music")!!.requireView()
        tap(mini.findViewById(R.id.wr))
        val playlist = ShadowDialog.getLatestDialog()
        // The count label reads "1" for a playlist that holds only this song.
        assertEquals("1", playlist.findViewById<TextView>(R.id.ws).text.toString())
        // The sheet opens with its rows in view.
        val rows = playlist.findViewById<RecyclerView>(R.id.xf)
        settle { rows.childCount > 0 }
        val row = rows.getChildAt(0)
        assertEquals(listOf("song.mp3"), texts(row))
        // A row fully in view has a global visible rect as tall as the row itself, and a clipped
        // row would give a shorter rect.
        assertEquals(row.height, Rect().also { row.getGlobalVisibleRect(it) }.height())
        // The sheet's play mode label steps to the next mode.
        val mode = playlist.findViewById<TextView>(R.id.qm)
        val before = mode.text.toString()
        tap(mode)
        assertTrue(before != mode.text.toString())
        // The sheet is dismissed before the mini player is used again.
        playlist.dismiss()
        tap(mini.findViewById(R.id.hp))
        settle { fragments.findFragmentByTag("music") == null }
        assertFalse(PlaybackController.getInstance().isPlaying)
        assertNull(fragments.findFragmentByTag("music"))
    }
}
