// Stand-in for the Unity engine's player view, not the engine itself: it holds only the members
// GameActivity uses, and UnitySendMessage logs each message to the game under the tag UnityPlayer.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        Log.i("UnityPlayer", "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i("UnityPlayer", "windowFocusChanged(" + hasFocus + ")");
    }
}
