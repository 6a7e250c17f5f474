/*
 * Stand-in for the Unity engine, the host of this plug-in: it writes each message that the
 * plug-in sends to Unity to the Android log under TAG.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	/**
	 * This only writes the message to the Android log at info level; Unity's player instead
	 * delivers it to the named GameObject's method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i(TAG, object + "." + method + ": " + message);
	}
}
