// Stand-in for Google Play services auth: the sign-in entry points. The sign-in service answers
// the sign-in intent (GoogleSignInClient.getSignInIntent) with a result intent whose String
// extras "email" and "idToken" are the account; getSignedInAccountFromIntent reads them back.
// A missing intent, or one with neither extra, means no account was signed in: the task then
// fails with an ApiException (status 12501, sign-in cancelled; 8, internal error, without intent).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(8)));
        }
        String email = data.getStringExtra("email");
        String idToken = data.getStringExtra("idToken");
        if (email == null && idToken == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, idToken));
    }
}
