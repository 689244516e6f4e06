/*
 * Hosts an HTTP server inside an Android Service: onCreate builds it, onStartCommand prepares and
 * starts it on an IO coroutine, onBind prepares it there too and hands the same object back as the
 * binder, and onDestroy stops and clears it in the background.
 */
package filemanger.manager.iostudio.manager.func.http

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.http.HttpServer
import app.http.LocalServer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocalHttpService: Service() {

    private var server: HttpServer? = null

    override fun onBind(intent: Intent?): IBinder? {
        GlobalScope.launch(Dispatchers.IO) {
            server?.prepare()
        }
        // Returns at once, so the binder can reach the client before the launched prepare call has
        // finished.
        return server
    }

    override fun onCreate() {
        super.onCreate()
        server = LocalServer(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        GlobalScope.launch(Dispatchers.IO) {
            server?.stop()
            server = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        GlobalScope.launch(Dispatchers.IO) {
            server?.prepare()
            server?.start(true)
        }

        return super.onStartCommand(intent, flags, startId)
    }
}
