/*
 * Robolectric tests that call each native-library method the way Dart would, through FlutterSide,
 * and check both the answer and what the call did to the shadowed Android state: the vibrator,
 * started intents, secure settings, the window, files written to disk and an ffmpeg run. Each test
 * gets its own launched FlutterSide, and a shadow of its activity to read back the intents the
 * plugin started. Calls that open a screen for a result keep their answer pending until the test
 * delivers that result with receiveResult. The install tests must build their APK through apk() so
 * that FileProvider resolves the fresh files folder.
 */
package com.calsalin.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calsalin.jiayiliang.FlutterSide.args;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.calsalin.jiayiliang.FlutterSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeLibPluginTest {
    /**
     * Gives each test an empty directory that JUnit deletes afterwards; it holds the exported
     * model files and the ffmpeg tones.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test, so each test launches its own FlutterSide and
     * reads intents from a fresh activity shadow.
     */
    private final FlutterSide flutter = FlutterSide.launch();
    private final ShadowActivity activity = shadowOf(flutter.activity);

    @Test
    public void vibrateOnceRunsTheVibratorFor300ms() {
        // The shadow vibrator records the last vibration, so this checks that it is running and
        // that its duration is exactly 300 ms.
        flutter.call("vibrateOnce", null);
        Vibrator vibrator = (Vibrator) flutter.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void installApkOfAMissingFileAnswersMinusOne() {
        // A path that does not exist is answered with -1 right away, and no installer or settings
        // screen is started.
        assertEquals(-1, flutter.call("installApk", args("path", "/no/such.apk", "appId", "com.calsalin.jiayiliang")).value);
        assertNull(activity.getNextStartedActivity());
    }

    private File apk() throws Exception {
        // FileProvider keeps its roots for good, and each test has a files folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The file must sit under getFilesDir(), because assertInstallerStarted expects the
        // "files" root of the provider in the content URI. Its two bytes only make it exist;
        // nothing reads them as an APK.
        File apk = new File(flutter.activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2});
        return apk;
    }

    /**
     * Checks the next started intent: ACTION_VIEW with the APK MIME type, a content URI from the
     * app's FileProvider authority ending in files/update.apk, and the read grant, without which
     * the installer could not open that URI.
     */
    private void assertInstallerStarted(File apk) {
        Intent installer = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.parse("content://com.calsalin.jiayiliang.fileProvider/files/" + apk.getName()), installer.getData());
        // Masks out the one flag, so other flags set on the intent do not matter.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkWithPermissionStartsTheInstallerOnAFileProviderUri() throws Exception {
        File apk = apk();
        // With the permission already granted, the installer starts at once and the answer is 1,
        // with no settings round trip.
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        FlutterSide.Answer answer = flutter.call("installApk", args("path", apk.getPath(), "appId", "com.calsalin.jiayiliang"));
        assertInstallerStarted(apk);
        assertEquals(1, answer.value);
    }

    @Test
    public void installApkWithoutPermissionAsksForItThenInstallsOnceGrantedOrAnswersMinusOne() throws Exception {
        File apk = apk();
        Map<String, Object> install = args("path", apk.getPath(), "appId", "com.calsalin.jiayiliang");
        // Without the permission, the call opens the unknown-sources settings for the app (request
        // code 1111), and its answer stays pending until that screen returns.
        FlutterSide.Answer refused = flutter.call("installApk", install);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(1111, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.calsalin.jiayiliang"), settings.intent.getData());
        // Drops the settings intent from the queue so that the following assertNull sees only
        // activities started after the result.
        activity.clearNextStartedActivities();
        // A canceled result with the permission still missing starts nothing and answers the held
        // call with -1.
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.getNextStartedActivity());
        assertEquals(-1, refused.value);

        // The settings screen answers canceled even when the user allows the app.
        FlutterSide.Answer granted = flutter.call("installApk", install);
        activity.clearNextStartedActivities();
        // The permission is granted between the request and the result, which still says canceled,
        // so the install must follow the permission check rather than the result code.
        shadowOf(flutter.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertInstallerStarted(apk);
        assertEquals(1, granted.value);
    }

    @Test
    public void locationSettingsAnswerOneWhenTheyReturn() {
        // The answer is held until the location settings screen (request code 1112) returns. Any
        // result, canceled here, then answers 1.
        FlutterSide.Answer answer = flutter.call("openLocationSetting", null);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(1112, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertFalse(answer.answered);
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answer.value);
    }

    @Test
    public void appSettingsOpenForTheApp() {
        // Opening the app's details settings answers 1 at once, with no result awaited, for the
        // package "com.calsalin.jiayiliang".
        assertEquals(1, flutter.call("openAppSetting", null).value);
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.calsalin.jiayiliang"), settings.getData());
    }

    @Test
    public void isLocationOnFollowsTheLocationMode() {
        // LOCATION_MODE_OFF must answer false and LOCATION_MODE_HIGH_ACCURACY true. Only these two
        // modes are checked.
        Settings.Secure.putInt(flutter.activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(false, flutter.call("isLocationOn", null).value);
        Settings.Secure.putInt(flutter.activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(true, flutter.call("isLocationOn", null).value);
    }

    /**
     * Two houses with different points, so each output can be shown to depend on its input and not
     * be fixed.
     */
    private static final String HOUSE = "{\"points\":[{\"x\":0,\"y\":0},{\"x\":4000,\"y\":0},{\"x\":4000,\"y\":3000}]}";
    private static final String OTHER_HOUSE = "{\"points\":[{\"x\":0,\"y\":0},{\"x\":2500,\"y\":1200}]}";

    @Test
    public void outWallPointsAndDaeDataComeFromTheHouse() {
        Object points = flutter.call("outWallPoints", args("house", HOUSE)).value;
        // The points come back as a JSON string holding the house's points array, in the same
        // order and with the same values.
        assertEquals("[{\"x\":0,\"y\":0},{\"x\":4000,\"y\":0},{\"x\":4000,\"y\":3000}]", points);
        assertNotEquals(points, flutter.call("outWallPoints", args("house", OTHER_HOUSE)).value);

        String dae = (String) flutter.call("getDAEData", args("house", HOUSE)).value;
        // Each point appears as x y 0, so (0,0), (4000,0) and (4000,3000) become "0 0 0 4000 0 0
        // 4000 3000 0". The failing DAE text is passed as the assertion message.
        assertTrue(dae, dae.contains("<COLLADA") && dae.contains("0 0 0 4000 0 0 4000 3000 0"));
        assertNotEquals(dae, flutter.call("getDAEData", args("house", OTHER_HOUSE)).value);
    }

    @Test
    public void daeAnd3dMaxFilesAreSavedOrAnswerFalse() throws Exception {
        // Both export methods take the same arguments and give the same answers; the method name
        // is the message of each assertion.
        for (String method : new String[]{"saveDAEFile", "save3dMaxFile"}) {
            File file = new File(tmp.getRoot(), method);
            // The door and window flags are passed but not checked; the assertions depend only on
            // the path and on the house's 4000 coordinate reaching the file.
            Map<String, Object> call = args("house", HOUSE, "filePath", file.getPath(), "exportDoor", true, "exportWindow", false);
            assertEquals(method, true, flutter.call(method, call).value);
            assertTrue(method, new String(Files.readAllBytes(file.toPath())).contains("4000"));
            // The same mutable map is reused with a path inside a folder that does not exist, so
            // the write fails and the call answers false instead of throwing.
            call.put("filePath", new File(tmp.getRoot(), "missing/" + method).getPath());
            assertEquals(method, false, flutter.call(method, call).value);
        }
    }

    @Test
    public void changeInputModeSetsTheWindowsModeOrAnswersAnError() {
        int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // A valid mode answers 0 and is written to the window's softInputMode. A missing mode, or
        // one that is not an int, answers with an error.
        assertEquals(0, flutter.call("changeInputMode", args("mode", mode)).value);
        assertEquals(mode, flutter.activity.getWindow().getAttributes().softInputMode);
        assertNotNull(flutter.call("changeInputMode", args()).error);
        assertNotNull(flutter.call("changeInputMode", args("mode", "pan")).error);
    }

    /**
     * Builds a 0.2 s sine tone with the ffmpeg on the machine's PATH, its format taken from the
     * file extension. The exit code must be 0, so the test fails where ffmpeg is missing, and
     * inheritIO puts its errors in the test output.
     */
    private File tone(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=duration=0.2", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    @Test
    public void concatAudiosJoinsFilesWithFfmpeg() throws Exception {
        File a = tone("a.wav");
        // The space in this name is what the quoting in the command below checks.
        File b = tone("b b.wav");
        File out = new File(tmp.getRoot(), "out.wav");
        // The second input is single-quoted and the filter is double-quoted, so the command string
        // must be split with quotes respected, or "b b.wav" would turn into two arguments.
        String command = "-i " + a + " -i '" + b + "' -filter_complex \"[0:a][1:a]concat=n=2:v=0:a=1\" " + out;
        assertEquals(0, flutter.call("concatAudios", args("command", command)).value);
        // The joined file should be longer than the first tone plus half of the second, which a
        // copy of one input alone would not be.
        assertTrue(out.length() > a.length() + b.length() / 2);

        // A missing input file makes ffmpeg fail, and the call answers that nonzero return code.
        Object failed = flutter.call("concatAudios", args("command", "-i " + tmp.getRoot() + "/none.wav " + out)).value;
        assertNotEquals(0, failed);
    }

    @Test
    public void getAndroidIdAnswersTheDevicesId() {
        Settings.Secure.putString(flutter.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "8af1c2d3e4f50617");
        // The value put in Settings.Secure comes back unchanged.
        assertEquals("8af1c2d3e4f50617", flutter.call("getAndroidID", null).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method name without a handler is answered notImplemented.
        assertTrue(flutter.call("noSuchMethod", null).notImplemented);
    }
}
