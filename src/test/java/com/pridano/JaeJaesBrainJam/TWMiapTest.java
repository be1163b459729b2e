/*
 * Robolectric tests of what TWMiap requires before a purchase: which SIM operator and active
 * network let ShowLoginV2 start the SSO sign-in, what status a failed sign-in leaves, and when
 * rotations reach the SSO object. Static state is shared through TWMiap.twmsso and TWMAuth's
 * signed-in account, so both are cleared before each test.
 */
package com.pridano.JaeJaesBrainJam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.twm.android.ssoutil.TWMAuth;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TWMiapTest {
    @Before
    public void signNobodyIn() {
        // Starts every test with no SSO object and nobody signed in, so a sign-in attempt fails
        // unless the test sets otherwise.
        TWMiap.twmsso = null;
        TWMAuth.signIn(null);
    }

    @Test
    public void startsAsTheGamesActivity() {
        assertSame(UnityHost.launch("46697"), UnityPlayer.currentActivity);
    }

    @Test
    public void offTheCarriersMobileNetworkAnswers0AndStartsNoSignIn() {
        TWMiap activity = UnityHost.launch("46601");
        // Three cases each answer "0": a different operator, the listed operator on Wi-Fi, and the
        // listed operator with no active network. twmsso staying null shows that none of them
        // started a sign-in.
        assertEquals("0", TWMiap.ShowLoginV2("coin100"));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46697");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("0", TWMiap.ShowLoginV2("coin100"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("0", TWMiap.ShowLoginV2("coin100"));
        assertNull(TWMiap.twmsso);
    }

    @Test
    public void onAListedOperatorAFailedSignInLeavesTheStatusAtMinus2() throws Exception {
        UnityHost.launch("46697");
        // "1" means the sign-in started. With nobody signed in, TWMAuth answers ret code -1, which
        // the plug-in turns into status "-2".
        assertEquals("1", TWMiap.ShowLoginV2("coin100"));
        assertNotNull(TWMiap.twmsso);
        assertTrue(UnityHost.runUntil(() -> TWMiap.getIAPStatus().equals("-2")));
    }

    @Test
    public void aRotationReachesTheSSOLibraryOnlyWhileTheSignInIsOpen() throws Exception {
        TWMiap activity = UnityHost.launch("46697");
        TWMiap.ShowLoginV2("coin100");
        TWMAuth sso = mock(TWMAuth.class);
        // The mock replaces the SSO object only after the sign-in has started, so the first
        // rotation below must reach it.
        TWMiap.twmsso = sso;
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        verify(sso).NotifyOrientationChanged();
        assertTrue(UnityHost.runUntil(() -> TWMiap.getIAPStatus().equals("-2")));
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // verify defaults to exactly one call in total, so this passes only if the rotation after
        // the sign-in ended did not reach the SSO object.
        verify(sso).NotifyOrientationChanged();
    }
}
