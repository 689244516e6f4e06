/*
 * Adds a cloud account through one of three sign-in flows picked in a single-choice dialog, then
 * records it for the cloud list. Google Drive uses the account chooser, whose answer comes back to
 * onActivityResult by request code. Dropbox uses a PKCE sign-in that leaves the screen, so the
 * waitingForDropbox flag lets onResume read its credential on return. OneDrive signs in through
 * GraphClient, reads the user's profile and keeps the tokens under the reported address. All three
 * end in added, which stores the account off the main thread, posts CloudAccountChangeEvent and
 * dismisses the dialog.
 */
package fragment

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.cloud.CloudHosts
import app.cloud.CloudStorage
import app.db.CloudAccountStore
import app.util.HttpClient
import auth.AuthException
import auth.AuthResponse
import auth.ConnectionListener
import auth.ConnectionState
import auth.GraphClient
import auth.GraphRequests
import auth.TokenCache
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import dropbox.AccountResult
import dropbox.DropboxApiWrapper
import event.CloudAccountChangeEvent
import filemanger.manager.iostudio.manager.MyApplication
import files.fileexplorer.filemanager.R
import format2.ToastUtils2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * "Add cloud drive": the user picks Google Drive, OneDrive or Dropbox, signs an account of it in,
 * and the account is stored for the cloud list.
 */
class CloudAddFragment : DialogFragment() {
    /**
     * Set when the Dropbox sign-in starts; onResume reads it and clears it at once, so a later
     * resume does not look for a credential again.
     */
    private var waitingForDropbox = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Choosing does not close the dialog: the sign-in answers come back to this fragment.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_cloud_drive)
            .setSingleChoiceItems(arrayOf("Google Drive", "OneDrive", "Dropbox"), -1) { _, which ->
                when (which) {
                    // The chooser's answer arrives in onActivityResult tagged REQUEST_GOOGLE; the
                    // chosen account name is used both as the stored key and as the display name.
                    0 -> startActivityForResult(GoogleAccountCredential.usingOAuth2(requireContext(),
                        setOf(DriveScopes.DRIVE)).newChooseAccountIntent(), REQUEST_GOOGLE)
                    1 -> addOneDrive()
                    else -> {
                        waitingForDropbox = true
                        // The sign-in takes the user away from this screen; its credential is read
                        // in onResume when the fragment comes back.
                        Auth.startOAuth2PKCE(requireContext(), DROPBOX_APP_KEY, DbxRequestConfig(CLIENT_IDENTIFIER), CloudHosts.dropbox())
                    }
                }
            }
            .create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null when the chooser was cancelled or returned no data, in which case nothing is added.
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (requestCode == REQUEST_GOOGLE && name != null) {
            added(name, CloudStorage.TYPE_GOOGLE, name)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!waitingForDropbox) return
        waitingForDropbox = false
        // A cancelled sign-in gives no credential and ends here, with the flag already cleared.
        val credential = Auth.getDbxCredential() ?: return
        lifecycleScope.launch {
            val result = DropboxApiWrapper(credential, CLIENT_IDENTIFIER).getCurrentAccount()
            // Any other result stores nothing and leaves the dialog open.
            if (result is AccountResult.AccountSuccess) {
                val email = result.account.email
                // The credential is saved under an Account keyed by email and Dropbox type before
                // the list entry is written.
                MyApplication.getLogger().saveCredential(Account(email, CloudStorage.TYPE_DROPBOX), credential)
                added(email, CloudStorage.TYPE_DROPBOX, result.account.name.displayName)
            }
        }
    }

    private fun addOneDrive() {
        // Signed in under no name first; the tokens are kept under the address Graph reports.
        val client = GraphClient(requireContext(), ONEDRIVE_CLIENT_ID, SCOPES, "", TokenCache())
        client.logout(null)
        // User.Read is asked for in this login only, so the profile request below is allowed.
        client.login(requireActivity(), SCOPES + "User.Read", null, null, object : ConnectionListener {
            override fun onEvent(state: ConnectionState?, response: AuthResponse?, extraData: Any?) {
                // Other states, or a connection without a response, are ignored.
                if (state != ConnectionState.CONNECTED || response == null) return
                lifecycleScope.launch {
                    val me = withContext(Dispatchers.IO) {
                        JSONObject(HttpClient.INSTANCE.getText(GraphRequests.buildUrl(""), null,
                            GraphRequests.bearerHeaders(response.accessToken)))
                    }
                    val email = me.optString("mail").ifEmpty { me.optString("userPrincipalName") }
                    TokenCache().save(email, response)
                    // The client is logged out again once the tokens have been saved under the
                    // email.
                    client.logout(null)
                    // A profile without displayName shows the email instead.
                    added(email, CloudStorage.TYPE_ONE_DRIVE, me.optString("displayName", email))
                }
            }

            override fun onError(error: AuthException?, extraData: Any?) {
                error?.printStackTrace()
                // The dialog stays open, so another choice can be made.
                ToastUtils2.show(R.string.al)
            }
        })
    }

    private fun added(email: String, type: String, displayName: String) {
        lifecycleScope.launch {
            // The event is posted only after the store write finishes, so listeners that re-read
            // the store see the new account.
            withContext(Dispatchers.IO) { CloudAccountStore.addAccount(email, type, displayName) }
            EventBus.getDefault().post(CloudAccountChangeEvent())
            // The coroutine can finish after the fragment's state is saved, which a plain dismiss
            // would not allow.
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val REQUEST_GOOGLE = 1201
        private const val CLIENT_IDENTIFIER = "files.fileexplorer.filemanager"
        private const val ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID"
        private const val DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY"
        private val SCOPES = listOf("offline_access", "Files.ReadWrite.All")
    }
}
