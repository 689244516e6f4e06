/*
 * Drives the Manage on PC screen end to end under Robolectric. A real FtpService instance is
 * created and registered as the bound service for its component, so the activity binds to that
 * same object and the test can read its state. The test taps through the screen, then speaks plain
 * FTP over a loopback socket to port 5568, checking reply codes and a directory listing. The
 * server is stopped in a finally block, so the listening port is released even when an assertion
 * fails.
 */
package filemanger.manager.iostudio.manager

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.util.AppSettings
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.service.FtpService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket
import java.time.Duration

/** Manage on PC (SortedActivity type 10): Start runs the FTP server on port 5568 and then reads Stop; Share sends its address; a client lists the storage root. */
@RunWith(RobolectricTestRunner::class)
class ManageOnPcTest {
    /**
     * Alternates a 30 ms real sleep, which lets background threads such as the server's make
     * progress, with 100 ms of main-looper time. So idle(20) covers two seconds of main-thread
     * time.
     */
    private fun idle(n: Int) = repeat(n) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun toggleStartsFtpServerListingStorageRoot() {
        Device.prepare()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = Robolectric.buildService(FtpService::class.java).create().get()
        // This registration makes bindService for FtpService deliver this instance's binder.
        // Because of it, isRunning, anonymousLogin and serverUrl below read the server the screen
        // started.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FtpService::class.java), service.onBind(Intent()))

        val activity = Robolectric.buildActivity(SortedActivity::class.java, Intent(app, SortedActivity::class.java).putExtra("type", 10)).setup().get()
        idle(20)
        val toggle = activity.findViewById<TextView>(R.id.ue)
        assertEquals("Start", toggle.text.toString())
        // The box turns on hidden files for the app and the server it starts; Share sends the server's address.
        tap(activity.findViewById(R.id.gh))
        assertTrue(AppSettings.isShowHidden())
        tap(toggle)
        idle(20)
        try {
            // Anonymous login is checked along with the running flag because the client below logs
            // in as anonymous with any password.
            assertTrue(service.isRunning && service.anonymousLogin)
            assertEquals("Stop", toggle.text.toString())
            tap(activity.findViewById(R.id.a06))
            assertEquals("ftp://" + service.serverUrl, shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
            Socket("127.0.0.1", 5568).use { s ->
                s.soTimeout = 10_000
                val inp = BufferedReader(InputStreamReader(s.getInputStream()))
                val out = s.getOutputStream()
                // FTP reply codes are three digits. A '-' in the fourth place marks a continuation
                // line, so lines are skipped until one is not: "230-Welcome" is skipped and "230
                // OK" is returned. A null command only reads, which is used for the greeting and
                // the transfer-complete reply.
                fun cmd(c: String?): String {
                    if (c != null) out.write("$c\r\n".toByteArray())
                    var line = inp.readLine()
                    while (line.length < 4 || line[3] == '-') line = inp.readLine()
                    return line
                }
                assertTrue(cmd(null).startsWith("220"))
                assertTrue(cmd("USER anonymous").startsWith("331"))
                assertTrue(cmd("PASS guest@example.org").startsWith("230"))
                val pasv = cmd("PASV")
                // PASV answers h1,h2,h3,h4,p1,p2 in parentheses, and the data port is p1*256+p2.
                // For example, (127,0,0,1,21,200) gives 21*256+200 = 5576.
                val n = pasv.substringAfter('(').substringBefore(')').split(',').map { it.trim().toInt() }
                // The data socket is connected before LIST is sent. readBytes then returns only
                // when the server closes the data connection after the listing.
                Socket("127.0.0.1", n[4] * 256 + n[5]).use { data ->
                    assertTrue(cmd("LIST").startsWith("150"))
                    val listing = data.getInputStream().readBytes().toString(Charsets.UTF_8)
                    assertTrue(listing, listing.contains("Download") && listing.contains("Documents"))
                }
                // The 226 reply comes on the control connection after the data transfer, so it is
                // read once the data socket's block has closed it.
                assertTrue(cmd(null).startsWith("226"))
            }
        } finally {
            service.stopServer()
        }
        // This is checked after the finally block has run stopServer, to confirm that stopping
        // clears the running flag.
        assertTrue(!service.isRunning)
    }
}
