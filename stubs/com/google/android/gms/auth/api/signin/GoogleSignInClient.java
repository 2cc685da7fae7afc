// Stand-in for Google Sign-In's GoogleSignInClient (sign-in services are not rebuilt): gives the Intent that asks the host for a Google account, and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * No activity in this build answers it; whoever hands the result back (e.g. a test) reads
     * the requested server client id and email flag from its extras.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .setPackage(context.getPackageName())
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /** No Google session is kept on the device, so there is nothing to clear. */
    public Task<Void> signOut() {
        Log.d("GoogleSignInClient", "signOut");
        return Tasks.forResult(null);
    }
}
