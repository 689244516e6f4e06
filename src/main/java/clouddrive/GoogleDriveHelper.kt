/*
 * Implements the CloudStorage operations for one Android account on top of the Google Drive v3
 * client, which is built once in the constructor with an OAuth2 credential and three-minute
 * timeouts. Each operation sends one Drive request, except the listing and counting helpers, which
 * follow nextPageToken recursively. Drive File metadata is turned into DriveFile objects by
 * toDriveItem, which reads and updates a thumbnail cache in the companion object that every
 * instance shares. Upload progress is reported in bytes and download or export progress as a
 * fraction. onError shows a toast on the main thread for network failures only.
 */
package clouddrive

import android.accounts.Account
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import app.cloud.CloudFile
import app.cloud.CloudStorage
import app.cloud.CloudStorage.ProgressListener
import app.util.FileUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.InputStreamContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap

class GoogleDriveHelper(account: Account) : CloudStorage(account) {

    companion object {
        /**
         * Maps a Drive file id to the last thumbnailVersion seen and its thumbnail link. It is
         * created on first access and held in the companion, so it lasts for the process and is
         * shared by all helper instances.
         */
        val cache: HashMap<String, Pair<Long, String>> by lazy { HashMap<String, Pair<Long, String>>() }
    }


    private val drive: Drive

    init {
        // Built eagerly from the application context, so every request made by this instance uses
        // the credential for the account passed in.
        this.drive = buildDrive(MyApplication.getInstance(), account)
    }

    override fun createFile(
        id: String,
        name: String,
        inputStream: InputStream?,
        mimeType: String?,
        description: String?,
        progressListener: ProgressListener?
    ): Boolean {
        // Despite the method name, this sends an update to the existing file id rather than a
        // create. The metadata carries only name and mimeType, and null fields are left out of the
        // request body by the client library.
        val gDriveFile = File()
        gDriveFile.mimeType = mimeType
        gDriveFile.name = name
        var updateRequest: Drive.Files.Update?
        if (inputStream != null) {
            val mediaContent = InputStreamContent(
                mimeType,
                inputStream
            )
            updateRequest = drive.files().update(id, gDriveFile, mediaContent)
            if (updateRequest == null) {
                updateRequest = drive.files().update(id, gDriveFile)
            }
        } else {
            updateRequest = drive.files().update(id, gDriveFile)
        }
        if (progressListener != null) {
            val uploader = updateRequest.mediaHttpUploader
            val withListener = uploader.setProgressListener { onCreateProgress(progressListener, it) }
            // 1024 * 256 = 262144 bytes; MediaHttpUploader requires chunk sizes that are multiples
            // of 256 KiB.
            withListener.setChunkSize(1024 * 256)
        }
        // Any failure surfaces as an exception from execute, so the true result is only reached
        // after the request succeeds.
        updateRequest.execute()
        return true
    }

    private fun onCreateProgress(progressListener: ProgressListener, event: MediaHttpUploader) {
        // Only in-progress events are forwarded; initiation and completion states are ignored.
        if (event.uploadState === MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS) {
            progressListener.onBytes(event.numBytesUploaded)
        }
    }

    override fun openStream(id: String): InputStream {
        return drive.files().get(id).executeMediaAsInputStream()
    }

    override fun openExportStream(id: String, mimeType: String): InputStream? {
        return drive.files().export(id, mimeType).executeMediaAsInputStream()
    }

    override fun downloadFile(
        id: String,
        outputStream: OutputStream,
        progressListener: ProgressListener?
    ) {
        val download = drive.files().get(id)
        progressListener?.let {
            download.mediaHttpDownloader.setProgressListener {
                onDownloadProgress(progressListener, it)
            }.setChunkSize(1024 * 512)
        }
        download.executeMediaAndDownloadTo(outputStream)
    }

    override fun getRevision(folderId: String): Int {
        // The number of direct children stands in for a folder revision, so adding or removing a
        // child changes the value, while editing a child in place does not.
        return countChildren(folderId, null)
    }

