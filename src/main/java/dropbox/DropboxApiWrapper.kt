/*
 * Wraps a Dropbox SDK v2 client built from a credential and a client identifier, choosing the
 * constructor by the host that CloudHosts.dropbox() returns. getCurrentAccount fetches the
 * signed-in account on ioDispatcher and reports SDK errors as an AccountResult instead of throwing
 * them.
 */
package dropbox

import com.dropbox.core.DbxException
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.oauth.DbxCredential
import com.dropbox.core.v2.DbxClientV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class DropboxApiWrapper(
        dbxCredential: DbxCredential,
        clientIdentifier: String,
        private val ioDispatcher: CoroutineContext = Dispatchers.IO
) {

    /**
     * Built once per wrapper at construction; with a non-default host the client gets only the
     * credential's current access token.
     */
    val client = app.cloud.CloudHosts.dropbox().let { host ->
        // The SDK takes hosts other than its own only with a plain access token.
        if (host == DbxHost.DEFAULT) DbxClientV2(DbxRequestConfig(clientIdentifier), dbxCredential)
        else DbxClientV2(DbxRequestConfig(clientIdentifier), dbxCredential.accessToken, host)
    }

    suspend fun getCurrentAccount(): AccountResult {
        return withContext(ioDispatcher) {
            try {
                // Only DbxException becomes AccountFailure; any other exception reaches the
                // caller.
                AccountResult.AccountSuccess(client.users().currentAccount)
            } catch (e: DbxException) {
                AccountResult.AccountFailure(e)
            }
        }
    }
}
