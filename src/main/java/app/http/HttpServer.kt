package app.http

import android.os.Binder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small HTTP server on this device (127.0.0.1) that lets players stream what serve returns. It
 * is also the binder the local HTTP service hands to bound screens. Port 0 takes any free port.
 * This base serves 404 for every request; subclasses answer in serve.
 */
open class HttpServer(private val port: Int = 0) : Binder() {
    private var serverSocket: ServerSocket? = null
    private var executor: ExecutorService? = null

    @Volatile
    var isRunning = false
        private set

    /** The port the server listens on, or -1 before prepare. */
    val listeningPort: Int
        get() = serverSocket?.localPort ?: -1

    /** Opens the listening socket; does nothing when it is open. */
    @Synchronized
    fun prepare() {
        if (serverSocket == null) {
            serverSocket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        }
    }

    /** Starts accepting requests on a thread of its own, a daemon thread when daemon is true. */
    @Synchronized
    fun start(daemon: Boolean) {
        if (isRunning) return
        prepare()
        val socket = serverSocket ?: return
        val pool = Executors.newCachedThreadPool()
        executor = pool
        isRunning = true
        val acceptor = Thread {
            while (isRunning) {
                try {
                    val client = socket.accept()
                    pool.execute { handle(client) }
                } catch (e: IOException) {
                    // Closing the socket in stop ends the loop here.
                    break
                }
            }
        }
        acceptor.isDaemon = daemon
        acceptor.start()
    }

    @Synchronized
    fun stop() {
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        serverSocket = null
        executor?.shutdownNow()
        executor = null
    }

    open fun serve(httpRequest: Request?): Response =
        Response(Response.Status.NOT_FOUND, "text/plain", "File not found".byteInputStream(), -1)

    private fun handle(client: Socket) {
        client.use { socket ->
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                val headers = HashMap<String, String>()
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
                val uri = parts[1].substringBefore('?')
                val response = serve(Request(parts[0], uri, headers))
                write(response, socket.getOutputStream(), parts[0] == "HEAD")
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun write(response: Response, out: OutputStream, headOnly: Boolean) {
        val head = StringBuilder()
        head.append("HTTP/1.1 ").append(response.status.code).append(' ').append(response.status.description).append("\r\n")
        val names = response.headers.keys.map { it.lowercase() }
        if (response.mimeType != null && "content-type" !in names) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n")
        }
        if (response.length >= 0 && "content-length" !in names) {
            head.append("Content-Length: ").append(response.length).append("\r\n")
        }
        for ((name, value) in response.headers) head.append(name).append(": ").append(value).append("\r\n")
        head.append("Connection: close\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        val data = response.data
        if (data != null) {
            data.use {
                if (!headOnly) {
                    // A known length is copied exactly; an unknown one until the stream ends.
                    var left = if (response.length >= 0) response.length else Long.MAX_VALUE
                    val buffer = ByteArray(16 * 1024)
                    while (left > 0) {
                        val read = it.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        left -= read
                    }
                }
            }
        }
        out.flush()
    }
}
