/*
 * Create does nothing below Android P, so no notch height is ever sent on older systems. On P and
 * later it sets the window's cutout mode and installs one insets listener on the decor view. debug
 * and isUnity are read inside the listener on every insets pass, so they take effect whenever they
 * are set, before or after Create.
 */
package com.velvato.game.screen;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Adapts the game to notch screens: the window draws into the short-edge cutout, and the height
 * of the cutout's top safe inset is sent to Unity whenever the window insets arrive.
 */
public class ScreenManager {
    /**
     * When false, the height is still computed and can be logged, but it is not sent to Unity.
     */
    public static boolean isUnity;
    private static boolean debug;

    public static void Debug(boolean on) { debug = on; }

    public static void Create(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The edited params take effect only once they are handed back through setAttributes.
        activity.getWindow().setAttributes(lp);
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                // A window with no cutout reports 0. A top safe inset of 80 pixels is sent as the
                // text "80".
                int height = cutout == null ? 0 : cutout.getSafeInsetTop();
                if (debug) {
                    Log.d("ScreenManager", "notch height: " + height);
                }
                if (isUnity) {
                    UnityPlayer.UnitySendMessage("driver", "SetNotchHeight", String.valueOf(height));
                }
                // Passing the insets on to the view's own handler keeps the default insets
                // processing, which setting a listener would otherwise replace.
                return v.onApplyWindowInsets(insets);
            }
        });
    }
}
