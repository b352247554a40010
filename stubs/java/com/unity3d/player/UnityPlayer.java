package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: only the activity that Unity's C# calls into.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
