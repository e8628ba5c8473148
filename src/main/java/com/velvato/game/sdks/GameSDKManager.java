/*
 * A single static reference, shared by all callers, holds the SDK. Until init2 sets it, every
 * forwarding method does nothing. Calling init2 again replaces the reference with whatever
 * GetSDKInstance returns at that time. The SDK type string is kept separately and is only stored
 * and returned here.
 */
package com.velvato.game.sdks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velvato.game.GameActivity;

/**
 * Hands GameActivity's events to the SDK that GameActivity.GetSDKInstance returns. When that is
 * null, as in a build without a channel SDK, the events stop here.
 */
public class GameSDKManager {
    /**
     * Only declared in this class; nothing here reads or writes it.
     */
    public static Context MyApp;
    /**
     * Starts empty, so getSDKType returns "" until setSDKType runs.
     */
    private static String sdkType = "";
    private static GameSDKInterface sdk;

    public static void setSDKType(String type) { sdkType = type; }
    public static String getSDKType() { return sdkType; }

    public static void init2(Bundle savedInstanceState) {
        // GameActivity.This must be set before this call. A null result is stored as it is, which
        // turns off all later forwarding.
        sdk = GameActivity.This.GetSDKInstance();
        if (sdk != null) sdk.init(savedInstanceState);
    }
    public static void restart() { if (sdk != null) sdk.restart(); }
    public static void start() { if (sdk != null) sdk.start(); }
    public static void resume() { if (sdk != null) sdk.resume(); }
    public static void pause() { if (sdk != null) sdk.pause(); }
    public static void stop() { if (sdk != null) sdk.stop(); }
    public static void destroy() { if (sdk != null) sdk.destroy(); }
    public static void finish() { if (sdk != null) sdk.finish(); }
    public static void onNewIntent(Intent intent) { if (sdk != null) sdk.onNewIntent(intent); }
    public static void configurationChanged(Configuration newConfig) { if (sdk != null) sdk.configurationChanged(newConfig); }
    public static void saveInstanceState(Bundle outState) { if (sdk != null) sdk.saveInstanceState(outState); }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sdk != null) sdk.onActivityResult(requestCode, resultCode, data);
    }
    public static void onWindowFocusChanged(boolean hasFocus) { if (sdk != null) sdk.onWindowFocusChanged(hasFocus); }
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (sdk != null) sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
