/*
 * Stand-in for the Unity engine's player activity, which is not rebuilt here: a plain Activity
 * that XraiUnityActivity can extend, so the app starts and its own code runs.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