    override fun createFolder(dirName: String, parentId: String?): String {
        // A null parent places the folder under the "root" alias of My Drive.
        val parents = if (parentId == null) listOf("root") else listOf(parentId)
        val metadata = File()
            .setParents(parents)
            .setMimeType("application/vnd.google-apps.folder")
            .setName(dirName)
        val file = drive.files().create(metadata).execute()
        return file.id
    }

    override fun uploadFile(
        name: String,
        fileSize: Long,
        inputStream: InputStream?,
        mimeType: String?,
        parentId: String?,
        progressListener: ProgressListener?,
        autoRename: Boolean
    ): String {
        val parents = if (parentId == null) listOf("root") else listOf(parentId)
        val gDriveFile = File()
            .setParents(parents)
            .setMimeType(mimeType)
            .setName(name)
        var requestCall: Drive.Files.Create?
        if (inputStream != null) {
            val mediaContent = InputStreamContent(
                mimeType,
                inputStream
            )
            requestCall = drive.files().create(gDriveFile, mediaContent)
            if (requestCall == null) {
                requestCall = drive.files().create(gDriveFile)
            }
        } else {
            requestCall = drive.files().create(gDriveFile)
        }
        progressListener?.let {
            requestCall.mediaHttpUploader.setProgressListener {
                onUploadProgress(progressListener, it)
            }.setChunkSize(1024 * 256)
        }
        // Returns the id assigned by Drive; the autoRename and fileSize arguments are not read
        // here.
        val uploadedFile = requestCall.execute() as File
        return uploadedFile.id
    }

    override fun writeContent(id: String, fileName: String) {
        val file = File()
        file.name = fileName
        // Sends only a metadata change to the name; no media content is attached.
        drive.files().update(id, file).execute()
    }

