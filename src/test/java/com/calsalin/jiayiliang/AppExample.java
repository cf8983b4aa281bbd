/*
 * Robolectric example that prints each step rather than asserting. It reads a drawing and a house
 * JSON, which sit next to the source by default and can be replaced through system properties. It
 * launches MainActivity with a VIEW intent for the drawing served by CadProvider and prints what
 * arrives on open_file_channel. It then calls getDAEData, saveDAEFile and open3D on native_lib
 * with one argument map that grows at each step. Finally it prints the answers, whether the .dae
 * file exists, and the extras of the activity open3D starts.
 */
package com.calsalin.jiayiliang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The example: plays Flutter's part. A file manager opens a drawing with the app, then Dart calls the
 * plug-in with a house. -Dexample.dxf=FILE and -Dexample.house=FILE give other input.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private static final String HERE = "src/test/java/com/calsalin/jiayiliang/";

    @Test
    public void run() throws Exception {
        File dxf = new File(System.getProperty("example.dxf", HERE + "plan.dxf")).getAbsoluteFile();
        // Trimmed so that a trailing newline in the file is not sent as part of the house.
        String house = new String(Files.readAllBytes(Paths.get(System.getProperty("example.house", HERE + "house.json"))),
                StandardCharsets.UTF_8).trim();

        System.out.println("== A file manager opens " + dxf + " with the app");
        FlutterSide flutter = FlutterSide.launch(new Intent(Intent.ACTION_VIEW, CadProvider.serve(dxf.getName(), dxf)));
        new MethodChannel(flutter.dart, "open_file_channel").setMethodCallHandler((call, result) -> {
            File copy = new File((String) call.arguments);
            System.out.println("Dart receives " + call.method + ": " + copy + " (" + copy.length() + " bytes)");
        });

        System.out.println("== Dart calls native_lib with the house " + house);
        Map<String, Object> args = FlutterSide.args("house", house);
        System.out.println("getDAEData answers:\n" + flutter.call("getDAEData", args));

        File dae = new File(flutter.activity.getFilesDir(), "house.dae");
        // putAll keeps the earlier keys, so saveDAEFile still receives the house.
        args.putAll(FlutterSide.args("filePath", dae.getPath(), "exportDoor", true, "exportWindow", true));
        System.out.println("saveDAEFile answers: " + flutter.call("saveDAEFile", args)
                + "; " + dae + (dae.exists() ? " exists, " + dae.length() + " bytes" : " is missing"));

        // The other inputs are empty strings. The numbers have Dart's types: int for floorHeight
        // and mode, double for cx, cy and scale.
        args.putAll(FlutterSide.args("layout", "", "shuidian", "", "tile", "", "design", "", "layoutPath", "",
                "imgPath", new File(flutter.activity.getFilesDir(), "plan.png").getPath(), "floorHeight", 2800, "mode", 1,
                "isTW", false, "cx", 2100.0, "cy", 1800.0, "scale", 0.1));
        System.out.println("open3D answers: " + flutter.call("open3D", args));
        Intent started = shadowOf(flutter.activity).getNextStartedActivity();
        System.out.println("and starts " + started.getComponent().getClassName() + " with:");
        Bundle extras = started.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
    }
}
