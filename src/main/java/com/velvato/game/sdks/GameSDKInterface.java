/*
 * Each method matches one activity callback. GameSDKManager calls init when it first fetches the
 * instance, and forwards the other calls only while its reference is non-null, so an
 * implementation receives no events before init.
 */
package com.velvato.game.sdks;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A channel SDK, as GameActivity.GetSDKInstance returns it. GameSDKManager hands each activity
 * event to it.
 */
public interface GameSDKInterface {
    void init(Bundle savedInstanceState);
    void restart();
    void start();
    void resume();
    void pause();
    void stop();
    void destroy();
    void finish();
    void onNewIntent(Intent intent);
    void configurationChanged(Configuration newConfig);
    void saveInstanceState(Bundle outState);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onWindowFocusChanged(boolean hasFocus);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
