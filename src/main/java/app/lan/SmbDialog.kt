/*
 * Collects SMB server settings in a dialog, checks them by opening a test connection off the main
 * thread, then saves and registers the server and opens it in the file explorer. initialize fills
 * the fields from an existing server, and onCheckedChanged with updateFieldsEnabled keeps the path
 * and password fields disabled while anonymous is checked. toggleSystemUi builds a fresh
 * SmbRemoteStorage from the inputs and runs testConnection on Dispatchers.IO; the string "success"
 * is the only result that lets it continue, and any other text is shown as a toast. After success
 * it copies the values into server (or adopts the new object), saves it through LanServerStore,
 * registers it with LanRegistry, starts the explore intent, posts LanServerChangeEvent and
 * dismisses both mOwnder and this dialog.
 */
package app.lan

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import analytics2.Analytics
import app.db.LanServerStore
import smb.SmbAuthException
import smb.SmbConnectException
import smb.SmbDenyException
import event.LanServerChangeEvent
import files.fileexplorer.filemanager.R
import filesystem.FileException
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import lan.LanConnection
import lan.LanRegistry
import storage.smb.SmbRemoteStorage
import app.util.DlgUtils

/**
 * SMB 远程登录对话框
 */
class SmbDialog(
    context: Context,
    private var server: SmbRemoteStorage?,
    private val mOwnder: Dialog? = null
) : ConnectionDialog(context), CompoundButton.OnCheckedChangeListener {

    override fun initialize() {
        // With no server to edit, the host field gets the first focus.
        if (server == null) {
            hostLayout?.requestFocus()
        }

        server?.let { server ->
            if (server.share != null) {
                domainPanel?.visibility = View.VISIBLE
                shareNameLayout?.editText?.setText(server.share)
            }

            if (server.host.isNullOrEmpty()) {
                hostLayout?.requestFocus()
            } else {
                hostLayout?.editText?.setText(server.host)
                // An empty domain moves focus to pathLayout, the field that receives the domain
                // value below.
                if (server.domain.isNullOrEmpty()) {
                    pathLayout?.requestFocus()
                } else {
                    hostLayout?.requestFocus()
                }
            }

            // A nonzero connectionId is the id returned by LanServerStore.save, so only saved
            // servers get their port, credentials, anonymous flag and toggle text restored.
            if (server.connectionId != 0L) {
                // A stored port of 0 leaves the field empty so the "445" hint shows instead.
                portLayout?.editText?.setText(if (server.port == 0) {
                    ""
                } else {
                    server.port.toString().trim()
                })
                // pathLayout holds domain and domainLayout holds rootPath2, the same pairing
                // toggleSystemUi reads back when it builds the new storage object.
                pathLayout?.editText?.setText(server.domain)
                passwordLayout?.editText?.setText(server.password2)
                anonymousCheck?.isChecked = server.anonymous
                domainLayout?.editText?.setText(server.rootPath2)
                toggleView?.text = context.getString(R.string.rr)
            }
        }

        // Runs after anonymousCheck is restored so the enabled state matches the checkbox.
        updateFieldsEnabled()
    }

    override fun bindViews(view: View) {
        super.bindViews(view)
        titleView?.text = context.getString(R.string.nc, "SMB")
        portLayout?.editText?.hint = "445"
        anonymousPanel?.visibility = View.VISIBLE
        anonymousCheck?.setOnCheckedChangeListener(this)
    }

    override fun needsCredentials(): Boolean = false

    override fun hideExtraPanel() {
        authPanel?.visibility = View.VISIBLE
        guestPanel?.visibility = View.VISIBLE
        domainPanel?.visibility = View.VISIBLE
        super.hideExtraPanel()
    }

    override fun toggleSystemUi() {
        // Nothing is built or tested when validation fails.
        if (!validateInput()) return

        val h = SmbRemoteStorage().apply {
            host = this@SmbDialog.host
            // A blank port falls back to 445, the same value shown as the hint.
            port = this@SmbDialog.port ?: 445
            domain = path
            password = this@SmbDialog.password
            anonymous = isAnonymous
            rootPath2 = domainLayout?.editText?.text?.toString()?.trim()
            share = shareName.takeIf { it.isNullOrEmpty().not() } ?: host
        }

        launch {
            super.toggleSystemUi()
            themedContext.show()
            // True when adding a new server (no server, or one never saved); only then are
            // analytics events sent.
            val onLan = server.let { it == null || it.connectionId == 0L }
            // The async block yields a string, either "success" or the text from errorMessageFor,
            // so the checks below decide the outcome by comparing strings.
            val res = async(Dispatchers.IO) {
                if (onLan) {
                    Analytics.trackEvent("Server", "SMBAdd")
                }
                try {
                    h.testConnection()
                    if (onLan) {
                        Analytics.trackEvent("Server", "SMBAddSuccess")
                    }
                    "success"
                } catch (e: FileException) {
                    e.printStackTrace()
                    if (onLan) {
                        val label = when (e) {
                            is SmbConnectException -> "ConnectFail"
                            is SmbAuthException -> "AuthFail"
                            is SmbDenyException -> "AccessDenied"
                            else -> "Unknown"
                        }
                        Analytics.trackEvent("ServerAddFailed", label)
                    }
                    errorMessageFor(e)
                }
            }.await()


            // A null or empty error message is replaced by the generic R.string.el toast.
            if (res.isNullOrEmpty()) {
                themedContext.hide()
                ToastUtils2.show(R.string.el)
                return@launch
            }
            if ("success" != res) {
                themedContext.hide()
                ToastUtils2.show(res)
                return@launch
            }

            withContext(Dispatchers.IO) {
                // A first-time add adopts h itself; an edit copies each field into the existing
                // object so the caller's reference stays current.
                if (server == null) {
                    server = h
                } else {
                    server?.host = h.host
                    server?.port = h.port
                    server?.domain = h.domain
                    server?.password = h.password2
                    server?.anonymous = h.anonymous
                    server?.rootPath2 = h.rootPath2
                    server?.share = h.share
                }

                // save
                server?.let { server ->
                    server.connectionId = LanServerStore.save(server.connectionId, server.host, server.protocol, server.port, server.domain, server.password2, server.share, server.anonymous, server.rootPath2, null, null)
                    // rootPath is read after save has set connectionId and is used both as the
                    // registry key and as the path passed to the explorer.
                    val rootPath = server.rootPath
                    LanRegistry.register(rootPath, LanConnection(rootPath, server.share, server))
                }
            }


            themedContext.hide()
            // The explorer is opened only when an Activity can be found from the dialog's context.
            DlgUtils.findActivity(context)?.let {
                val intent = Intent("files.fileexplorer.filemanager.action.file_explore").apply {
                    putExtra("path", server?.rootPath)
                }
                it.startActivity(intent)
            }

            // Listeners are told about the change before the owner dialog and this dialog are
            // dismissed.
            EventBus.getDefault().post(LanServerChangeEvent())
            DlgUtils.dismissSafely(mOwnder)
            DlgUtils.dismissSafely(this@SmbDialog)
        }
    }

    /**
     * Registered on anonymousCheck in bindViews; it keeps isAnonymous and the field states in step
     * with the checkbox.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        isAnonymous = isChecked
        updateFieldsEnabled()
    }

    private fun updateFieldsEnabled() {
        if (isAnonymous) {
            pathLayout?.isEnabled = false
            pathLayout?.alpha = 0.5f

            passwordLayout?.isEnabled = false
            passwordLayout?.alpha = 0.5f
        } else {
            pathLayout?.isEnabled = true
            pathLayout?.alpha = 1.0f

            passwordLayout?.isEnabled = true
            passwordLayout?.alpha = 1.0f
        }
    }
}
