/* Stand-in for Google Sign-In (play-services-auth, not served here): nobody is ever signed in. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Nobody is signed in, so there is nothing to sign out. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** Nobody is signed in, so no access is held. */
    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
