/*
 * Walks a purchase through as Unity would drive it. It starts BillingServer as the proxy, launches
 * TWMiap, signs an account in and calls ShowLoginV2. If a payment page opens, it follows that
 * page's redirect. It then prints every request the server received and the final status,
 * asserting nothing.
 */
package com.pridano.JaeJaesBrainJam;

import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

import billing.BillingServer;

import java.util.Collections;

// The start: plays Unity's part for the plug-in, from launch through sign-in and the purchase, and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        BillingServer server = new BillingServer();
        server.useAsProxy();
        TWMiap activity = UnityHost.launch("46697");
        System.out.println("TWMiap started as the game's activity");
        TWMAuth.signIn(new LoginData("0", "player1", "", Collections.singletonMap("w96j0 284ek 284", "sso-token-1")));
        System.out.println("ShowLoginV2(\"coin100\") answered " + TWMiap.ShowLoginV2("coin100"));
        UnityHost.runUntil(() -> UnityHost.paymentPage() != null || !TWMiap.getIAPStatus().equals("0"));
        WebView page = UnityHost.paymentPage();
        // With no page, the order was refused, and the run goes straight to waiting for the
        // status.
        if (page != null) {
            String redirect = UnityHost.fetchRedirect(page);
            System.out.println("payment page redirected to " + redirect);
            UnityHost.follow(page, redirect);
        }
        // Nothing here marks the transaction paid, so, as in the unpaid round of
        // InAppPurchaseTest, the status to expect is "2".
        UnityHost.runUntil(() -> !TWMiap.getIAPStatus().equals("0"));
        for (String request : server.requests) {
            System.out.println("billing server got " + request);
        }
        System.out.println("getIAPStatus() = " + TWMiap.getIAPStatus());
        server.stop();
    }
}
