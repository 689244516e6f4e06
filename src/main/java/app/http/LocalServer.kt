/*
 * Serves registered local, network, cloud and archive sources over a local HTTP server. A caller
 * first calls registerFile (or register) to map a request uri to a path, MIME type and length,
 * then hands out getUrl(uri). serve looks that uri up in the shared sources map. It builds a
 * whole-body response when the request has no "range" header and a partial one when it does. Both
 * builders choose how to open a stream from the path's scheme. A missing entry, an unopenable
 * source or an IOException becomes a plain-text 404, and two specific failures also show a toast
 * on the main thread.
 */
package app.http

import android.accounts.Account
import android.net.Uri
import app.archive.ArchiveEntry
import app.cloud.CloudStorage
import lan.LanConnection
import lan.LanRegistry
import app.util.NetworkUtils
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import smb.SmbDenyException
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocalServer(port: Int) : HttpServer(port) {
    companion object

    /**
     * Maps a request uri to (path, MIME type, length). The stored length is used as the size for
     * cloud, SMB/FTP and archive sources. Content URIs, http URLs and plain files measure their
     * own size when opened.
     */
    private val sources = HashMap<String, Triple<String, String, Long>>()

    /**
     * count.second is the MIME type, despite being read into a variable named url. Any branch that
     * ends with a null stream falls through to the 404 at the end.
     */
    private fun buildFullResponse(filePath: String, count: Triple<String, String, Long>): Response {
        val url = count.second
        var res: Response? = null
        val fis: InputStream?
        var len: Long = 0
        if (filePath.startsWith("content://") || filePath.startsWith("file:///")) {
            val parsedUri = Uri.parse(filePath)
            fis = MyApplication.instance.contentResolver.openInputStream(parsedUri)
            // The size reported here is whatever available() returns on the freshly opened stream.
            len = fis!!.available().toLong()
        } else if (filePath.startsWith("http")) {
            val conn = URL(filePath).openConnection() as HttpURLConnection
            len = conn.contentLength.toLong()
            fis = conn.inputStream
        } else if (filePath.startsWith("cloud://")) {
            var account: Account? = null
            var path = ""
            val infos = filePath.replace("cloud://", "").split("*")
            if (infos.size == 3) {
                val name = infos[0]
                val type = infos[1]
                val pathArray = infos[2].split(":")
                if (pathArray.size == 2) {
                    account = Account(name, type)
                    path = pathArray[0]
                } else if (pathArray.size == 3) {
                    account = Account(name, type)
                    path = pathArray[0] + ":" + pathArray[1]
                }
                fis = account?.let { openCloudStream(it, path, null) }
                len = count.third
            } else {
                fis = null
            }
        } else if (NetworkUtils.isSmbOrFtpPath(filePath)) {
            // parsePath returns null when the path cannot be split into a root and a path, and
            // that gives an immediate 404.
            val dst = LanConnection.parsePath(filePath) ?: return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
            val root = dst.first
            val path = dst.second
            val provider = LanRegistry.find(root)
            if (provider is LanConnection) {
                fis = provider.getServer().openInputStream(path)
                len = count.third
            } else {
                fis = null
            }
        }else if (filePath.startsWith("archive://")) {
            val archive = ArchiveEntry.factory.parseArchivePath(filePath);
            if (archive != null){
                fis = archive.getEntryName()?.let { archive.openStream(it) };
                len = count.third
            }
            else{
                fis = null
            }
        }
        else{
            fis = FileInputStream(filePath)
            len = File(filePath).length()
        }
        if (fis == null) {
            return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
        }
        // For text types the MIME is not passed to Response; it is sent as an explicit
        // Content-Type header with ";charset=utf-8" appended. Other types pass the MIME directly
        // and add a keep-alive header.
        res = if (url.startsWith("text/")) {
            Response(Response.Status.OK, null, fis, len).apply {
                addHeader("Content-Length", len.toString())
                addHeader("Content-Range", "bytes")
                addHeader("Content-Type", url + ";charset=utf-8")
                addHeader("Access-Control-Allow-Origin", "*")
            }
        } else {
            Response(Response.Status.OK, url, fis, len).apply {
                addHeader("Proxy-Connection", "Keep-alive")
                addHeader("Access-Control-Allow-Origin", "*")
            }
        }
        return res
    }

    /**
     * Opens the source the same way buildFullResponse does. It then turns the header into an
     * inclusive byte span and returns 206 with Content-Range, or 416 when the span is empty.
     */
    private fun buildRangeResponse(filePath: String, count: Triple<String, String, Long>, range: String): Response {
        val res: Response
        val fis: InputStream?
        var rangeValue: String? = null

        val trimmedRange = range.trim { it <= ' ' }
        // Assumes the header starts with the six characters "bytes=". A header shorter than that
        // leaves an empty value, which parses to an unsatisfiable range.
        rangeValue = if (trimmedRange.length >= 6) trimmedRange.substring(6) else "" // Skip "bytes=" prefix

        var rangeFrom: Long = 0
        var rangeTo: Long = 0

        val fileLen: Long
        var isSeek = false
        if (filePath.startsWith("content://") || filePath.startsWith("file:///")) {
            val parsedUri = Uri.parse(filePath)
            fis = MyApplication.instance.contentResolver.openInputStream(parsedUri)
            fileLen = fis!!.available().toLong()
        } else if (filePath.startsWith("http")) {
            val conn = URL(filePath).openConnection() as HttpURLConnection
            fileLen = conn.contentLength.toLong()
            fis = conn.inputStream
        } else if (filePath.startsWith("cloud://")) {
            var account: Account? = null
            var path = ""
            val infos = filePath.replace("cloud://", "").split("*")
            if (infos.size == 3) {
                val name = infos[0]
                val type = infos[1]
                val pathArray = infos[2].split(":")
                if (pathArray.size < 2) {
                    fileLen = 0
                    fis = null
                } else {
                    // For the cloud branch the raw header is passed on, with fileLen - 1 appended
                    // after a trailing "-". For example, "bytes=200-" with length 1000 becomes
                    // "bytes=200-999".
                    var cl = range
                    fileLen = count.third
                    if (cl.trimEnd().endsWith("-"))
                        cl = cl.trimEnd() + (fileLen - 1)
                    if (pathArray.size == 2) {
                        path = pathArray[0]
                        account = Account(name, type)
                    } else if (pathArray.size == 3) {
                        path = pathArray[0] + ":" + pathArray[1]
                        account = Account(name, type)
                    }
                    fis = account?.let { openCloudStream(it, path, cl) }
                    // The cloud stream already starts at the requested range
                    isSeek = true
                }
            } else {
                fileLen = 0
                fis = null
            }
        }else if (NetworkUtils.isSmbOrFtpPath(filePath)) {
            val dst = LanConnection.parsePath(filePath) ?: return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
            val root = dst.first
            val path = dst.second
            val provider = LanRegistry.find(root)
            if (provider is LanConnection) {
                fis = provider.getServer().openInputStream(path)
                fileLen = count.third
            } else {
                fileLen = 0
                fis = null
            }
        }else if (filePath.startsWith("archive://")) {
            val archive = ArchiveEntry.factory.parseArchivePath(filePath);
            if (archive != null){
                fis = archive.getEntryName()?.let { archive.openStream(it) };
                fileLen = count.third
            }
            else{
                fileLen = 0
                fis = null
            }
        }
        else {
            fis = FileInputStream(filePath)
            fileLen = File(filePath).length()
        }
        // A leading "-" is the suffix form, where the span ends at the last byte. A suffix that is
        // missing, unparsable or negative sets rangeFrom to fileLen, so the check below fails and
        // the reply is 416.
        if (rangeValue.startsWith("-")) {
            rangeTo = fileLen - 1
            val suffix = rangeValue.substring(1).toLongOrNull()
            rangeFrom = if (suffix == null || suffix < 0) fileLen else maxOf(0L, rangeTo - suffix)
        } else {
            // "200-499" gives 200 to 499, and "200-" runs to fileLen - 1. An unparsable start
            // becomes fileLen and an unparsable end becomes -1; either one makes rangeFrom exceed
            // rangeTo and leads to 416.
            val range = rangeValue.split("-")
            val from = range[0].toLongOrNull()
            rangeFrom = if (from == null || from < 0) fileLen else from
            rangeTo = if (range.size > 1 && range[1] != "") {
                range[1].toLongOrNull() ?: -1
            } else {
                fileLen - 1
            }
        }
        // Clamps the end to the last byte. With fileLen 1000, "bytes=900-5000" becomes 900-999, so
        // len is 100 and Content-Range is "bytes 900-999/1000".
        if (rangeTo > fileLen - 1)
            rangeTo = fileLen - 1
        val len = rangeTo - rangeFrom + 1
        val url = count.second
        if (rangeFrom <= rangeTo) {
            // Every source except cloud starts at byte 0, so the stream is advanced to rangeFrom
            // before it is handed to the response.
            if (!isSeek)
                fis?.let { skipFully(it, rangeFrom) }
            res = Response(Response.Status.PARTIAL_CONTENT, url, fis, len).apply {
                addHeader("Content-Length", len.toString())
                addHeader("Content-Range", "bytes $rangeFrom-$rangeTo/$fileLen")
                addHeader("Content-Type", if (url.startsWith("text")) "$url;charset=utf-8" else url)
                addHeader("Access-Control-Allow-Origin", "*")
            }
        } else {
            res = Response(Response.Status.RANGE_NOT_SATISFIABLE, null, null, -1)
        }
        return res
    }

    /**
     * skip may return 0 before the end of the stream. In that case one byte is read instead, which
     * either makes progress or detects end of stream and stops early.
     */
    private fun skipFully(input: InputStream, count: Long) {
        var remaining = count
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) remaining -= skipped
            else if (input.read() == -1) break
            else remaining--
        }
    }

    /**
     * Without a range, the full stream is opened through openStream. With a range, the range
     * string is passed to openThumbnailStream. If no storage is created for the account, the
     * result is null and the caller answers 404.
     */
    private fun openCloudStream(account: Account,path:String,range:String?):InputStream?{
        val storage = CloudStorage.factory.create(account)
        return if (range == null) storage?.openStream(path) else storage?.openThumbnailStream(path,range)
    }

    /**
     * Registering the same uri again replaces the earlier entry.
     */
    fun registerFile(uri: String, filePath: String, mime: String, length: Long) {
        sources[uri] = Triple(filePath, mime, length)
    }

    fun register(uri: String, filePath: String, mime: String, length: Long) = registerFile(uri, filePath, mime, length)

    /** The address players open for a registered uri (which starts with "/"). */
    fun getUrl(uri: String): String = "http://127.0.0.1:$listeningPort$uri"

    /**
     * A null request or an unregistered uri gets a 404. Plain file paths must exist on disk, while
     * every other scheme is only checked when it is actually opened.
     */
    override fun serve(httpRequest: Request?): Response {
        if (httpRequest == null) return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
        val uuid = httpRequest.uri
        var count: Triple<String, String, Long>? = null
        if (uuid != null)
            count = sources[uuid]
        if (count != null) {
            val filePath = count.first
            if (filePath.startsWith("cloud://") || filePath.startsWith("archive://") || NetworkUtils.isSmbOrFtpPath(filePath) || filePath.startsWith("http") || filePath.startsWith("content://") || filePath.startsWith("file:///") || File(filePath).exists()) {
                var range: String? = null
                // The header key is compared exactly against lowercase "range", so a key with
                // different casing counts as a request with no range.
                for (key in httpRequest.headers.keys) {
                    if ("range" == key) {
                        range = httpRequest.headers[key]
                    }
                }
                // Only IOException is caught here, and it is turned into a 404. SmbDenyException
                // and UnknownHostException each also post a toast from the Main dispatcher. Any
                // other exception propagates out of serve.
                return try {
                if (range == null)
                    buildFullResponse(filePath,count)
                else
                    buildRangeResponse(filePath,count,range)
                } catch (e: IOException) {
                    if (e is SmbDenyException) {
                        GlobalScope.launch(Dispatchers.Main) {
                            ToastUtils2.show(R.string.p1)
                        }
                    }else if (e is UnknownHostException){
                        GlobalScope.launch(Dispatchers.Main) {
                            ToastUtils2.show(R.string.nm)
                        }
                    }
                    Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
                }
            } else {
                return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
            }
        }
        return Response(Response.Status.NOT_FOUND, "text/plain", ByteArrayInputStream("File not found".toByteArray()), -1)
    }
}
