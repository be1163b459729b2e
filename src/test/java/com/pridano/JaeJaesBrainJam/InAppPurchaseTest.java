/*
 * Robolectric tests that drive a purchase through TWMiap and inAppPurchase against a fresh
 * BillingServer, which each test reaches through the JVM's proxy settings. Each test launches the
 * activity under a SIM operator. The order helper signs an account into TWMAuth, calls ShowLoginV2
 * and runs the main looper until the payment dialog shows or the status leaves "0". Tests then
 * drive the page with UnityHost.fetchRedirect and follow. They check the request URIs the server
 * recorded, in order, together with TWMiap.getIAPStatus or the results a Recorder collected.
 */
package com.pridano.JaeJaesBrainJam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.WebView;

import com.ixvinix.pt.iap.inAppPurchase;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.BillingServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private BillingServer server;
    private TWMiap activity;

    // Records each result that inAppPurchase hands back.
    static class Recorder extends inAppPurchase {
        final List<String> results = new ArrayList<>();

        @Override
        public void onReturnResult() {
            // Joins type, return code, description and transaction id with spaces, so a whole
            // sequence of callbacks compares as one list, e.g. "billing -1 -1 -1".
            this.results.add(getIAPType() + " " + getRCode() + " " + getRDesc() + " " + getTransId());
        }
    }

    @Before
    public void start() throws Exception {
        this.server = new BillingServer();
        // Requests go to the server through the proxy, so each one carries the absolute URI. That
        // is why the recorded requests, and the patterns below, include the plug-in's own host.
        this.server.useAsProxy();
        // This is the operator under which ShowLoginV2 starts the sign-in, as TWMiapTest shows
        // with its answer "1".
        this.activity = UnityHost.launch("46697");
    }

    @After
    public void stop() {
        this.server.stop();
    }

    private static LoginData account(String subscrId, String token) {
        // A ret code of "0" is a successful sign-in. The token, stored under this extra-info key,
        // is what turns up as ssoToken in getIapUrl, as the first test checks.
        return new LoginData("0", "player1", subscrId, Collections.singletonMap("w96j0 284ek 284", token));
    }

    // Signs the account in and buys itemId through TWMiap; answers the payment page, or null when none opened.
    private WebView order(LoginData account, String itemId) throws Exception {
        TWMAuth.signIn(account);
        TWMiap.ShowLoginV2(itemId);
        // Waits for either outcome, because a refused order ends with a status and no dialog. If
        // neither comes within ten seconds, runUntil's false is ignored and paymentPage answers
        // null.
        UnityHost.runUntil(() -> UnityHost.paymentPage() != null || !TWMiap.getIAPStatus().equals("0"));
        return UnityHost.paymentPage();
    }

    private String requests() {
        return String.join("\n", this.server.requests);
    }

    @Test
    public void theOrderSendsTheAccountAndTheItemAndOpensThePaymentPage() throws Exception {
        WebView page = order(account("", "tok1"), "coin100");
        // ssoToken and c_id come from the account and the item. payType is 1 here with an empty
        // subscriber id, while the paid test, with "0912345678", expects payType=0.
        assertTrue(requests(), requests().matches("http://wms.catch.net.tw/WTXM/API/getIapUrl\\?ssoToken=tok1&c_id=coin100"
                + "&pkName=com.pridano.JaeJaesBrainJam&imei=null&payType=1&.*&BrowserSize=\\d+x\\d+&.*"));
        // T1 is the first transaction the fresh server hands out ("T" + size + 1 of an empty map).
        // The plug-in appends the redirect, cancel and error URLs to the cms_url it got back.
        assertEquals("http://wms.catch.net.tw/WTXM/pay?trans_id=T1&redirectUrl=url://&redirectCancelUrl=cancel://"
                + "&redirectErrUrl=errurl://", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aConfirmedPaymentRunsBatchMappingBillingAndTheCheck() throws Exception {
        // Two rounds run on one server, so the transactions are T1 and then T2. Only the second is
        // marked paid before its redirect is followed, so the statuses expected are "2" and then
        // "1".
        for (String status : new String[] {BillingServer.UNPAID, BillingServer.PAID}) {
            WebView page = order(account("0912345678", "tok1"), "coin100");
            String redirect = UnityHost.fetchRedirect(page);
            if (status.equals(BillingServer.PAID)) {
                // Pulls out the cartId value, which the server sets to the transaction id. This
                // makes markPaid flip T2 before iapBilling and the status check ask about it.
                this.server.markPaid(redirect.replaceAll(".*cartId=([^&]*).*", "$1"));
            }
            UnityHost.follow(page, redirect);
            // Asserting runUntil's result makes a flow that never settles fail, instead of reading
            // a stale "0".
            assertTrue(UnityHost.runUntil(() -> !TWMiap.getIAPStatus().equals("0")));
            assertEquals(status, TWMiap.getIAPStatus());
        }
        assertTrue(requests(), requests().contains("&payType=0&"));
        // After a confirmed page the calls come in this order: batch mapping (batch id "B" + trans
        // id, so BT2), billing, then the status check, each for T2.
        assertTrue(requests(), requests().endsWith("iapBatchIdMapping?uid=player1&batch_id=BT2&trans_id=T2\n"
                + "http://wms.catch.net.tw/WTXM/api/iapBilling?uid=player1&trans_id=T2\n"
                + "http://wms.catch.net.tw/WTXM/api/getIapTransStatus?trans_id=T2"));
    }

    @Test
    public void aCancelledPaymentGoesOnAsTWMiapDirects() throws Exception {
        UnityHost.follow(order(account("", "tok1"), "coin100"), "cancel://");
        assertTrue(UnityHost.runUntil(() -> !TWMiap.getIAPStatus().equals("0")));
        assertFalse(requests(), requests().contains("iapBatchIdMapping"));
        // After a cancellation there is no batch mapping, yet iapBilling still goes out, with
        // trans_id=-1. The server answers that as an unknown transaction, and the status ends as
        // "".
        assertTrue(requests(), requests().endsWith("iapBilling?uid=player1&trans_id=-1"));
        assertEquals("", TWMiap.getIAPStatus());
    }

    @Test
    public void aRefusedPaymentHandsBackThePagesCodes() throws Exception {
        Recorder purchase = new Recorder();
        purchase.getIAPInfo(this.activity, account("", "tok1"), "coin100", "0", "");
        assertTrue(UnityHost.runUntil(() -> UnityHost.paymentPage() != null));
        // The page's own return code and percent-encoded description come back decoded in the
        // result ("05", "card refused"), with trans id -1 and no batch mapping.
        UnityHost.follow(UnityHost.paymentPage(), "url://?return-code=05&description=card%20refused&cartId=T1&batchId=BT1");
        assertEquals(Arrays.asList("aa 05 card refused -1"), purchase.results);
        assertFalse(requests(), requests().contains("iapBatchIdMapping"));
    }

    @Test
    public void aRefusedOrderOpensNoPaymentPage() throws Exception {
        // An empty token stops the order before any getIapUrl request. An empty item is still sent
        // as c_id= and the server answers r_code 1, so no page opens either way.
        assertNull(order(account("", ""), "coin100"));
        assertFalse(requests(), requests().contains("getIapUrl"));
        assertNull(order(account("", "tok1"), ""));
        assertTrue(requests(), requests().contains("getIapUrl?ssoToken=tok1&c_id=&"));
    }

    @Test
    public void aJavaScriptAlertOfThePaymentPageShowsItsMessage() throws Exception {
        WebView page = order(account("", "tok1"), "coin100");
        // Calls the WebChromeClient as the WebView would, with a mocked JsResult; the expected
        // result is an alert dialog showing the message.
        page.getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), "Card expired", mock(JsResult.class));
        assertEquals("Card expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void billingAndTheCheckWithoutATransactionAnswerMinus1AtOnce() {
        Recorder purchase = new Recorder();
        // With an empty transaction id both calls answer synchronously: the results are checked
        // without running the looper, and the server gets no request.
        purchase.getBillingInfo(this.activity, account("", "tok1"), "");
        purchase.getCheckInfo(this.activity, "");
        assertEquals(Arrays.asList("billing -1 -1 -1", "check -1 -1 -1"), purchase.results);
        assertTrue(requests(), this.server.requests.isEmpty());
    }
}
