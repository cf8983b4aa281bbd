/*
 * Robolectric tests of the app's launch path. The first checks that native_lib answers a call and
 * that its plugin is bound to the activity. The second checks that a VIEW intent for a .dxf or
 * .dwg file, at launch or as a new intent, is copied into files/cad as NAME_digits.ext and its
 * path sent to Dart as onFileOpen on open_file_channel. The third checks that other extensions and
 * intents without data send nothing and leave files/cad empty.
 */
package com.calsalin.jiayiliang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calsalin.nativelib.NativeLibPlugin;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths Dart received, in arrival order; JUnit makes a new instance for each test, so the list
     * starts empty.
     */
    private final List<String> opened = new ArrayList<>();

    private void listen(FlutterSide flutter) {
        new MethodChannel(flutter.dart, "open_file_channel").setMethodCallHandler((call, result) -> {
            assertEquals("onFileOpen", call.method);
            opened.add((String) call.arguments);
        });
    }

    private Intent view(String displayName, String content) throws Exception {
        // A fresh temp file for each call, removed by the TemporaryFolder rule after the test.
        File file = tmp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, CadProvider.serve(displayName, file));
    }

    @Test
    public void startJoinsThePluginToTheEngineAndTheActivity() {
        FlutterSide flutter = FlutterSide.launch();
        // answered is set for success, error and notImplemented alike, so this only checks that
        // native_lib has a handler that replied.
        assertTrue(flutter.call("getAndroidID", null).answered);
        NativeLibPlugin plugin = (NativeLibPlugin) flutter.activity.getFlutterEngine().getPlugins().get(NativeLibPlugin.class);
        assertEquals(flutter.activity, plugin.activity);
    }

    @Test
    public void cadFilesAreCopiedAndSentToDartAtLaunchAndOnNewIntent() throws Exception {
        FlutterSide flutter = FlutterSide.launch(view("plan.dxf", "0\nSECTION\n"));
        listen(flutter);
        assertEquals(1, opened.size());
        File copy = new File(opened.get(0));
        assertEquals(new File(flutter.activity.getFilesDir(), "cad"), copy.getParentFile());
        // The copy keeps the base name and extension and inserts an underscore and digits, as in
        // plan_123.dxf.
        assertTrue(copy.getName().matches("plan_\\d+\\.dxf"));
        assertEquals("0\nSECTION\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        flutter.controller.newIntent(view("HOUSE.DWG", "AC1032"));
        assertEquals(2, opened.size());
        assertTrue(new File(opened.get(1)).getName().matches("HOUSE_\\d+\\.DWG"));
        // The bytes are compared exactly, so the copy must preserve the content byte for byte.
        assertArrayEquals("AC1032".getBytes(), Files.readAllBytes(new File(opened.get(1)).toPath()));
    }

    @Test
    public void otherFilesAndIntentsWithoutDataAreIgnored() throws Exception {
        FlutterSide flutter = FlutterSide.launch(view("notes.txt", "text"));
        listen(flutter);
        flutter.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(opened.isEmpty());
        File cad = new File(flutter.activity.getFilesDir(), "cad");
        // Passes whether files/cad was never created or was created and left empty.
        assertTrue(!cad.exists() || cad.list().length == 0);
    }
}
