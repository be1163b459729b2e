// Stand-in for the carrier's SSO library, which this machine lacks. It shows no sign-in screen: getLoginData
// returns at once and answers later on the main thread with the account signed in beforehand by signIn,
// or, with nobody signed in, with a failed sign-in.
package com.twm.android.ssoutil;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class TWMAuth {
    private static final String FAILED = "-1";
    private static LoginData account;

    public TWMAuth(int mode) {
    }

    // Signs an account in, as its owner would at the sign-in screen; null signs nobody in.
    public static void signIn(LoginData data) {
        account = data;
    }

    public void getLoginData(Activity activity, final TWMAuthListener listener, String networkType) {
        final LoginData answer = account != null ? account
                : new LoginData(FAILED, "", "", Collections.<String, String>emptyMap());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }

    public void NotifyOrientationChanged() {
    }
}
