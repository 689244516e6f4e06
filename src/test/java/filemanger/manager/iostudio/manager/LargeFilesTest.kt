package filemanger.manager.iostudio.manager

import android.os.Environment
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.MediaStoreRows
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
