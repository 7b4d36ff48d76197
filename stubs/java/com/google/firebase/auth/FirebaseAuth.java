/*
 * Stand-in for Firebase Authentication: the e-mail and password sign-in service. Accounts live in
 * memory for the process: the first sign-in of an unknown e-mail creates the account with that
 * password, later sign-ins must give the same password. The signed-in user is kept for the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide sign-in state. Every method may be called from any thread.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Password of every account known to this process, by e-mail. */
    private final Map<String, String> passwords = new HashMap<>();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the signed-in user, or null when signed out.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in, creating the account on the first sign-in of the e-mail. A wrong password fails the
     * task and leaves the current user as it was.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("E-mail and password must not be empty"));
        }
        final String known = passwords.get(email);
        if (known == null) {
            passwords.put(email, password);
        } else if (!known.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid for " + email));
        }
        currentUser = new FirebaseUser(this, email);
        return Tasks.forResult(new AuthResult());
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Checks a credential against the stored password.
     */
    synchronized Task<Void> checkCredential(AuthCredential credential) {
        final String known = passwords.get(credential.getEmail());
        if (known == null || !known.equals(credential.getPassword())) {
            return Tasks.forException(new Exception("The password is invalid for " + credential.getEmail()));
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> changePassword(String email, String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The new password must not be empty"));
        }
        passwords.put(email, newPassword);
        return Tasks.forResult(null);
    }
}
