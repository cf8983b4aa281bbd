/*
 * Takes a VIEW intent that starts or reaches this Flutter screen and copies its DWG or DXF content
 * into a "cad" folder under the app's private files, then sends the copy's absolute path to Dart.
 * Both onCreate and onNewIntent pass the intent to handleIntent. That calls copyCadFile, which
 * calls queryFileName to build the target name. A channel named CHANNEL is built on each call and
 * invokes "onFileOpen" with the path, so the Dart side must listen on that same name.
 */
package com.calsalin.jiayiliang;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends FlutterActivity {

    private static final String CHANNEL = "open_file_channel";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Does nothing unless the action is VIEW, data is present and the copy succeeds. It reads the
     * engine's messenger when it runs, so from onCreate it has to run after super.onCreate.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        // 处理 VIEW Intent（打开 CAD 文件）
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) return;

            Log.d("MainActivity", "uri=" + uri);
            File realFile = copyCadFile(uri);
            if (realFile != null) {
                String filePath = realFile.getAbsolutePath();
                Log.d("MainActivity", "file: " + filePath);

                new MethodChannel(
                        getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                        CHANNEL
                ).invokeMethod("onFileOpen", filePath);
            }
        }
    }

    /**
     * 拷贝 DWG / DXF 文件到应用私有目录
     */
    public final File copyCadFile(Uri uri) {
        // Returns null for a missing name, a name that isn't .dwg or .dxf, a stream that can't be
        // opened, or any exception. Otherwise it returns the written file.
        try {
            // 1. 获取文件名
            String fileName = queryFileName(uri);
            if (fileName == null || fileName.isEmpty()) return null;

            // The name already carries its timestamp here, but the suffix goes before the dot, so
            // the extension check still works; lowercasing lets "A.DWG" pass.
            if (!fileName.toLowerCase().endsWith(".dwg")
                    && !fileName.toLowerCase().endsWith(".dxf")) {
                return null;
            }

            Log.d("CAD", "fileName: " + fileName);

            // 2. 目标目录
            File dir = new File(getFilesDir(), "cad");
            if (!dir.exists()) dir.mkdirs();

            // 只取文件名部分，防止路径穿越
            File outFile = new File(dir, new File(fileName).getName());

            // 3. 拷贝流
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;

            FileOutputStream fos = new FileOutputStream(outFile);

            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.flush();
            is.close();
            fos.close();

            Log.d("CAD", "copy success=" + outFile.getAbsolutePath());
            return outFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取文件显示名
     */
    public final String queryFileName(Uri uri) {
        // Asks the content resolver for only the display name column.
        Cursor cursor = getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null
        );

        if (cursor == null) return null;

        String name = null;
        int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        // If the column is absent or there are no rows, name stays null and the caller returns
        // null.
        if (idx >= 0 && cursor.moveToFirst()) {
            name = cursor.getString(idx);
            if (name != null) {
                // 添加时间戳后缀
                long timestamp = System.currentTimeMillis();
                int dotIndex = name.lastIndexOf(".");
                // A name with no dot, or whose only dot is first (".dxf"), keeps its name
                // unchanged. If the clock reads 123, "a.dxf" becomes "a_123.dxf", so repeat opens
                // of the same file write separate copies.
                if (dotIndex > 0) {
                    name = name.substring(0, dotIndex) + "_" + timestamp + name.substring(dotIndex);
                }
            }
        }
        cursor.close();
        return name;
    }
}
