/*
 * Bridges Unity to a carrier login and purchase flow. ShowLoginV2 checks the network on the UI
 * thread, runs the TWMAuth login and, on success, chains the inAppPurchase stages "aa", "billing"
 * and "check" through a subclass whose onReturnResult starts the next stage. Results land in
 * static fields, and Unity polls getIAPStatus: "0" at the start, "-2" after a failed login or
 * logout, then the status from the check stage. flag marks an open login so that orientation
 * changes reach the login UI.
 */
package com.pridano.JaeJaesBrainJam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ixvinix.pt.iap.inAppPurchase;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.twm.android.ssoutil.TWMAuthListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TWMiap extends UnityPlayerActivity {
    protected static final String TWMiap_2 = null;
    private static boolean flag;
    private static String iapID;
    private static String iaptype;
    private static LoginData ld = null;
    private static String networktype;
    private static String rcode;
    private static String status;
    public static TWMAuth twmsso;
    private static String desc = "";
    private static String tid = "";
    private static String uid = "";
    private static String type = "0";
    private static String TWMUser = "0";

    static {
        rcode = "";
        status = "0";
        iaptype = "";
        iapID = "";
        networktype = "0";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // flag is true only from the start of a login until its completion, error or logout.
        if (flag) {
            twmsso.NotifyOrientationChanged();
        }
    }

    public static String getIAPStatus() {
        return status;
    }

    /**
     * runOnUiThread runs the block at once only when called on the UI thread; otherwise it is
     * queued, and the TWMUser returned below may still hold the value from an earlier call.
     */
    public static String ShowLoginV2(String IAPID) {
        final Activity activity = UnityPlayer.currentActivity;
        status = "0";
        iapID = IAPID;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // chkNetwork returns string literals, which are interned, so == is true when it
                // returns "0"; only that case starts the login.
                if (chkNetwork() == "0") {
                    TWMiap.TWMUser = "1";
                    TWMiap.twmsso = new TWMAuth(0);
                    TWMiap.flag = true;
                    TWMiap.twmsso.getLoginData(activity, new twmListener(activity), TWMiap.networktype);
                } else {
                    TWMiap.TWMUser = "0";
                    activity.closeContextMenu();
                }
            }

            class twmListener implements TWMAuthListener {
                private final Activity activity;

                twmListener(Activity activity) {
                    this.activity = activity;
                }

                @Override
                public void onComplete(LoginData data) {
                    TWMiap.ld = data;
                    TWMiap.flag = false;
                    // Ret code "0" starts the purchase chain; any other code sets status to "-2".
                    if (data.getRetCode().equals("0")) {
                        setLoginStatus(true, "sso");
                    } else {
                        setLoginStatus(false, "sso");
                    }
                }

                @Override
                public void onError(int error_type, String error_description, Throwable error) {
                    TWMiap.flag = false;
                }

                @Override
                public void onLogout(int ret_code) {
                    setLoginStatus(false, "sso");
                    TWMiap.flag = false;
                }

                private void setLoginStatus(boolean isLogin, String type) {
                    if (isLogin) {
                        callAA();
                    } else {
                        TWMiap.status = "-2";
                    }
                }

                public void callAA() {
                    inAPP iaap = new inAPP();
                    TWMiap.type = "1";
                    // The IAP id goes out as c_id and the channel as "0"; getIAPInfo replaces the
                    // empty pay type.
                    iaap.getIAPInfo(this.activity, TWMiap.ld, TWMiap.iapID, "0", "");
                }

                // Chains the purchase steps: "aa" -> "billing" -> "check".
                class inAPP extends inAppPurchase {
                    public inAPP() {
                    }

                    @Override
                    public void onReturnResult() {
                        TWMiap.iaptype = getIAPType();
                        TWMiap.rcode = getRCode();
                        TWMiap.desc = getRDesc();
                        TWMiap.tid = getTransId();
                        // The next stage starts whatever the r_code is. The type stays "aa"
                        // through batch mapping, so its trans_id is the one passed on to billing.
                        if (TWMiap.iaptype.equals("aa")) {
                            twmListener.this.setAAStatus();
                        } else if (TWMiap.iaptype.equals("billing")) {
                            twmListener.this.setBillingStatus();
                        } else if (TWMiap.iaptype.equals("check")) {
                            TWMiap.uid = getUid();
                            TWMiap.status = getStatus();
                            twmListener.this.setCheckStatus();
                        }
                    }
                }

                /**
                 * Each stage uses a new inAPP, but the reply arrays in inAppPurchase are static
                 * and shared by all of them.
                 */
                private void setAAStatus() {
                    inAPP iaap = new inAPP();
                    iaap.getBillingInfo(this.activity, TWMiap.ld, TWMiap.tid);
                }

                private void setBillingStatus() {
                    inAPP iaap = new inAPP();
                    iaap.getCheckInfo(this.activity, TWMiap.tid);
                }

                /**
                 * Ends the chain; the check results were already copied into uid and status.
                 */
                private void setCheckStatus() {
                }
            }

            // "0": mobile connection on one of the listed SIM operators, "1": other connection, "3": no connection.
            public String chkNetwork() {
                String chkNetwork = "0";
                ConnectivityManager mgrConnectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = mgrConnectivity.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    // A mobile connection keeps "0" only when the SIM operator code is one of the
                    // three listed; any other connection type gives "1".
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        if (!telMgr.getSimOperator().equals("46697") && !telMgr.getSimOperator().equals("46699") && !telMgr.getSimOperator().equals("46693")) {
                            chkNetwork = "1";
                        }
                    } else {
                        chkNetwork = "1";
                    }
                } else {
                    chkNetwork = "3";
                }
                return chkNetwork;
            }
        });
        return TWMUser;
    }
}