    override fun signOut(fragmentActivity: FragmentActivity?, account: Account) {
        if (fragmentActivity != null) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .setAccountName(account.name)
                .build()
            val mGoogleSignInClient = GoogleSignIn.getClient(fragmentActivity, gso)
            // Both calls return Tasks that are not awaited. Nothing happens when no activity is
            // given.
            mGoogleSignInClient.signOut()
            mGoogleSignInClient.revokeAccess()
        }
    }

    override fun listRootFiles(): List<CloudFile?>? {
        val result = listSharedWithMe(null)
        val response = result?.map { it.toDriveItem() }
        // An empty list is returned when Drive gives no files, so callers never receive null from
        // here.
        return response ?: ArrayList<CloudFile?>()
    }

    override fun listFiles(parentId: String?): List<CloudFile> {
        // A null parent id lists the top of My Drive.
        val id = if (parentId == null) "root" else parentId
        val files = ArrayList<CloudFile>()
        if ("root" == id) {
            run {
                // At the root, a synthetic folder with the id "SHARE_DRIVE" is added in front of
                // the real children. It is marked shared, readable and a directory so the UI can
                // show it as a folder.
                val file = DriveFile()
                file.isShared = true
                file.isDirectory = true
                file.setStorage(this)
                file.fileId = "SHARE_DRIVE"
                file.name = MyApplication.getInstance().getString(R.string.st)
                file.mimeType = "application/vnd.google-apps.folder"
                file.canRead = true
                files.add(file)
            }
        }
        listChildren(id, null)?.let {
            it.forEach { item ->
                files.add(item.toDriveItem())
            }
        }
        return files
    }


    override fun getFile(fileId: String): CloudFile {
        val file = drive.files().get(fileId)
            .setFields("id, name, size, mimeType, parents")
            .execute()
        return file.toDriveItem()
    }


    override fun updateMetadata(id: String, name: String, dirId: String) {
        val newName = File()
        newName.name = name
        newName.setParents(listOf(dirId))
        // Sends a copy request that gives the new file this name and dirId as its only parent.
        drive.files().copy(id, newName).execute()
    }

    override fun deleteFile(id: String) {
        drive.files().delete(id).execute()
    }

    override fun onError(exception: Exception) {

        // UnknownHostException, or any IOException whose message contains "NetworkError", triggers
        // the toast; all other exceptions are ignored here.
        if (exception is UnknownHostException || (exception is IOException && exception.message?.contains(
                "NetworkError"
            ) == true)
        ) {
            // The toast must be posted from the main thread, and this method may be called from a
            // worker.
            GlobalScope.launch(Dispatchers.Main) {
                ToastUtils2.show(R.string.nm)
            }
        }
    }

    private fun File.toDriveItem(): DriveFile {
        val driveFile = DriveFile()
        driveFile.setStorage(this@GoogleDriveHelper)
        driveFile.fileId = id
        driveFile.isDirectory = mimeType == "application/vnd.google-apps.folder"
        // Only the first parent is kept; a file with no parents list gets a null parentId.
        driveFile.parentId = parents?.get(0)
        // Missing size, modifiedTime and version fall back to 0, so folders and Google Docs types
        // report size 0 and version "0".
        driveFile.size = getSize() ?: 0L
        driveFile.mimeType = mimeType
        driveFile.name = name
        driveFile.webUrl = webViewLink
        driveFile.lastModified = modifiedTime?.value ?: 0L
        driveFile.version = (version ?: 0L).toString()
        // Roles with edit rights set both flags and commenter or reader sets read only. Unknown
        // roles, or a null permissions list, leave the DriveFile defaults unchanged.
        permissions?.forEach { permission ->
            when (permission.role) {
                "organizer", "writer", "owner", "fileOrganizer" -> {
                    driveFile.canRead = true
                    driveFile.canWrite = true
                }
                "commenter", "reader" -> driveFile.canRead = true
            }
        }
        if (thumbnailVersion != null && (FileUtil.isImage(name) || FileUtil.isVideo(name))) {
            // Reuse the cached thumbnail link unless Drive reports a newer thumbnail version
            val cached = cache[id]
            val cachedVersion = cached?.first ?: 0L
            // Example: cached version 3, Drive reports 5 with a non-empty link, so (5, link) is
            // stored and used. If Drive reports 3 again, the cached link is reused. With no entry,
            // cachedVersion is 0, so any positive version with a link is stored.
            if (thumbnailVersion > cachedVersion && !TextUtils.isEmpty(thumbnailLink)) {
                cache[id] = Pair(thumbnailVersion, thumbnailLink)
                driveFile.thumbnailUrl = thumbnailLink
            } else {
                driveFile.thumbnailUrl = cached?.second
            }
        } else if (driveFile.isDirectory) {
            // Folders without a thumbnail get an icon path built from the icon host and the folder
            // mimeType.
            driveFile.thumbnailUrl = app.cloud.CloudHosts.googleIcons() + "/64/type/" + mimeType
        }
        return driveFile
    }

    private fun listSharedWithMe(pageToken: String?): List<File>? {
        val service = drive
        // Each page holds at most 1000 items; nextPageToken drives a recursive call, so 2500
        // shared files take three requests and three levels of recursion.
        val result = service.files().list()
            .setQ("trashed = false and sharedWithMe = true")
            .setFields("files(id, name, size, modifiedTime, mimeType, parents, thumbnailLink, permissions, webViewLink, version), nextPageToken")
            .setPageSize(1000)
            .setPageToken(pageToken)
            .setSpaces("drive").execute()
        val nextPageToken = result.nextPageToken
        val list = result.files
        if (nextPageToken != null) {
            val subFiles = listSharedWithMe(nextPageToken)
            if (subFiles != null) {
                // Later pages are appended to the first page's list, which keeps Drive's order
                // across pages.
                list.addAll(subFiles)
            }
        }
        return list
    }

    private fun listChildren(folderId: String?, pageToken: String?): List<File>? {
        val service = drive
        // The query excludes trashed items and asks for thumbnailVersion, which toDriveItem needs
        // to decide whether to refresh the cached thumbnail link.
        val result = service.files().list()
            .setQ("'$folderId' in parents and trashed = false")
            .setFields("files(id, name, size, modifiedTime, mimeType, parents, thumbnailLink, thumbnailVersion, permissions, webViewLink, version), nextPageToken")
            .setPageSize(1000)
            .setPageToken(pageToken)
            .setSpaces("drive").execute()
        val nextPageToken = result.nextPageToken
        val list = result.files
        if (nextPageToken != null) {
            val subFiles = listChildren(folderId, nextPageToken)
            if (subFiles != null) {
                list.addAll(subFiles)
            }
        }
        return list
    }

    private fun countChildren(folderId: String?, pageToken: String?): Int {
        val service = drive
        // Unlike listChildren, this query has no trashed filter, so trashed children are included
        // in the count.
        val result = service.files().list()
            .setQ("'$folderId' in parents")
            .setSpaces("drive")
            .setPageSize(1000)
            .setPageToken(pageToken)
            .execute()
        var count = result.files.size
        val nextPageToken = result.nextPageToken
        if (nextPageToken != null) {
            // Example: pages of 1000, 1000 and 500 give 1000 + (1000 + 500) = 2500.
            count += countChildren(folderId, nextPageToken)
        }
        return count
    }

    private fun buildDrive(context: Context, account: Account): Drive {
        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            setOf(DriveScopes.DRIVE)
        )

        // The selected account decides whose token is fetched for each request.
        credential.setSelectedAccount(account)
        val transport: HttpTransport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport()
        val jsonFactory = com.google.api.client.json.gson.GsonFactory()
        // The credential is wrapped rather than passed directly, so every request gets both the
        // auth setup and the timeouts.
        val httpRequestInitializer: HttpRequestInitializer = withTimeouts(credential)
        val drive = Drive.Builder(transport, jsonFactory, httpRequestInitializer).setRootUrl(app.cloud.CloudHosts.googleApis())
            .setApplicationName(MyApplication.getInstance().getStringById(R.string.bu)).build()
        return drive
    }

    private fun withTimeouts(credential: HttpRequestInitializer): HttpRequestInitializer {
        return HttpRequestInitializer { request ->
            applyTimeouts(
                credential,
                request
            )
        }
    }

    @Throws(IOException::class)
    private fun applyTimeouts(credential: HttpRequestInitializer, request: HttpRequest) {
        // The credential initializes first so its auth handling is in place; the timeouts are then
        // set on the same request.
        credential.initialize(request)
        // 180 * 1000 = 180000 ms, that is, three minutes for both connect and read.
        request.setConnectTimeout(180 * 1000)
        request.setReadTimeout(180 * 1000)
    }


    override fun openThumbnailStream(id: String, range: String): InputStream {
        val file = drive.files().get(id)
        val headers = HttpHeaders()
        // The range string is sent unchanged as the HTTP Range header, so the server returns only
        // those bytes of the file media.
        headers.setRange(range)
        file.requestHeaders = headers
        return file.executeMediaAsInputStream()
    }

    private fun onDownloadProgress(progressListener: ProgressListener, event: MediaHttpDownloader) {
        if (event.downloadState == MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS) {
            // MediaHttpDownloader reports progress as a fraction from 0.0 to 1.0, and that value
            // is passed on as is.
            progressListener.onPercent(event.progress)
        }
    }

    private fun onUploadProgress(progressListener: ProgressListener, event: MediaHttpUploader) {
        when (event.uploadState) {
            // Matches onCreateProgress: only in-progress events reach the listener, as bytes
            // uploaded so far.
            MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS -> progressListener.onBytes(event.numBytesUploaded)
            else -> {}
        }
    }

    override fun exportFile(
        id: String,
        mimeType: String,
        outputStream: OutputStream,
        progressListener: ProgressListener?
    ) {
        // Export converts a Google Docs type file into the requested mimeType. Chunking and
        // progress work the same way as in downloadFile.
        val download = drive.files().export(id, mimeType)
        progressListener?.let {
            download.mediaHttpDownloader.setProgressListener {
                onExportProgress(progressListener, it)
            }.setChunkSize(1024 * 512)
        }
        download.executeMediaAndDownloadTo(outputStream)
    }

    private fun onExportProgress(progressListener: ProgressListener, event: MediaHttpDownloader) {
        if (event.downloadState == MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS) {
            progressListener.onPercent(event.progress)
        }
    }
}
