/*
 * Stand-in for Firebase Cloud Messaging: a push with its data payload. The push server's part is
 * to build one from the data map and hand it to the service's onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * Returns the data payload, empty when the push carries none.
     */
    public Map<String, String> getData() {
        return data;
    }
}
