// Stand-in for Google Sign-In's GoogleSignIn (sign-in services are not rebuilt): the account comes back as the extras of the result Intent
// ("id" required; "idToken", "email", "displayName", "givenName", "familyName", "photoUrl", "serverAuthCode" as strings).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "org.calladex.stubs.GOOGLE_SIGN_IN";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Completed task: the account carried by data, or ApiException(CANCELED) when there is none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getExtras() == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No Google account in the sign-in result")));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getExtras()));
    }
}
