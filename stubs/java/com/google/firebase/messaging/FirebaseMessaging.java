/*
 * Stand-in for Firebase Cloud Messaging: the registration token of this installation. The token
 * is made once per process and kept.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a completed task holding this installation's token.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
