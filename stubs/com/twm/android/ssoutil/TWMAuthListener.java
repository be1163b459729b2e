// Stand-in for the carrier's SSO library: how a sign-in answers.
package com.twm.android.ssoutil;

public interface TWMAuthListener {
    void onComplete(LoginData data);

    void onError(int error_type, String error_description, Throwable error);

    void onLogout(int ret_code);
}
