/*
 * Opens a video the way the file lists do and checks that the player screen loads that file. A
 * zero-filled file is written to external storage and handed to FileOpener.openFileAtIndex, which
 * starts the player from the home screen. The test then builds the player from the recorded
 * intent, lets the main looper run, and searches the view tree for the video view. It checks that
 * the video view's URI path and the screen title match the file.
 */
package com.torsavia.xplayer.activities

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import app.model.LocalFile
import app.util.FileOpener
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayVideoTest {
    /**
     * Walks the tree depth-first, root first, adding each view to one shared list.
     */
    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    /** A video opened as the lists open it (FileOpener.openFileAtIndex): the player screen opens the file in its video view. */
    @Test
    fun opensVideoInPlayer() {
        Device.prepare()
        // The 4096 zero bytes make the file exist with a nonzero size; they are not real video
        // data.
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4").apply { writeBytes(ByteArray(4096)) }
        val home = Device.launch()!!
        FileOpener.openFileAtIndex(arrayListOf<app.model.FileItem>(LocalFile(file)), 0, home)

        // Under Robolectric the start is only recorded on home, so the player is built by hand
        // from this intent.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started).setup().get()
        // Twenty rounds of a short real sleep followed by a 100 ms looper advance let posted and
        // background work settle.
        repeat(20) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // single() fails on zero or on several VideoViews.
        val video = views(player.window.decorView).filterIsInstance<VideoView>().single()
        assertEquals(file.absolutePath, android.net.Uri.parse(shadowOf(video).videoURIString).path)
        assertEquals("clip.mp4", player.title.toString())
    }
}
