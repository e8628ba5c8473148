/*
 * Robolectric tests that launch GameActivity through its full lifecycle, then call the static
 * methods that Unity calls and check their effects through Android shadows: started intents,
 * dialogs, toasts, the clipboard, audio volume, broadcasts and files. Every message that reaches
 * Unity is logged under the tag UnityPlayer, and sent() reads those messages back as strings such
 * as "driver.SetBattery(57-100)". Most tests must call launch() first, because the static methods
 * rely on what the activity sets up when it is created. Where only one call's messages count, the
 * log is cleared before that call.
 */
package com.velvato.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** Launches GameActivity as Android does. */
    static ActivityController<GameActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible in order, so every onCreate
        // and onResume side effect has already happened when this returns.
        return Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** What has reached Unity, as "object.method(message)". */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each log entry under this tag counts, including the player's own "resume" and focus
        // entries, not only UnitySendMessage calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchSendsCountryAndReadsSdkTypeFromManifest() {
        // Launching installs a crash handler that chains to whatever default handler was in place,
        // so the previous default is saved here and restored in finally.
        Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // The collecting handler is installed before launch so that the activity's handler chains
        // to it rather than to one that would end the test run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            launch();
            assertTrue(sent().contains("driver.SetCountryValue(us)"));
            assertEquals("common", GameSDKManager.getSDKType());
            assertTrue(sent().contains("resume"));
            // The crash handler logs a crash, then hands it on so that Android still ends the app.
            RuntimeException crash = new RuntimeException();
            // This calls the handler that the activity installed, which is now the default.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The same exception object must be passed on exactly once.
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(android);
        }
    }

    @Test
    public void onCreateTimeIsTakenAtLaunch() {
        long before = System.currentTimeMillis();
        launch();
        // The time comes back as milliseconds in a string.
        long taken = Long.parseLong(GameActivity.getOncreateTime());
        assertTrue(taken >= before && taken <= System.currentTimeMillis());
    }

    @Test
    public void activityEventsReachTheActivity() {
        // Destroying an activity that never called RegisterBattery must not throw.
        launch().pause().stop().destroy(); // with no battery receiver registered
        ActivityController<GameActivity> controller = launch();
        Intent intent = new Intent("com.velvato.game.NEW");
        // getIntent changes only if the activity stores the new intent; otherwise it would still
        // return the launch intent.
        controller.newIntent(intent);
        assertEquals(intent, controller.get().getIntent());

        controller.windowFocusChanged(true);
        // On gaining focus the decor view must carry exactly this flag value.
        assertEquals(5894, controller.get().getWindow().getDecorView().getSystemUiVisibility());

        GameActivity.RegisterBattery();
        controller.pause().stop().destroy();
        // The broadcast is sent after destroy; idle delivers anything pending, so a receiver still
        // registered would produce a SetBattery message.
        controller.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list is searched as text because no level is expected at all.
        assertFalse(sent().toString().contains("SetBattery"));
    }

    @Test
    public void notchHeightIsSentWhenInsetsArrive() {
        GameActivity activity = launch().get();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View decor = activity.getWindow().getDecorView();
        // Dispatching insets runs ScreenManager's listener. A cutout whose top inset is 80 gives a
        // safe inset top of 80, which is sent as "80".
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        assertTrue(sent().contains("driver.SetNotchHeight(80)"));
    }

    @Test
    public void allFilesAreListedFromSubFoldersToo() throws Exception {
        launch();
        // GameActivity.file is set during launch, so launch() must come first.
        File root = new File(GameActivity.file, "voice");
        File top = new File(root, "a.pcm");
        File inSub = new File(root, "sub/b.pcm");
        // Each step in the && chain must succeed: mkdirs creates sub before b.pcm is created in
        // it.
        assertTrue(inSub.getParentFile().mkdirs() && top.createNewFile() && inSub.createNewFile());
        // A file with another extension checks that only the "pcm" extension is matched.
        assertTrue(new File(root, "c.txt").createNewFile());

        JSONArray found = GameActivity.getAllFiles(root.getPath(), "pcm");
        Map<String, String> paths = new HashMap<>();
        for (int i = 0; i < found.length(); i++) {
            // Results are keyed by name, so their order is not tested. The name is the file name
            // without its extension, for example "a" for a.pcm.
            paths.put(found.getJSONObject(i).getString("name"), found.getJSONObject(i).getString("path"));
        }
        assertEquals(Map.of("a", top.getAbsolutePath(), "b", inSub.getAbsolutePath()), paths);
        // A folder that does not exist gives null, not an empty array.
        assertNull(GameActivity.getAllFiles(new File(root, "missing").getPath(), "pcm"));
    }

    /** A microphone that gives these bytes, then nothing, and counts drained down once they are read. */
    private static ShadowAudioRecord.AudioRecordSource microphone(byte[] audio, CountDownLatch drained) {
        AtomicInteger given = new AtomicInteger();
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // n is what remains, capped by the request. With 5000 bytes and 2048-byte reads
                // this gives 2048, 2048, 904, then 0 on every later read.
                int n = Math.min(size, audio.length - given.get());
                System.arraycopy(audio, given.getAndAdd(n), data, offset, n);
                // The first zero-length read, after all bytes have been given, releases the
                // waiting test; later ones leave the latch at zero.
                if (n == 0) {
                    drained.countDown();
                }
                return n;
            }
        };
    }

    /**
     * Records the given bytes between StartSound and StopSound. They are given only once
     * StartSound has returned, when the last recording's thread has ended.
     */
    private static void record(byte[] audio) throws Exception {
        // The empty source covers every read until StartSound has returned, so nothing from a
        // previous recording can consume the new bytes.
        ShadowAudioRecord.setSource(microphone(new byte[0], new CountDownLatch(1)));
        GameActivity.StartSound();
        CountDownLatch drained = new CountDownLatch(1);
        ShadowAudioRecord.setSource(microphone(audio, drained));
        // Waits up to 10 seconds until all bytes have been read, so StopSound cannot cut the
        // recording short.
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        GameActivity.StopSound("");
        // Runs the work that the recording posted to the main thread before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceIsRecordedIntoMyabcPcm() throws Exception {
        GameActivity activity = launch().get();
        // With the permission granted, StartSound records instead of asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Path pcm = new File(GameActivity.file, "myabc.pcm").toPath();
        byte[] first = new byte[5000];
        new Random(1).nextBytes(first);
        record(first);
        assertArrayEquals(first, Files.readAllBytes(pcm));
        byte[] second = {1, 2, 3};
        // The file must hold only these 3 bytes afterwards, so each recording replaces the file
        // rather than appending to it.
        record(second);
        assertArrayEquals(second, Files.readAllBytes(pcm));
    }

    @Test
    public void deniedMicrophoneGetsRequestThenTipThenSettings() {
        GameActivity activity = launch().get();
        // Without the permission, StartSound shows a request dialog whose positive button asks
        // Android for RECORD_AUDIO.
        GameActivity.StartSound();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_title_request), shadowOf(request).getTitle().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The first denial only shows a toast. The second opens a dialog whose positive button
        // starts the app's settings page.
        activity.onRequestPermissionsResult(0, asked, denied);
        assertEquals("Game voice requires permission", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(0, asked, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.velvato.game", settings.getDataString());
    }

    @Test
    public void carrierIsNamedFromSimOperator() {
        GameActivity activity = launch().get();
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        // 46000 and 46002 give the same name; an unknown code and an empty operator both fall back
        // to the same text. c[0] labels the case if an assertion fails.
        String[][] cases = {{"46000", "中国移动"}, {"46002", "中国移动"}, {"46001", "中国联通"},
                {"46003", "中国电信"}, {"31026", "未能识别"}, {"", "未能识别"}};
        for (String[] c : cases) {
            telephony.setSimOperator(c[0]);
            assertEquals(c[0], c[1], GameActivity.getOperators());
        }
    }

    @Test
    public void manifestValuesAreReadAsText() {
        launch();
        // A key that is absent gives "" rather than null.
        assertEquals("common", GameActivity.getMetaValue("sdk_type"));
        assertEquals("dl_appid_placeholder", GameActivity.getDLAppid());
        assertEquals("", GameActivity.getMetaValue("missing"));
    }

    private static Intent battery(int level) {
        // EXTRA_LEVEL and EXTRA_SCALE are sent to Unity as "level-scale", for example "57-100".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void batteryIsSentAtOnceAndOnChangeUntilUnregistered() {
        GameActivity activity = launch().get();
        // Because the broadcast is sticky, registering returns it at once, so 57 is sent without
        // any new broadcast.
        activity.sendStickyBroadcast(battery(57));
        GameActivity.RegisterBattery();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent().contains("driver.SetBattery(57-100)"));
        activity.sendBroadcast(battery(58));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent().contains("driver.SetBattery(58-100)"));
        // After unregistering, no broadcast may reach the receiver.
        GameActivity.UnRegisterBattery();
        activity.sendBroadcast(battery(59));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent().contains("driver.SetBattery(59-100)"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void countryIsSentInLowerCase() {
        launch();
        // Clearing the log drops the launch's own country message. With the zh-rCN locale the
        // region "CN" is sent as "cn", while the default locale gives "us".
        ShadowLog.clear();
        GameActivity.getUnityCountry();
        assertEquals(List.of("driver.SetCountryValue(cn)"), sent());
    }

    @Test
    public void fileOrFolderExists() throws Exception {
        launch();
        File folder = GameActivity.file;
        File file = new File(folder, "here.pcm");
        assertTrue(file.createNewFile());
        assertTrue(GameActivity.fileIsExists(file.getPath()));
        // A folder path counts as existing too, not only a file.
        assertTrue(GameActivity.fileIsExists(folder.getPath()));
        assertFalse(GameActivity.fileIsExists(new File(folder, "missing").getPath()));
    }

    @Test
    public void musicVolumeIsRaisedThenRestoredOnce() {
        GameActivity activity = launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume starts at 3. SetAudioVolume(1) saves 3 and raises the volume to the maximum.
        // SetAudioVolume(2) must not overwrite the saved 3, because the restore below returns to 3
        // rather than to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        GameActivity.SetAudioVolume(1);
        GameActivity.SetAudioVolume(2);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        GameActivity.SetAudioVolume(0);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A second restore leaves the user's new 5 in place, so the saved volume is applied only
        // once.
        GameActivity.SetAudioVolume(0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void qqInviteListOpensTheEncodedUrl() {
        GameActivity activity = launch().get();
        GameActivity.qqInviteList();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The inner web address is URL-encoded into the url parameter: ":" becomes %3A, "/"
        // becomes %2F, "?" becomes %3F, "=" becomes %3D and "&" becomes %26.
        assertEquals("tmast://webview?url=http%3A%2F%2Fgameopt.qq.com%2FGetMyappInviteForApp%3Faction%3DgetInviteList"
                + "%26pkgname%3Dcom.tencent.tmgp.dz", intent.getDataString());
        // With this check on, startActivity throws when nothing resolves the intent; the second
        // call must handle that and leave no started activity.
        shadowOf(activity.getApplication()).checkActivities(true); // no app handles tmast://
        GameActivity.qqInviteList();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sdkTypeVersionAndPushIdsAreSent() {
        launch();
        GameActivity.getSDKType();
        GameActivity.getApkVersionAndName();
        // Both IDs are static fields that getPushInfo joins with "|".
        GameActivity.pushUserId = "user7";
        GameActivity.pushChannelId = "channel9";
        GameActivity.getPushInfo();
        // The version name 1.0 is sent both alone and with a "v" prefix.
        assertTrue(sent().containsAll(List.of("driver.SetSDKType(common)", "driver.SetApkInfo(1.0)",
                "driver.SetVersion(v1.0)", "driver.SetPushInfo(user7|channel9)")));
    }

    private static ActivityManager.RunningAppProcessInfo process(String... packages) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pkgList = packages;
        return info;
    }

    @Test
    public void firstListedRunningPackageIsSent() {
        GameActivity activity = launch().get();
        shadowOf(activity.getSystemService(ActivityManager.class))
                .setProcesses(List.of(process("com.other"), process("com.game.helper", "com.cheat.two")));
        ShadowLog.clear();
        // The separator is a regular expression, so "|" has to be escaped. The first query finds
        // com.cheat.two. The second finds no package and sends nothing, so exactly one message is
        // expected.
        GameActivity.GetProcessInfo("com.cheat.one|com.cheat.two", "\\|");
        GameActivity.GetProcessInfo("com.none,com.absent", ",");
        assertEquals(List.of("driver.OnGetProcessInfo(com.cheat.two)"), sent());
    }

    @Test
    public void memoryIsSentInMegabytes() {
        GameActivity activity = launch().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2048 << 20 bytes is 2048 MB, and 216 << 20 bytes is 216 MB. lowMemory true is sent as 1,
        // and the three values are joined with ";".
        info.availMem = 2048L << 20;
        info.lowMemory = true;
        info.threshold = 216L << 20;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        GameActivity.getSystemMemory();
        assertTrue(sent().contains("driver.SetMemoryInfo(2048;1;216)"));
    }

    @Test
    public void textIsCopiedToClipboard() {
        GameActivity activity = launch().get();
        GameActivity.CopyToClipboard("player-42");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The clip is stored under the label "playerId", whatever text is copied.
        assertEquals("playerId", clip.getDescription().getLabel().toString());
        assertEquals("player-42", clip.getItemAt(0).getText().toString());
    }
}
