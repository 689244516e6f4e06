package filemanger.manager.iostudio.manager.service

import filemanger.manager.iostudio.manager.bean.explore.CloudWrapperFile
import files.fileexplorer.filemanager.R
import lan.LanServerManager
import lan.SmbServer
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
            val account = CloudWrapperFile.parseAccount(path)
            if (accountName != null && account != null && account.first != null) {
                displayPath = "cloud://" + account.first!!.name + accountName
            }
        } else if (NetworkUtils.isSmbOrFtpPath(path)) {
            val parseResult = SmbServer.parsePath(path)
            if (parseResult == null) {
                // An SMB/FTP path that does not parse produces no toast. Servers that are not SMB
                // also leave displayPath null.
                return
            }
            val serverPart = parseResult.first
            val remotePath = parseResult.second
            val server = LanServerManager.find(serverPart)
            if (server is SmbServer) {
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
