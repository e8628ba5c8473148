package com.velvato.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches GameActivity, then Unity's scripts call its public static methods.
 * mvn -q test -Dtest=UnityHost -Dunity.calls="getOncreateTime;getMetaValue sdk_type"
 * The log, with each message that reaches Unity, and each call's return value go to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        for (String call : System.getProperty("unity.calls", "").split(";")) {
            String[] words = call.trim().split(" ");
            for (Method m : GameActivity.class.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(words[0])
                        && m.getParameterCount() == words.length - 1) {
                    Object[] args = new Object[words.length - 1];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
                    }
                    System.out.println(call.trim() + " -> " + m.invoke(null, args));
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }
}
