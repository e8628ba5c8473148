package com.velvato.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.velvato.game.sdks.GameSDKManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** Launches GameActivity as Android does. */
    static ActivityController<GameActivity> launch() {
        return Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** What has reached Unity, as "object.method(message)". */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchSendsCountryAndReadsSdkTypeFromManifest() {
        launch();
        assertTrue(sent().contains("driver.SetCountryValue(us)"));
        assertEquals("common", GameSDKManager.getSDKType());
        assertTrue(sent().contains("resume"));
    }

    @Test
    public void onCreateTimeIsTakenAtLaunch() {
        long before = System.currentTimeMillis();
        launch();
        long taken = Long.parseLong(GameActivity.getOncreateTime());
        assertTrue(taken >= before && taken <= System.currentTimeMillis());
    }

    @Test
    public void activityEventsReachTheActivity() {
        ActivityController<GameActivity> controller = launch();
        Intent intent = new Intent("com.velvato.game.NEW");
        controller.newIntent(intent);
        assertEquals(intent, controller.get().getIntent());

        controller.windowFocusChanged(true);
        assertEquals(5894, controller.get().getWindow().getDecorView().getSystemUiVisibility());

        GameActivity.RegisterBattery();
        controller.pause().stop().destroy();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent().toString().contains("SetBattery"));
    }

    @Test
    public void notchHeightIsSentWhenInsetsArrive() {
        GameActivity activity = launch().get();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View decor = activity.getWindow().getDecorView();
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        assertTrue(sent().contains("driver.SetNotchHeight(80)"));
    }

    @Test
    public void allFilesAreListedFromSubFoldersToo() throws Exception {
        launch();
        File root = new File(GameActivity.file, "voice");
        File top = new File(root, "a.pcm");
        File inSub = new File(root, "sub/b.pcm");
        assertTrue(inSub.getParentFile().mkdirs() && top.createNewFile() && inSub.createNewFile());
        assertTrue(new File(root, "c.txt").createNewFile());

        JSONArray found = GameActivity.getAllFiles(root.getPath(), "pcm");
        Map<String, String> paths = new HashMap<>();
        for (int i = 0; i < found.length(); i++) {
            paths.put(found.getJSONObject(i).getString("name"), found.getJSONObject(i).getString("path"));
        }
        assertEquals(Map.of("a", top.getAbsolutePath(), "b", inSub.getAbsolutePath()), paths);
        assertNull(GameActivity.getAllFiles(new File(root, "missing").getPath(), "pcm"));
    }

    /** Records the given bytes from the microphone between StartSound and StopSound. */
    private static void record(byte[] audio) throws Exception {
        AtomicInteger given = new AtomicInteger();
        CountDownLatch drained = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int n = Math.min(size, audio.length - given.get());
                System.arraycopy(audio, given.getAndAdd(n), data, offset, n);
                if (n == 0) {
                    drained.countDown();
                }
                return n;
            }
        });
        GameActivity.StartSound();
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        GameActivity.StopSound("");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceIsRecordedIntoMyabcPcm() throws Exception {
        GameActivity activity = launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Path pcm = new File(GameActivity.file, "myabc.pcm").toPath();
        byte[] first = new byte[5000];
        new Random(1).nextBytes(first);
        record(first);
        assertArrayEquals(first, Files.readAllBytes(pcm));
        byte[] second = {1, 2, 3};
        record(second);
        assertArrayEquals(second, Files.readAllBytes(pcm));
    }

    @Test
    public void deniedMicrophoneGetsRequestThenTipThenSettings() {
        GameActivity activity = launch().get();
        GameActivity.StartSound();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_title_request), shadowOf(request).getTitle().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);

        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(0, asked, denied);
        assertEquals("Game voice requires permission", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(0, asked, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.velvato.game", settings.getDataString());
    }
}
