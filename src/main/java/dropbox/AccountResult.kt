package dropbox

import com.dropbox.core.DbxException
import com.dropbox.core.v2.users.FullAccount

/** The answer to a Dropbox account lookup: the account, or the SDK's failure. */
sealed class AccountResult {
    data class AccountSuccess(val account: FullAccount) : AccountResult()
    data class AccountFailure(val exception: DbxException) : AccountResult()
}
