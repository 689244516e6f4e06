package filemanger.manager.iostudio.manager

import android.accounts.Account
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.core.app.ApplicationProvider
import app.db.LanServerStore
import app.cloud.CloudStorage
import app.model.FileItem
import app.util.FileUtil
import com.google.android.material.textfield.TextInputLayout
import files.fileexplorer.filemanager.Device
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.func.doc.DocViewActivity
import filemanger.manager.iostudio.manager.service.DownloadService
import filemanger.manager.iostudio.manager.service.TransferSummary
import filemanger.manager.iostudio.manager.service.dialog.DownloadDialog
import filesystem.FileSystem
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** LAN (SortedActivity type 17): stored servers are listed; adding one through SmbDialog tests the connection first. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility == View.VISIBLE) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        return out
    }

    /** The device; the app keeps the cache folder of its first start in this JVM (FileUtil), which has room too. */
    private fun prepare() {
        Device.prepare()
        ShadowStatFs.registerStats(FileUtil.getCacheDir(), 16_000_000, 8_000_000, 8_000_000)
    }

    private fun open() = Robolectric.buildActivity(SortedActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SortedActivity::class.java).putExtra("type", 17)).setup().get()

    @Test
    fun storedServerIsListed() {
        Device.prepare()
        LanServerStore.save(0, "10.0.0.7", FileSystem.Protocol.SMB, 445, "", "", "OfficeNas", true, "", null, null)
        val activity = open()
        idleUntil { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)?.adapter?.itemCount == 1 }
        // The list is read through its adapter: a row is bound as the RecyclerView binds it.
        val rv = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        assertEquals(1, adapter.itemCount)
        val holder = adapter.createViewHolder(rv, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertTrue(texts(holder.itemView).toString(), texts(holder.itemView).contains("OfficeNas"))
    }

    @Test
    fun addingUnreachableServerShowsConnectionErrorAndStoresNothing() {
        Device.prepare()
        val activity = open()
        idleUntil { activity.findViewById<View>(R.id.c9)?.isShown == true }
        activity.findViewById<View>(R.id.c9).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A port nobody listens on: the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        dialog.findViewById<TextInputLayout>(R.id.no).editText!!.setText("127.0.0.1")
        tap(dialog.findViewById(R.id.ru))
        dialog.findViewById<TextInputLayout>(R.id.w3).editText!!.setText(port.toString())
        dialog.findViewById<CheckBox>(R.id.cz).isChecked = true
        tap(dialog.findViewById(R.id.u8))
        // Its own toast: an earlier test's copy may still toast its "Saved to" on this one.
        idleUntil { ShadowToast.showedToast(activity.getString(R.string.iy)) }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.iy)))
        assertTrue(LanServerStore.getAll().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(dialog.isShowing)
    }

    /**
     * A Samba server (smbd, Debian package samba) on 127.0.0.1 only, on a free port, with its state in a
     * temporary folder: the share "files" (the folder [share]) for this machine's user, password "pw".
     */
    private class Samba : AutoCloseable {
        val port = ServerSocket(0).use { it.localPort }
        val user: String = System.getProperty("user.name")
        private val root = Files.createTempDirectory("samba").toFile()
        val share = File(root, "share")
        private val smbd: Process

        init {
            for (dir in listOf("lock", "state", "private", "cache", "pid", "ncalrpc", "log", "share")) File(root, dir).mkdirs()
            val conf = File(root, "smb.conf")
            conf.writeText(javaClass.getResource("/samba/smb.conf")!!.readText()
                .replace("SMBROOT", root.path).replace("SMBPORT", "$port").replace("SMBUSER", user))
            val passwd = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", user).redirectErrorStream(true).start()
            passwd.outputStream.use { it.write("pw\npw\n".toByteArray()) }
            passwd.waitFor()
            smbd = ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.path)
                .redirectErrorStream(true).redirectOutput(File(root, "log/smbd.out")).start()
            val end = System.currentTimeMillis() + 20_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(smbd.isAlive && System.currentTimeMillis() < end) { File(root, "log/smbd.out").readText() }
                Thread.sleep(100)
            }
        }

        override fun close() {
            smbd.destroy()
            smbd.waitFor()
            root.deleteRecursively()
        }
    }

    /** Jobs 29 and 39: drawer → Local network → add a server; its share is browsed, a file opened, a folder copied. */
    @Test
    fun shareIsBrowsedOpenedAndCopiedToLocalStorage() = Samba().use { samba ->
        // A document to open and a folder to copy (no documents in it: the app's categories, shared by
        // the tests in this JVM, stay as they were).
        for (dir in listOf("docs", "backup")) File(samba.share, dir).mkdirs()
        val plan = "Meeting at ten\n".repeat(5000)
        File(samba.share, "docs/plan.txt").writeText(plan)
        val data = ByteArray(100_000) { (it % 251).toByte() }
        File(samba.share, "backup/data.bin").writeBytes(data)
        prepare()
        val main = Device.launch() as MainActivity
        main.findViewById<DrawerLayout>(R.id.kh).openDrawer(GravityCompat.START, false)
        tap(main.findViewById(R.id.ta))
        val lan = Robolectric.buildActivity(SortedActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        tap(lan.findViewById(R.id.c9))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextInputLayout>(R.id.no).editText!!.setText("127.0.0.1")
        tap(dialog.findViewById(R.id.ru))
        dialog.findViewById<TextInputLayout>(R.id.w3).editText!!.setText(samba.port.toString())
        dialog.findViewById<TextInputLayout>(R.id.a61).editText!!.setText(samba.user)
        dialog.findViewById<TextInputLayout>(R.id.v6).editText!!.setText("pw")
        tap(dialog.findViewById(R.id.u8))
        var next: Intent? = null
        idleUntil { next = shadowOf(lan).nextStartedActivity; next != null }
        assertEquals(1, LanServerStore.getAll().size)
        // The list shows the server; the empty state, its Add server button with it, goes.
        idleUntil { lan.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.xf).adapter?.itemCount == 1 }
        assertFalse(lan.findViewById<View>(R.id.c9).isShown || lan.findViewById<View>(R.id.a3o).isShown)

        // The server lists its share; a folder opens on a tap, back comes out of it.
        val explorer = Chooser.explorer(next!!.getStringExtra("path")!!, next!!)
        Explore.waitFor { "files" in Explore.shown(explorer) }
        Explore.row(explorer, "files").performClick()
        // The folders' rows count their files on the server.
        Explore.waitFor { Explore.shown(explorer).count { it == explorer.getString(R.string.f, 1) } == 2 }
        assertTrue(Explore.shown(explorer).toString(), Explore.shown(explorer).containsAll(listOf("docs", "backup", explorer.getString(R.string.f, 1))))
        Explore.row(explorer, "docs").performClick()
        Explore.waitFor { "plan.txt" in Explore.shown(explorer) }
        assertTrue(Explore.shown(explorer).toString(), "plan.txt" in Explore.shown(explorer))

        // A tap on a file downloads it (DownloadService) and opens it. DownloadDialog, opened once the file
        // is down, has nothing left to show and closes.
        val app = ApplicationProvider.getApplicationContext<Application>()
        Explore.row(explorer, "plan.txt").performClick()
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadService::class.java.name }
        val service = Robolectric.buildService(DownloadService::class.java, start).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(start))
        // A cloud download failed on this service before (its server is down); its account is no part of this file's path.
        System.setProperty("cloud.server", "http://127.0.0.1:9")
        service.onStartCommand(Intent(start).putExtra("account", Account("me@localhost", CloudStorage.TYPE_ONE_DRIVE))
            .putParcelableArrayListExtra("fileList", arrayListOf(TransferSummary.TransferItem("id1", 5, "cloud/a.txt"))), 0, 1)
        idleUntil { ShadowToast.showedToast(app.getString(R.string.u9)) }
        System.clearProperty("cloud.server")
        shadowOf(app).clearNextStartedActivities()
        val finished = CountDownLatch(1)
        service.addListener(object : DownloadService.ProgressListener {
            override fun onProgressChanged(mode: Int, subTaskIndex: Int) {}
            override fun onSubTaskChanged(mode: Int, subTaskIndex: Int) {}
            override fun onTaskFinished(mode: Int) = finished.countDown()
        })
        service.onStartCommand(start, 0, 1)
        var progress: Intent? = null
        var progressDialog: DownloadDialog? = null
        var opened: Intent? = null
        idleUntil {
            val started = shadowOf(app).nextStartedActivity
            if (started?.component?.className == DownloadDialog::class.java.name) progress = started
            if (started?.component?.className == DocViewActivity::class.java.name) opened = started
            if (finished.count == 0L && progressDialog == null) progressDialog = Robolectric.buildActivity(DownloadDialog::class.java, progress).setup().get()
            opened != null
        }
        assertEquals(plan, (opened!!.getSerializableExtra("file") as FileItem).toJavaFile().readText())
        assertEquals(start.getParcelableArrayListExtra<TransferSummary.TransferItem>("fileList")!![0].name, opened!!.getStringExtra("netPath"))
        assertTrue(texts(progressDialog!!.window.decorView).toString(), progressDialog!!.isFinishing)
        assertTrue(app.getString(R.string.ft) in texts(progressDialog!!.window.decorView))

        // Back to the share; a folder is copied to local storage through the folder chooser.
        explorer.onBackPressed()
        Explore.waitFor { "backup" in Explore.shown(explorer) }
        Explore.select(explorer, "backup")
        explorer.findViewById<View>(R.id.ii).performClick()
        Robolectric.buildActivity(ChoosePathActivity::class.java, shadowOf(explorer).nextStartedActivity).setup()
        val chooser = Chooser.dialog()
        Chooser.open(chooser, "Internal storage", "Download")
        shadowOf(app).clearStartedServices()
        Chooser.press(chooser, "Paste here")
        Chooser.runStartedCopy()
        val copied = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/backup/data.bin")
        idleUntil { copied.length() == data.size.toLong() }
        assertTrue(data.contentEquals(copied.readBytes()))
    }

    /** A LAN download bigger than the free space: the progress dialog opens with the size beside its label and says there is no room. */
    @Test
    fun downloadBiggerThanFreeSpaceShowsItsSizeAndNoRoom() {
        prepare()
        ShadowStatFs.registerStats(FileUtil.getCacheDir(), 16_000_000, 0, 0)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val item = TransferSummary.TransferItem("smb://9@127.0.0.1:4450/files/big.bin", 10_000_000, "unknown/big.bin")
        val start = Intent(app, DownloadService::class.java).setAction("com.filemamager.action_download_start")
            .putExtra("code", DownloadService.OperationType.SHARE.ordinal).putParcelableArrayListExtra("fileList", arrayListOf(item))
        val service = Robolectric.buildService(DownloadService::class.java, start).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(start))
        service.onStartCommand(start, 0, 1)
        var opened: Intent? = null
        idleUntil { opened = shadowOf(app).nextStartedActivity; opened != null }
        val dialog = Robolectric.buildActivity(DownloadDialog::class.java, opened).setup().get()
        idleUntil { app.getString(R.string.ni) in texts(dialog.window.decorView) }
        val size = Chooser.views(dialog.window.decorView).first { it is TextView && it.text.toString() == "${app.getString(R.string.t1)}:" }
        assertEquals(listOf("${app.getString(R.string.t1)}:", format2.CommonUtils.formatFileSize(10_000_000)), texts(size.parent as View))
        assertTrue(texts(dialog.window.decorView).toString(), app.getString(R.string.m, "0 / 1") in texts(dialog.window.decorView))
    }

    /** A LAN file whose server this run doesn't know fails to download (toast), leaving no empty file for next time. */
    @Test
    fun downloadFromUnknownServerFails() {
        prepare()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val item = TransferSummary.TransferItem("smb://9@127.0.0.1:4450/files/a.txt", 10, "unknown/a.txt")
        val start = Intent(app, DownloadService::class.java).setAction("com.filemamager.action_download_start")
            .putExtra("code", DownloadService.OperationType.SHARE.ordinal).putParcelableArrayListExtra("fileList", arrayListOf(item))
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        idleUntil { ShadowToast.showedToast(app.getString(R.string.u9)) }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.u9)))
        assertFalse(File(FileUtil.getCacheDir(), "unknown/a.txt").exists())
    }
}
