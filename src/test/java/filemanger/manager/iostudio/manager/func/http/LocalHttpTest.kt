/*
 * Starts LocalHttpService under Robolectric and takes its LocalServer from onBind. It registers a
 * generated 2048-byte file under a path and fetches it over loopback three times: in full, from
 * byte 1024 with a range header, and at an unregistered path that must return 404. The service is
 * destroyed in finally, whether or not the requests pass.
 */
package filemanger.manager.iostudio.manager.func.http

import android.content.Intent
import android.os.Environment
import app.http.LocalServer
import files.fileexplorer.filemanager.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The local HTTP service streams a registered file to players on 127.0.0.1; other paths get 404. */
@RunWith(RobolectricTestRunner::class)
class LocalHttpTest {
    @Test
    fun servesRegisteredFileOverHttp() {
        Device.prepare()
        val controller = Robolectric.buildService(LocalHttpService::class.java).create()
        val server = controller.get().onBind(Intent()) as LocalServer
        controller.startCommand(0, 1)
        val song = File(Environment.getExternalStorageDirectory(), "Music/song.mp3")
        // Byte i holds i converted to a byte, which wraps every 256, so a body that is shifted,
        // truncated or reordered fails the array comparison.
        song.writeBytes(ByteArray(2048) { it.toByte() })
        server.registerFile("/song.mp3", song.absolutePath, "audio/mpeg", song.length())
        val deadline = System.currentTimeMillis() + 10_000
        // Polls isRunning for up to 10 seconds. On timeout it carries on anyway, and the requests
        // below then fail.
        while (!server.isRunning && System.currentTimeMillis() < deadline) Thread.sleep(30)
        try {
            val conn = URL(server.getUrl("/song.mp3")).openConnection() as HttpURLConnection
            assertEquals(200, conn.responseCode)
            assertArrayEquals(song.readBytes(), conn.inputStream.use { it.readBytes() })
            val range = URL(server.getUrl("/song.mp3")).openConnection() as HttpURLConnection
            // "bytes=1024-" asks for everything from offset 1024 to the end, which is the last
            // 1024 of the 2048 bytes.
            range.setRequestProperty("range", "bytes=1024-")
            assertArrayEquals(song.readBytes().copyOfRange(1024, 2048), range.inputStream.use { it.readBytes() })
            val missing = URL(server.getUrl("/other.mp3")).openConnection() as HttpURLConnection
            assertEquals(404, missing.responseCode)
        } finally {
            controller.destroy()
        }
    }
}
