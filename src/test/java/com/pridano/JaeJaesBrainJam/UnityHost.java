package com.pridano.JaeJaesBrainJam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

// Plays the parts that Unity and the phone's browser play for the plug-in, for the start example and the tests.
final class UnityHost {
    private UnityHost() {
    }

    // Launches TWMiap as Unity does, on a phone with READ_PHONE_STATE granted and the given SIM operator.
    static TWMiap launch(String simOperator) {
        TWMiap activity = Robolectric.buildActivity(TWMiap.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
        return activity;
    }

    // Runs the main looper until the condition holds, for ten seconds at most.
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    // The WebView of the payment dialog, if one is showing.
    static WebView paymentPage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            WebView found = dialog.isShowing() ? find(dialog.getWindow().getDecorView()) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Fetches the page that the WebView was told to load, as a browser would, and answers where it redirects.
    static String fetchRedirect(WebView page) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        conn.setInstanceFollowRedirects(false);
        try {
            conn.getResponseCode();
            return conn.getHeaderField("Location");
        } finally {
            conn.disconnect();
        }
    }

    // Hands a URL that the page goes to over to the WebView's client, as the WebView does.
    static void follow(WebView page, String url) {
        page.getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
