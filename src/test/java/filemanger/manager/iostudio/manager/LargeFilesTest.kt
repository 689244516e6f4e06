package filemanger.manager.iostudio.manager

import android.os.Environment
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import android.view.View
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.cleaner.CleanFinishActivity
import filemanger.manager.iostudio.manager.func.cleaner.JunkCleaningActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile

/** Storage analysis / cleaner "large files" → SortedActivity type 12: files of 50 MB and more are listed, smaller ones not. */
@RunWith(RobolectricTestRunner::class)
class LargeFilesTest {
    @Test
    fun largeFilesAreListed() {
        Device.prepare()
        val movies = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }
        RandomAccessFile(File(movies, "film.mp4"), "rw").use { it.setLength(60L shl 20) }
        MediaStoreRows.scan()
        val texts = Sorted.texts(Sorted.start(12)) { it.contains("film.mp4") }
        assertTrue(texts.toString(), texts.contains("film.mp4"))
        assertFalse(texts.contains("song.mp3"))
    }

    /** Launcher → Cleaner tab → Large Files (the cleaner's list, as its finish screen's card opens it too): a long press ticks the file, Clean up and its confirm delete it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the finish animation plays only in a visible window
    fun cleanerDeletesTheTickedLargeFile() {
        Device.prepare { root -> RandomAccessFile(File(root, "Movies/film.mp4"), "rw").use { it.setLength(60L shl 20) } }
        val film = File(Environment.getExternalStorageDirectory(), "Movies/film.mp4")
        val main = Device.launch()!!
        tap(main.findViewById(R.id.ha))
        Explore.waitFor { main.findViewById<View>(R.id.pm) != null }
        tap(main.findViewById(R.id.pm))
        val list = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Sorted.texts(list) { it.contains("film.mp4") }
        val rows = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "film.mp4" in Explore.texts(it) }.performLongClick()
        Explore.waitFor { list.findViewById<View>(R.id.ff).isEnabled }
        tap(list.findViewById(R.id.ff))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.w6))
        Explore.waitFor { !film.exists() }
        assertFalse(film.exists())
        // The cleaning screen (type 5) ends on the finish screen, which tells what was freed.
        ShadowChoreographer.setPaused(true) // its bounce restarts itself until the delete's event ends it
        val cleaning = Robolectric.buildActivity(JunkCleaningActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        var next: android.content.Intent? = null
        assertTrue(MediaStoreRows.waitFor { next = shadowOf(cleaning).nextStartedActivity; next != null })
        val finish = Robolectric.buildActivity(CleanFinishActivity::class.java, next).setup().get()
        val texts = Sorted.texts(finish) { "60.0 MB freed" in it }
        assertTrue(texts.toString(), "1 large file deleted" in texts)
    }
}
