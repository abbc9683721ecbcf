/*
 * Stand-in for Unity's UnityPlayer. Unity is not rebuilt here: a message to the game is logged
 * (tag "Unity") as "object / method / message", so a run prints it and a test reads it back.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + " / " + methodName + " / " + message);
	}
}
