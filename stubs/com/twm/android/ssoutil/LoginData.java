// Stand-in for the carrier's SSO library: the answer of a sign-in, "0" as its ret code when it succeeded.
package com.twm.android.ssoutil;

import java.util.Map;

public class LoginData {
    private final String retCode;
    private final String uid;
    private final String subscrId;
    private final Map<String, String> extraInfo;

    public LoginData(String retCode, String uid, String subscrId, Map<String, String> extraInfo) {
        this.retCode = retCode;
        this.uid = uid;
        this.subscrId = subscrId;
        this.extraInfo = extraInfo;
    }

    public String getRetCode() {
        return this.retCode;
    }

    public String getUid() {
        return this.uid;
    }

    public String getSubscrId() {
        return this.subscrId;
    }

    public String getExtraInfo(String key) {
        return this.extraInfo.get(key);
    }
}
