/*
 * Adapts CloudStorage to a OneDrive drive through Microsoft Graph REST paths. Most operations
 * build a URL with GraphRequests.buildUrl, add headers taken from the account's GraphClient, send
 * the call through HttpClient and read the JSON reply. Listing pages through the children of a
 * folder in fetchChildren and turns each item into a OneDriveFile with parseItem. Uploads send
 * small files as one request and larger ones through an upload session, fed chunk by chunk to
 * uploadChunk, with optional throttling that resizes each chunk. The GraphClient is resolved once
 * per helper in init and reused by every request.
 */
package auth

import android.accounts.Account
import android.annotation.SuppressLint
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import app.cloud.CloudFile
import app.cloud.CloudStorage
import app.cloud.CloudStorage.ProgressListener
import app.util.FileUtil
import app.util.HttpClient.INSTANCE as HttpClient
import app.util.IoUtils
import files.fileexplorer.filemanager.R
import filemanger.manager.iostudio.manager.MyApplication
import format2.ToastUtils2
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone
import okhttp3.internal.http2.StreamResetException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import androidx.arch.core.util.Function

/**
 * Bound to one Account, whose name is also passed to the GraphClient and to login as the account
 * hint.
 */
class OneDriveHelper(account: Account) : CloudStorage(account) {

    private val account: Account = account // 存储属性
    /**
     * Set once in init; every request takes its headers from this client's session.
     */
    private val client: GraphClient

    init {
        // A GraphClient saved for the account is reused. Otherwise one is built with a fresh
        // TokenCache and saved, so later helpers for the same account share it.
        var graphClient = GraphClient.find(account)
        if (graphClient == null) {
            graphClient = GraphClient(MyApplication.helper.getInstance(), "YOUR_ONEDRIVE_CLIENT_ID",
                listOf("offline_access", "Files.ReadWrite.All"), account.name, TokenCache())
            GraphClient.save(account, graphClient)
        }
        client = graphClient
    }

