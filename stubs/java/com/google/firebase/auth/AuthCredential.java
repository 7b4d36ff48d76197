/*
 * Stand-in for Firebase Authentication: an e-mail and password pair used to re-authenticate.
 */
package com.google.firebase.auth;

public class AuthCredential {

    private final String email;
    private final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    String getEmail() {
        return email;
    }

    String getPassword() {
        return password;
    }
}
