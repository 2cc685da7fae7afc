// Stand-in for Google Sign-In's GoogleSignInAccount (sign-in services are not rebuilt): the signed-in Google user, read from the extras of the sign-in result Intent.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {

    private final Bundle extras;

    /** extras: the result Intent's extras, keys as listed in GoogleSignIn. */
    GoogleSignInAccount(Bundle extras) {
        this.extras = extras;
    }

    public String getId() {
        return extras.getString("id");
    }

    public String getIdToken() {
        return extras.getString("idToken");
    }

    public String getEmail() {
        return extras.getString("email");
    }

    public String getDisplayName() {
        return extras.getString("displayName");
    }

    public String getGivenName() {
        return extras.getString("givenName");
    }

    public String getFamilyName() {
        return extras.getString("familyName");
    }

    public Uri getPhotoUrl() {
        String photoUrl = extras.getString("photoUrl");
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }

    public String getServerAuthCode() {
        return extras.getString("serverAuthCode");
    }
}
