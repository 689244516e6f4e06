package dropbox

import android.accounts.Account
import android.content.Context
import com.dropbox.core.oauth.DbxCredential
import filemanger.manager.iostudio.manager.MyApplication
import java.io.IOException

/**
 * The signed-in Dropbox accounts: each one's credential, kept in the app's preferences, and one
 * API client per account built from it.
 */
class Logger {
    private val clients = HashMap<String, DropboxApiWrapper>()

    private val prefs
        get() = MyApplication.getInstance().getSharedPreferences("dropbox_credentials", Context.MODE_PRIVATE)

    /** Keeps the credential that Dropbox's sign-in gave for this account. */
    fun saveCredential(account: Account, credential: DbxCredential) {
        prefs.edit().putString(account.name, DbxCredential.Writer.writeToString(credential)).apply()
        synchronized(clients) { clients.remove(account.name) }
    }

    /** The client of a signed-in account; IOException when it has no credential. */
    fun getCurrentAccount2(account: Account): DropboxApiWrapper = synchronized(clients) {
        clients.getOrPut(account.name) {
            val json = prefs.getString(account.name, null) ?: throw IOException("Dropbox account not signed in")
            DropboxApiWrapper(DbxCredential.Reader.readFully(json), "files.fileexplorer.filemanager")
        }
    }
}
