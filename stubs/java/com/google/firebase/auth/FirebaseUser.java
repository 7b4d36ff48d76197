/*
 * Stand-in for Firebase Authentication: a signed-in e-mail account. Its ID token is the e-mail
 * itself, which the stub server takes as the driver's identity.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns a completed task whose token is the user's e-mail; forceRefresh changes nothing.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(email));
    }

    /**
     * Succeeds when the credential names this user and gives the current password.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.getEmail())) {
            return Tasks.forException(new Exception("The credential does not belong to " + email));
        }
        return auth.checkCredential(credential);
    }

    public Task<Void> updatePassword(String password) {
        return auth.changePassword(email, password);
    }
}
