// Stand-in for the Unity engine's UnityPlayer, which this machine lacks: only the member that the plug-in uses.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    // The game's activity, which the game's scripts call into.
    public static Activity currentActivity;
}
