// Stand-in for Google Play services auth: makes the intent that asks the sign-in service for an
// account. The intent's action is "com.google.android.gms.auth.GOOGLE_SIGN_IN"; its extras say
// what is asked for: "serverClientId" (String, the client ID that the ID token must be for, or
// absent) and "requestEmail" (boolean). GoogleSignIn.getSignedInAccountFromIntent reads the answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        if (options.serverClientId != null) {
            intent.putExtra("serverClientId", options.serverClientId);
        }
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }
}
