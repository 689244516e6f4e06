package filemanger.manager.iostudio.manager.service

import app.model.CloudFile
import files.fileexplorer.filemanager.R
import lan.LanConnection
import lan.LanRegistry
import format2.ToastUtils2
import app.util.NetworkUtils
import app.util.FileUtils as PathUtils

/**
 * Shows a success toast naming the target in user-facing form. No toast appears when no form can
 * be built.
 */
internal class SendSuccessToastCoroutine(
    private val path: String,
    private val service: CopyService
) {
    suspend fun run() {
        var displayPath: String? = null
        if (path.contains("*")) {
            val accountName = service.accountName(path)
            val account = CloudFile.splitCloudPath(path)
            if (accountName != null && account != null && account.first != null) {
                displayPath = "cloud://" + account.first!!.name + accountName
            }
        } else if (NetworkUtils.isSmbOrFtpPath(path)) {
            val parseResult = LanConnection.parsePath(path)
            if (parseResult == null) {
                // An SMB/FTP path that does not parse produces no toast. Servers that are not SMB
                // also leave displayPath null.
                return
            }
            val serverPart = parseResult.first
            val remotePath = parseResult.second
            val server = LanRegistry.findEndpoint(serverPart)
            if (server is LanConnection) {
                val prefix = server.config.host
                val port = server.config.port
                displayPath = "smb://$prefix:$port$remotePath"
            }
        } else {
            // Local and content targets go through the USB path resolver.
            displayPath = PathUtils.resolveUsbPath(path)
        }
        if (displayPath != null) {
            ToastUtils2.show(service.getResources().getString(R.string.or, displayPath))
        }
    }
}