    /**
     * Returns at once: logout runs on Dispatchers.IO in GlobalScope. If no client is saved for the
     * account, a new one is built only to log out. Listener events are ignored and errors are only
     * printed.
     */
    override fun revokeAccess(activity: FragmentActivity?, account: Account) {
        GlobalScope.launch(Dispatchers.IO) {
            val cache = TokenCache()
            try {
                (GraphClient.find(account) ?:
                    GraphClient(MyApplication.helper.getInstance(), "YOUR_ONEDRIVE_CLIENT_ID",
                    listOf("offline_access", "Files.ReadWrite.All"),
                    account.name, cache))
                    .logout(object : ConnectionListener {
                        override fun onEvent(state: ConnectionState?, response: AuthResponse?, extraData: Any?) {
                        }
                        override fun onError(error: AuthException?, extraData: Any?) {
                            error?.printStackTrace()
                        }
                    })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Asks for User.Read on top of the scopes given in init. then gets true only on CONNECTED.
     * NOT_CONNECTED with extraData == true starts login again recursively. Errors are only
     * printed, so then is never called with false.
     */
    override fun requestAuthorization(activity: Activity, then: Function<Boolean, Unit?>?) {
        try {
            this.client.login(activity, listOf("offline_access", "Files.ReadWrite.All",
                "User.Read"), null, account.name, object : ConnectionListener {
                override fun onEvent(state: ConnectionState?, response: AuthResponse?, extraData: Any?) {
                    if (state == ConnectionState.CONNECTED) {
                        then?.apply(true)
                    } else if (state == ConnectionState.NOT_CONNECTED && extraData is Boolean && extraData) {
                        requestAuthorization(activity, then)
                    }
                }
                override fun onError(error: AuthException?, extraData: Any?) {
                    error?.printStackTrace()
                }
            })
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
    /**
     * Sharing is reported as supported exactly while the client's session is valid.
     */
    override fun supportsSharing(): Boolean = client.getSession().isValid()

    /**
     * A null dirId lists the drive root. dirId is passed on as the parent, so for root items
     * parseItem falls back to each item's parentReference.
     */
    override fun listFiles(dirId: String?): List<CloudFile> {
        val files = ArrayList<CloudFile>()
        val url = if (dirId == null) GraphRequests.buildUrl("/drive/root/children")
        else GraphRequests.buildUrl("/drive/items/${dirId}/children")
        val items = fetchChildren(url)
        for (item in items) {
            files.add(parseItem(item, dirId))
        }
        return files
    }

    override fun listRootFiles(): List<CloudFile>? = null

    /**
     * Passes no parent, so the parent id comes from the item's parentReference, if present.
     */
    override fun getFile(fileId: String): CloudFile? {
        val url = GraphRequests.buildUrl("/drive/items/${fileId}")
        val response = HttpClient.getText(url, null, GraphRequests.getAuthHeaders(client))
        val item = JSONObject(response)
        return parseItem(item, null)
    }

    /**
     * With conflictBehavior "replace", an existing item of the same name is replaced. Returns ""
     * if the reply has no id, since optString defaults to "".
     */
    override fun createFolder(dirName: String, dirId: String?): String {
        val url = if (dirId == null) GraphRequests.buildUrl("/drive/root/children")
        else GraphRequests.buildUrl("/drive/items/${dirId}/children")
        val data = JSONObject()
        data.put("name", dirName)
        data.put("folder", JSONObject())
        data.put("@microsoft.graph.conflictBehavior", "replace")
        val requestBody = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val response = HttpClient.putText(url, requestBody, GraphRequests.getAuthHeaders(client))
        val item = JSONObject(response)
        return item.optString("id")
    }

    /**
     * The body streams straight from inputStream with no declared length. use closes the stream
     * after the request. Returns true unless the request throws.
     */
    override fun createFile(id: String, name: String, inputStream: InputStream?, mime: String?, dirId: String?, listener: ProgressListener?): Boolean {
        if (inputStream == null) {
            throw IOException("InputStream is null")
        }
        inputStream.use {
            val url = GraphRequests.buildUrl("/drive/items/${id}/content")
            val requestBody = object : RequestBody() {
                override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()
                override fun writeTo(sink: BufferedSink) {
                    inputStream.source().use { source ->
                        sink.writeAll(source)
                    }
                }
            }
            HttpClient.patchText(url, requestBody, GraphRequests.getAuthHeaders(client))
        }
        return true
    }

    /**
     * Sends only a JSON body carrying the new name to the item's URL.
     */
    override fun writeContent(id: String, fileName: String) {
        val url = GraphRequests.buildUrl("/drive/items/${id}")
        val data = JSONObject()
        data.put("name", fileName)
        val requestBody = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
        HttpClient.postText(url, requestBody, GraphRequests.getAuthHeaders(client))
    }

    /**
     * Returns the new item's id on the single-request path and "" on the upload-session path.
     */
    override fun uploadFile(name: String, size: Long, inputStream: InputStream?, mime: String?, dirId: String?, listener: ProgressListener?, sendThrottling: Boolean): String {
        // Files up to UploadFileLimit bytes go as one request to the path-addressed content URL
        // under dirId, or under root when dirId is null.
        if (size <= UploadFileLimit) {
            val url = if (dirId == null) GraphRequests.buildUrl("/drive/root:/${name}:/content")
            else GraphRequests.buildUrl("/drive/items/${dirId}:/${name}:/content")
            if (inputStream != null) {
                return inputStream.use {
                    val requestBody = object : RequestBody() {
                        override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()
                        override fun writeTo(sink: BufferedSink) {
                            val src = inputStream.source()
                            val buffer = Buffer()
                            var total = 0L
                            var read: Long
                            // Reports a running total after each read of up to 8192 bytes. For a
                            // 20000-byte stream, onBytes gets 8192, 16384, then 20000.
                            while (src.read(buffer, 8192).also { read = it } != -1L) {
                                sink.write(buffer, read)
                                total += read
                                listener?.onBytes(total)
                            }
                        }
                    }
                    val response = HttpClient.patchText(url, requestBody, GraphRequests.getAuthHeaders(client))
                    val item = JSONObject(response)
                    item.optString("id")
                }
            } else {
                // A null stream uploads an empty body, so an empty file is created under that
                // name.
                val requestBody = object : RequestBody() {
                    override fun contentType(): MediaType? = mime?.toMediaTypeOrNull()
                    override fun writeTo(sink: BufferedSink) {
                        sink.writeUtf8("")
                    }
                }
                val response = HttpClient.patchText(url, requestBody, GraphRequests.getAuthHeaders(client))
                val item = JSONObject(response)
                return item.optString("id")
            }
        } else {
            // Larger files first open an upload session. If the reply lacks uploadUrl, nothing is
            // sent and the method returns "".
            val url = if (dirId == null) GraphRequests.buildUrl("/drive/root:/${name}:/createUploadSession")
            else GraphRequests.buildUrl("/drive/items/${dirId}:/${name}:/createUploadSession")
            val data = JSONObject()
            val item = JSONObject()
            item.put("name", name)
            item.put("@microsoft.graph.conflictBehavior", "replace")
            data.put("item", item)
            val requestBody = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val response = HttpClient.putText(url, requestBody, GraphRequests.getAuthHeaders(client))
            val uploadSession = JSONObject(response)
            if (uploadSession.has("uploadUrl")) {
                val uploadUrl = uploadSession.getString("uploadUrl")
                // The first chunk uses the throttled size when throttling, else the default size.
                // Later chunks may be resized below.
                var chunkDataSize = if (sendThrottling) ChunkDataSizeThrottling
                else ChunkDataSizeDefault
                // A stream is required on this path, but it is checked only after the session is
                // created.
                inputStream ?: throw IllegalArgumentException("")
                val bufferedInputStream: InputStream = BufferedInputStream(inputStream)
                var nCurrentChunkSize: Long
                val byteStream: ByteArrayOutputStream = ByteArrayOutputStream()
                var range = 0L
                // range counts bytes already sent. It is both the next chunk's offset and the
                // value reported to the listener.
                while (range < size) {
                    // buff is scratch space. Each read lands at offset 0 and is copied into
                    // byteStream, which gathers the chunk.
                    val bytes = ByteArray(chunkDataSize).also { buff ->
                        val chunkStartTimeInSeconds = System.currentTimeMillis()
                        var x = 0
                        nCurrentChunkSize = 0
                        // Each read asks only for what the chunk still lacks, so a chunk never
                        // exceeds chunkDataSize. For a 1966080-byte chunk, if the first read
                        // returns 8192 bytes, the next asks for 1957888. The loop also ends when
                        // read returns -1 at end of stream.
                        while (bufferedInputStream.read(buff, 0, chunkDataSize - nCurrentChunkSize.toInt()).also { x = it } >= 0) {
                            byteStream.write(buff, 0, x)
                            nCurrentChunkSize += x.toLong()
                            if (nCurrentChunkSize >= chunkDataSize) {
                                break
                            }
                        }
                        // lazy defers the clock reading until the check below. Without throttling,
                        // && skips it entirely. Integer division gives whole seconds, so 1.9 s
                        // counts as 1.
                        val chunkUploadDurationSeconds by lazy {
                            (System.currentTimeMillis() - chunkStartTimeInSeconds) / 1000
                        }
                        // When throttling, scale the next chunk by how fast this one was read
                        if (sendThrottling && chunkUploadDurationSeconds < ChunkUploadTimeout) {
                            // For example, 2 s gives 327680 * (5 - 2) = 983040 bytes and 0 s gives
                            // 327680 * 5 = 1638400. At 5 s or more the size stays as it was.
                            chunkDataSize = (ChunkDataSizeThrottling * (ChunkUploadTimeout - chunkUploadDurationSeconds)).toInt()
                        }
                    }
                    // An empty chunk means the stream ended before size bytes were read. The loop
                    // stops instead of sending a zero-length range.
                    if (byteStream.size() > 0) {
                        val chunkData = byteStream.toByteArray()
                        uploadChunk(sendThrottling, uploadUrl, range, size, chunkData)
                    } else {
                        break
                    }
                    // Advancing by the bytes actually sent makes the next Content-Range start
                    // right after this chunk. byteStream must be reset afterwards, or the next
                    // chunk would resend these bytes.
                    range += byteStream.size()
                    byteStream.reset()
                    listener?.onBytes(range)
                }
            }
        }
        // Reached only on the session path: either the session had no uploadUrl, or the upload
        // loop has finished.
        IoUtils.closeQuietly(inputStream)
        return ""
    }

    override fun deleteFile(id: String) {
        val url = GraphRequests.buildUrl("/drive/items/${id}")
        // The reply text is not examined; failures surface only as exceptions from HttpClient.
        HttpClient.deleteText(url, null, GraphRequests.getAuthHeaders(client))
    }

    /**
     * Uses getHeaders(client, false) rather than getAuthHeaders. A null stream becomes an
     * IOException. The caller must close the returned stream.
     */
    override fun openStream(id: String): InputStream {
        val url = GraphRequests.buildUrl("/drive/items/${id}/content")
        return HttpClient.getStream(url, null, GraphRequests.getHeaders(client, false)) ?: throw IOException("Get inputStream error")
    }

    /**
     * range is sent verbatim as the HTTP Range header on the file's own content, so only that byte
     * span is fetched. For example, "bytes=0-65535" asks for the first 64 KiB.
     */
    override fun openThumbnailStream(id: String, range: String): InputStream? {
        val url = GraphRequests.buildUrl("/drive/items/${id}/content")
        val headers = GraphRequests.getHeaders(client, false)
        headers.put("Range", range)
        return HttpClient.getStream(url, null, headers) ?: throw IOException("Get inputStream error")
    }

    override fun openExportStream(id: String, mimeType: String): InputStream? = null

    override fun getRevision(folderId: String): Int {
        val url = GraphRequests.buildUrl("/drive/items/${folderId}/children")
        val p = HashMap<String, String>()
        p.put("count", "true")
        val response = HttpClient.getText(url, p, GraphRequests.getAuthHeaders(client))
        val data = JSONObject(response)
        if (data.has("error")) {
            val e = data.getJSONObject("error")
            throw parseError(e)
        }
        return data.optInt("@odata.count")
    }

    /**
     * Sends the new name and the target parent id to the item's copy path.
     */
    override fun updateMetadata(id: String, name: String, dirId: String) {
        val url = GraphRequests.buildUrl("/drive/items/${id}/copy")
        val data = JSONObject()
        data.put("name", name)
        val parentReference = JSONObject()
        parentReference.put("id", dirId)
        data.put("parentReference", parentReference)
        val body = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
        HttpClient.putText(url, body, GraphRequests.getHeaders(client, false))
    }

    /**
     * Only an UnknownHostException, or an IOException whose message contains "NetworkError", shows
     * the network toast. All other exceptions pass silently. The toast is posted to
     * Dispatchers.Main because callers may be on a background thread.
     */
    override fun handleException(exception: Exception) {
        if (exception is UnknownHostException ||
            (exception is IOException && exception.message?.contains("NetworkError") == true)) {
            GlobalScope.launch(Dispatchers.Main) {
                ToastUtils2.show(R.string.nm)
            }
        }
    }

    /**
     * Progress values from copyWithProgress are forwarded unchanged. The input stream is closed
     * here. outputStream stays open for the caller.
     */
    override fun downloadFile(id: String, outputStream: OutputStream, listener: ProgressListener?) {
        val inputStream = openStream(id)
        IoUtils.copyWithProgress(inputStream, outputStream, object : IoUtils.ProgressListener {
            override fun onProgress(bytes: Long) {
                listener?.onBytes(bytes)
            }
        })
        IoUtils.closeQuietly(inputStream)
    }

    override fun exportFile(id: String, mimeType: String, outputStream: OutputStream, listener: ProgressListener?) = Unit

    /**
     * Fields missing from the JSON keep OneDriveFile's defaults. A folder's revision is its
     * childCount. A file's mime comes from the file facet, or is guessed from the title when that
     * is blank.
     */
    private fun parseItem(item: JSONObject, parentId: String?): OneDriveFile {
        val file = OneDriveFile()
        file.setStorage(this)
        var parent = parentId
        if (parent == null) {
            val reference = item.optJSONObject("parentReference")
            if (reference != null) {
                parent = reference.optString("id")
                // A blank parentReference id is stored as null, not as "".
                if (parent.isNullOrBlank()) {
                    parent = null
                }
            }
        }
        file.parentId = parent
        if (item.has("id")) {
            file.id = item.getString("id")
        }
        if (item.has("size")) {
            file.size = item.getLong("size")
        }
        if (item.has("name")) {
            file.title = item.getString("name")
        }
        if (item.has("folder")) {
            file.isDir = true
            val folder = item.getJSONObject("folder")
            if (folder.has("childCount")) {
                file.revision = folder.getInt("childCount")
            }
        } else if (item.has("file")) {
            val f = item.getJSONObject("file")
            val mime = f.optString("mimeType")
            file.mime = if (mime.isNotBlank()) mime else FileUtil.getMimeType(file.title)
        }
        if (item.has("lastModifiedDateTime")) {
            val time = item.getString("lastModifiedDateTime")
            file.time = parseTime(time)
        }
        // cTag is preferred over eTag when both are present.
        if (item.has("cTag")) {
            file.revisionId = item.getString("cTag")
        } else if (item.has("eTag")) {
            file.revisionId = item.getString("eTag")
        }
        // Only the first thumbnail set's "small" url is kept.
        if (item.has("thumbnails")) {
            val thumbnails: JSONArray = item.getJSONArray("thumbnails")
            if (thumbnails.length() >= 1) {
                val thumbnail: JSONObject = thumbnails.getJSONObject(0)
                if (thumbnail.has("small")) {
                    val `object`: JSONObject = thumbnail.getJSONObject("small")
                    if (`object`.has("url")) {
                        file.thumbnailUrl = `object`.getString("url")
                    }
                }
            }
        }
        return file
    }

    private fun fetchChildren(url: String): List<JSONObject> {
        val list = ArrayList<JSONObject>()
        val p = HashMap<String, String>()
        p.put("top", "1000")
        p.put("expand", "thumbnails")
        val response = HttpClient.getText(url, p, GraphRequests.getAuthHeaders(client))
        val data = JSONObject(response)
        if (data.has("error")) {
            val e = data.getJSONObject("error")
            throw parseError(e)
        }
        if (data.has("value")) {
            val array: JSONArray = data.getJSONArray("value")
            val size = array.length()
            for (index in 0 until size) {
                val item: JSONObject = array.getJSONObject(index)
                list.add(item)
            }
        }
        if (data.has("@odata.nextLink")) {
            val nextUrl = data.getString("@odata.nextLink")
            list.addAll(fetchChildren(nextUrl))
        }
        return list
    }

    /**
     * Wraps the Graph error message, or "Unknown" when the error has no message.
     */
    private fun parseError(data: JSONObject): AuthException {
        if (data.has("message")) {
            return AuthException(data.getString("message"))
        }
        return AuthException("Unknown")
    }

    /**
     * Sends one chunk with explicit range headers. At offset 0, a 327680-byte chunk of a
     * 1000000-byte file gives Content-Length 327680 and Content-Range "bytes 0-327679/1000000".
     */
    private fun uploadChunk(sendThrottling: Boolean, uploadUrl: String, offset: Long, totalSize: Long, chunkData: ByteArray) {
        val partLength = chunkData.size
        val rangeFrom = offset
        val rangeTo = offset + partLength - 1
        val headers = GraphRequests.getHeaders(client, false)
        headers.put("Content-Length", ((rangeTo - rangeFrom) + 1).toString())
        headers.put("Content-Range", "bytes $rangeFrom-$rangeTo/$totalSize")
        headers.put("Content-Type", "application/octet-stream")
        try {
            // Throttled uploads use ByteArrayRequestBody, which declares its length. The other
            // path uses OkHttp's byte-array body.
            if (sendThrottling) {
                val requestBody = ByteArrayRequestBody(chunkData)
                HttpClient.patchText(uploadUrl, requestBody, headers)
            } else {
                val requestBody = chunkData.toRequestBody()
                HttpClient.patchText(uploadUrl, requestBody, headers)
            }
        } catch (e: Exception) {
            // A StreamResetException, or a message containing "code=416", is only logged, and the caller
            // goes on to the next chunk. Any other exception aborts the upload.
            if (e is StreamResetException) {
                e.printStackTrace()
            } else {
                val message = e.message
                if (message != null && message.contains("code=416")) {
                    e.printStackTrace()
                } else {
                    throw e
                }
            }
        }
    }

    /**
     * Expects UTC timestamps with exactly three fractional digits. A timestamp without ".SSS"
     * throws ParseException, which is printed, and the method returns 0. A null Date also gives 0.
     */
    private fun parseTime(s: String): Long {
        try {
            @SuppressLint("SimpleDateFormat")
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            format.timeZone = TimeZone.getTimeZone("UTC")
            val date = format.parse(s)
            return date?.time ?: 0L
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Declares the exact byte count as content length and no content type. It copies the array
     * into the sink's output stream through buffered streams.
     */
    private class ByteArrayRequestBody(private val bytes: ByteArray) : RequestBody() {
        override fun contentType(): MediaType? = null
        override fun contentLength(): Long = bytes.size.toLong()
        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            val outputStream: OutputStream = sink.outputStream()
            val inputStream: InputStream = BufferedInputStream(ByteArrayInputStream(bytes))
            IoUtils.copy(inputStream, BufferedOutputStream(outputStream))
            IoUtils.closeQuietly(inputStream)
        }
    }

    companion object {
        // Files up to this size are uploaded with a single request
        private const val UploadFileLimit = 4194304L
        /**
         * Size of every chunk when throttling is off (1920 KiB).
         */
        private const val ChunkDataSizeDefault = 1966080
        /**
         * First chunk size when throttling is on (320 KiB), and the base that later throttled
         * chunk sizes are scaled from.
         */
        private const val ChunkDataSizeThrottling = 327680
        // Target seconds per chunk when throttling
        private const val ChunkUploadTimeout = 5L
    }
}
