/*
 * Runs a three-stage purchase against an HTTP service: "aa" returns a payment page shown in a
 * WebView dialog, "billing" posts a transaction id, and "check" reads its status. Each public
 * entry point resets the results, sets its step code and calls callAAorBilling, which shows a
 * spinner and starts runAAorBilling on a Timer thread. That method fills one static reply array
 * and posts the step code to myhandle. The handler or the redirect hook copies the values into the
 * result fields and calls onReturnResult, which subclasses override to read them through the
 * getters.
 */
package com.ixvinix.pt.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.twm.android.ssoutil.LoginData;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class inAppPurchase {
    static final String TAG = "inAppPurchase";
    static float fScaleX = 0.95f;
    static float fScaleY = 0.8f;
    /**
     * Reply of the "aa" request in key order: r_code, r_desc, trans_id, cms_url. These arrays are
     * static, so every instance reads and overwrites the same ones.
     */
    private static String[] AAData = new String[4];
    /**
     * Batch-mapping reply in key order: r_code, r_desc, batch_id, trans_id.
     */
    private static String[] btData = new String[4];
    /**
     * Billing reply in key order: r_code, r_desc, trans_id.
     */
    private static String[] billingData = new String[3];
    /**
     * Status reply in key order: r_code, r_desc, trans_id, uid, status.
     */
    private static String[] checkData = new String[5];
    /**
     * Set in callAAorBilling and read on the timer thread for the device id sent with the "aa"
     * request.
     */
    private static TelephonyManager telm = null;
    private static String iap_url = "wms.catch.net.tw";
    private Context ctIAP;
    public String iap_type;
    private Dialog mDialog;
    private WebView myWebView;
    public String r_code;
    public String r_desc;
    public String s_status;
    public String s_uid;
    public String trans_id;
    private String token_id = "";
    private String c_id = "";
    private String s_id = "";
    private String u_id = "";
    private String t_id = "";
    private String geturldata = "";
    private String ua = "";
    private String channelID = "";
    private String payType = "";
    /**
     * Request code 11, 22, 33 or 55; runAAorBilling picks its URL by it and posts it back as
     * msg.what.
     */
    private int step = 0;
    private ProgressDialog showSpinnerDialog = null;
    private Context ctx = null;
    private String showsize = "";
    /**
     * Query keys read from a redirect URL; redirectData holds their values at the same indexes, so
     * [2] is the cart id and [3] the batch id sent in step 22.
     */
    private String[] redirectKeys = {"return-code", "description", "cartId", "batchId"};
    private String[] redirectData = new String[4];
    /**
     * Schemes appended to the payment page URL as redirect targets; shouldOverrideUrlLoading stops
     * at any of them.
     */
    private String[] redirectSchemes = {"url://", "cancel://", "errurl://"};
    // Handles the server replies; msg.what is the step (11 aa, 22 batch mapping, 33 billing, 55 check).
    Handler myhandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (inAppPurchase.this.showSpinnerDialog != null) {
                        inAppPurchase.this.showSpinnerDialog.dismiss();
                    }
                    inAppPurchase.this.r_code = inAppPurchase.AAData[0];
                    // An empty description leaves r_desc at its init value "-1"; a decode failure
                    // falls back to the raw text.
                    if (inAppPurchase.AAData[1].length() > 0) {
                        try {
                            inAppPurchase.this.r_desc = URLDecoder.decode(inAppPurchase.AAData[1]);
                        } catch (Exception ex) {
                            inAppPurchase.this.r_desc = inAppPurchase.AAData[1];
                        }
                    }
                    // Any code other than "0" ends the flow here. On "0" the redirect parameters
                    // are appended to cms_url, the dialog is built and the page loaded; if that
                    // throws, the caller is still told through onReturnResult.
                    if (!inAppPurchase.AAData[0].equals("0")) {
                        inAppPurchase.this.onReturnResult();
                        break;
                    } else {
                        inAppPurchase.AAData[3] = inAppPurchase.AAData[3] + "&redirectUrl=url://&redirectCancelUrl=cancel://&redirectErrUrl=errurl://";
                        try {
                            inAppPurchase.this.initMDialog();
                            inAppPurchase.this.mDialog.show();
                            inAppPurchase.this.myWebView.loadUrl(inAppPurchase.AAData[3]);
                            break;
                        } catch (Exception e) {
                            inAppPurchase.this.onReturnResult();
                            Log.i("ex", "IAP ex=" + e);
                            break;
                        }
                    }
                case 22:
                    inAppPurchase.this.r_code = inAppPurchase.btData[0];
                    if (inAppPurchase.btData[1].length() > 0) {
                        try {
                            inAppPurchase.this.r_desc = URLDecoder.decode(inAppPurchase.btData[1]);
                        } catch (Exception ex) {
                            inAppPurchase.this.r_desc = inAppPurchase.btData[1];
                        }
                    }
                    // Index 3 is trans_id in the batch-mapping keys; this id replaces the one from
                    // the "aa" reply.
                    inAppPurchase.this.trans_id = inAppPurchase.btData[3];
                    if (inAppPurchase.this.showSpinnerDialog != null) {
                        inAppPurchase.this.showSpinnerDialog.dismiss();
                    }
                    inAppPurchase.this.onReturnResult();
                    break;
                case 33:
                    inAppPurchase.this.r_code = inAppPurchase.billingData[0];
                    if (inAppPurchase.billingData[1].length() > 0) {
                        try {
                            inAppPurchase.this.r_desc = URLDecoder.decode(inAppPurchase.billingData[1]);
                        } catch (Exception ex) {
                            inAppPurchase.this.r_desc = inAppPurchase.billingData[1];
                        }
                    }
                    inAppPurchase.this.trans_id = inAppPurchase.billingData[2];
                    if (inAppPurchase.this.showSpinnerDialog != null) {
                        inAppPurchase.this.showSpinnerDialog.dismiss();
                    }
                    inAppPurchase.this.onReturnResult();
                    break;
                case 55:
                    inAppPurchase.this.r_code = inAppPurchase.checkData[0];
                    if (inAppPurchase.checkData[1].length() > 0) {
                        try {
                            inAppPurchase.this.r_desc = URLDecoder.decode(inAppPurchase.checkData[1]);
                        } catch (Exception ex) {
                            inAppPurchase.this.r_desc = inAppPurchase.checkData[1];
                        }
                    }
                    inAppPurchase.this.trans_id = inAppPurchase.checkData[2];
                    inAppPurchase.this.s_uid = inAppPurchase.checkData[3];
                    inAppPurchase.this.s_status = inAppPurchase.checkData[4];
                    if (inAppPurchase.this.showSpinnerDialog != null) {
                        inAppPurchase.this.showSpinnerDialog.dismiss();
                    }
                    inAppPurchase.this.onReturnResult();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Shows the page's alert as a native dialog and confirms the JsResult at once, so the
            // script goes on without waiting for the button.
            new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).show();
            result.confirm();
            return true;
        }
    }

    class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // initMDialog creates this spinner before any page loads, so it is set by the time
            // this runs.
            inAppPurchase.this.showSpinnerDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.requestFocus();
            if (inAppPurchase.this.showSpinnerDialog != null) {
                inAppPurchase.this.showSpinnerDialog.dismiss();
            }
        }

        // Catches the redirect schemes passed to the payment page and reads the result from their parameters.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL keeps the WebView from loading on its own; URLs that
            // match no scheme and are not mailto links are loaded into the same view below.
            boolean matched = false;
            for (int i = 0; i < inAppPurchase.this.redirectSchemes.length; i++) {
                if (url.startsWith(inAppPurchase.this.redirectSchemes[i])) {
                    matched = true;
                    inAppPurchase.this.geturldata = url;
                    // Each match closes the payment dialog and parses the redirect's query values
                    // by redirectKeys.
                    inAppPurchase.this.mDialog.dismiss();
                    IAPParam iapp = new IAPParam();
                    inAppPurchase.this.redirectData = iapp.getAndroidPara(inAppPurchase.this.geturldata, inAppPurchase.this.redirectKeys);
                    inAppPurchase.this.r_code = inAppPurchase.this.redirectData[0];
                    try {
                        inAppPurchase.this.r_desc = URLDecoder.decode(inAppPurchase.this.redirectData[1]);
                    } catch (Exception ex) {
                        inAppPurchase.this.r_desc = inAppPurchase.this.redirectData[1];
                    }
                    if (inAppPurchase.this.geturldata.indexOf("url") != -1) {
                        if (inAppPurchase.this.redirectData[0].equals("00")) {
                            if (inAppPurchase.this.showSpinnerDialog != null) {
                                inAppPurchase.this.showSpinnerDialog.dismiss();
                            }
                            // Step 22 sends the cart id and batch id from this redirect, with u_id
                            // from getIAPInfo, to the batch-mapping request.
                            inAppPurchase.this.step = 22;
                            inAppPurchase.this.callAAorBilling();
                        } else {
                            inAppPurchase.this.onReturnResult();
                        }
                    } else {
                        inAppPurchase.this.onReturnResult();
                    }
                }
            }
            if (!MailTo.isMailTo(url) && !matched) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Called when a stage ends: from the handler, the redirect hook, a failed request, or an entry
     * point whose required input is empty. Empty here so subclasses override it; after a failed
     * request it runs on the timer thread.
     */
    public void onReturnResult() {
    }

    public String getIAPType() {
        return this.iap_type;
    }

    public String getRCode() {
        return this.r_code;
    }

    public String getRDesc() {
        return this.r_desc;
    }

    public String getTransId() {
        return this.trans_id;
    }

    public String getUid() {
        return this.s_uid;
    }

    public String getStatus() {
        return this.s_status;
    }

    /**
     * Starts the "aa" stage. cid goes out as c_id; pt is replaced, since payType becomes "1" when
     * the login data has no subscriber id and "0" otherwise. Without a token no request is made
     * and onReturnResult sees r_code "-1".
     */
    public void getIAPInfo(Context mContext, LoginData ld, String cid, String chnID, String pt) {
        this.step = 11;
        this.iap_type = "aa";
        init();
        this.ctx = mContext;
        this.c_id = cid;
        this.channelID = chnID;
        this.payType = pt;
        setCtIAP(mContext);
        try {
            // An exception while reading leaves the token empty, which ends the stage below.
            this.token_id = ld.getExtraInfo("w96j0 284ek 284");
        } catch (Exception ex) {
            this.token_id = "";
        }
        this.s_id = ld.getSubscrId();
        this.u_id = ld.getUid();
        if (this.s_id == null || this.s_id.equals("")) {
            this.payType = "1";
        } else {
            this.payType = "0";
        }
        if (this.token_id == null || this.token_id.equals("")) {
            onReturnResult();
        } else {
            callAAorBilling();
        }
    }

    /**
     * Starts the "billing" stage for a transaction id; a null or empty id reports the "-1" codes
     * without a request.
     */
    public void getBillingInfo(Context mContext, LoginData ld, String transid) {
        this.step = 33;
        this.iap_type = "billing";
        init();
        this.t_id = transid;
        this.ctx = mContext;
        this.u_id = ld.getUid();
        setCtIAP(mContext);
        if (this.t_id == null || this.t_id.equals("")) {
            onReturnResult();
        } else {
            callAAorBilling();
        }
    }

    /**
     * Starts the "check" stage; it needs only the transaction id, and its reply also fills s_uid
     * and s_status.
     */
    public void getCheckInfo(Context mContext, String transid) {
        this.step = 55;
        this.iap_type = "check";
        init();
        this.t_id = transid;
        this.ctx = mContext;
        setCtIAP(mContext);
        if (this.t_id == null || this.t_id.equals("")) {
            onReturnResult();
        } else {
            callAAorBilling();
        }
    }

    /**
     * Resets the results so that a stage ending before any reply reports r_code "-1".
     */
    private void init() {
        this.r_code = "-1";
        this.r_desc = "-1";
        this.trans_id = "-1";
        this.s_uid = "";
        this.s_status = "";
    }

    /**
     * Builds a new non-cancelable spinner on each call; the handler, the page listener or the
     * failure path dismisses it.
     */
    private void callAAorBilling() {
        telm = (TelephonyManager) this.ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.showSpinnerDialog = new ProgressDialog(this.ctx);
        this.showSpinnerDialog.setCancelable(false);
        this.showSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.showSpinnerDialog.setMessage("處理中，請稍候...");
        this.showSpinnerDialog.show();
        // Only the "aa" request sends the WebView user agent and the screen size; a 1080 by 1920
        // display gives "1080x1920".
        if (this.step == 11) {
            WebView wv = new WebView(getCtIAP());
            this.ua = wv.getSettings().getUserAgentString();
            DisplayMetrics dms = new DisplayMetrics();
            ((Activity) this.ctIAP).getWindowManager().getDefaultDisplay().getMetrics(dms);
            this.showsize = dms.widthPixels + "x" + dms.heightPixels;
        }
        // The request runs off the UI thread; results come back through myhandle.
        Timer runtimer = new Timer();
        runtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                inAppPurchase.this.runAAorBilling();
            }
        }, 0L);
    }

    /**
     * Builds the URL for the current step, sends it through IAPParam.connectAA with the JSON keys
     * to read, and stores the values in that step's static array in key order before posting the
     * step code.
     */
    private void runAAorBilling() {
        try {
            Message m = new Message();
            IAPParam iapp = new IAPParam();
            if (this.step == 11) {
                String pkn = this.ctx.getPackageName();
                // Only the user agent is URL-encoded; the other values are appended as they are.
                String aaURL = "http://" + iap_url + "/WTXM/API/getIapUrl?ssoToken=" + this.token_id + "&c_id=" + this.c_id + "&pkName=" + pkn + "&imei=" + telm.getDeviceId() + "&payType=" + this.payType + "&api_level=" + Build.VERSION.SDK + "&os_version=" + Build.VERSION.RELEASE + "&BrowserSize=" + this.showsize + "&channelID=" + this.channelID + "&ua=" + URLEncoder.encode(this.ua);
                String[] getJsonAA = {"r_code", "r_desc", "trans_id", "cms_url"};
                AAData = iapp.connectAA(getJsonAA, aaURL);
            } else if (this.step == 22) {
                String btURL = "http://" + iap_url + "/WTXM/api/iapBatchIdMapping?uid=" + this.u_id + "&batch_id=" + this.redirectData[3] + "&trans_id=" + this.redirectData[2];
                String[] getJsonBT = {"r_code", "r_desc", "batch_id", "trans_id"};
                btData = iapp.connectAA(getJsonBT, btURL);
            } else if (this.step == 33) {
                String billingURL = "http://" + iap_url + "/WTXM/api/iapBilling?uid=" + this.u_id + "&trans_id=" + this.t_id;
                String[] getJsonBilling = {"r_code", "r_desc", "trans_id"};
                billingData = iapp.connectAA(getJsonBilling, billingURL);
            } else if (this.step == 55) {
                String checkURL = "http://" + iap_url + "/WTXM/api/getIapTransStatus?trans_id=" + this.t_id;
                String[] getJsonCheck = {"r_code", "r_desc", "trans_id", "uid", "status"};
                checkData = iapp.connectAA(getJsonCheck, checkURL);
            }
            // The handler is bound to the looper of the thread that created this object, so the
            // results are applied there rather than on the timer thread.
            m.what = this.step;
            this.myhandle.sendMessage(m);
        } catch (Exception ex) {
            if (this.showSpinnerDialog != null) {
                this.showSpinnerDialog.dismiss();
            }
            onReturnResult();
        }
    }

    /**
     * Builds the payment dialog as a WebView inside a ScrollView, sized to 95% by 80% of the
     * screen; 1080 by 1920 gives 1026 by 1536 pixels.
     */
    private void initMDialog() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.ctIAP).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        this.mDialog = new Dialog(getCtIAP());
        LinearLayout iapdialog = new LinearLayout(getCtIAP());
        iapdialog.setOrientation(LinearLayout.VERTICAL);
        iapdialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ScrollView sv = new ScrollView(getCtIAP());
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        WebView wv = new WebView(getCtIAP());
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(wv);
        iapdialog.addView(sv);
        this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDialog.setContentView(iapdialog);
        this.mDialog.setContentView(iapdialog, new LinearLayout.LayoutParams((int) (fScaleX * vWidth), (int) (fScaleY * vHeight)));
        this.mDialog.setCancelable(false);
        this.myWebView = wv;
        WebSettings webSettings = this.myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        this.myWebView.setVerticalScrollBarEnabled(false);
        this.myWebView.setHorizontalScrollBarEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        this.myWebView.setInitialScale(0);
        // The client catches the redirect schemes; the chrome client turns page alerts into native
        // dialogs.
        this.myWebView.setWebViewClient(new MyWebViewClient());
        this.myWebView.setWebChromeClient(new MyWebChromeClient());
        // High and unlisted densities zoom out (FAR), medium uses MEDIUM and low zooms in (CLOSE).
        int mdesity = dm.densityDpi;
        if (mdesity == DisplayMetrics.DENSITY_HIGH) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (mdesity == DisplayMetrics.DENSITY_MEDIUM) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (mdesity == DisplayMetrics.DENSITY_LOW) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        // Replaces the spinner from callAAorBilling with one that onPageStarted and onPageFinished
        // show and hide; unlike that one it keeps the default cancelable setting.
        this.showSpinnerDialog = new ProgressDialog(getCtIAP());
        this.showSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.showSpinnerDialog.setMessage("處理中，請稍候...");
    }

    private Context getCtIAP() {
        return this.ctIAP;
    }

    private void setCtIAP(Context ctIAP) {
        this.ctIAP = ctIAP;
    }
}
