/*
 * Connects a Flutter app to native Android features. A method channel named native_lib handles
 * vibration, APK installation, system settings, FFmpeg commands and native 3D export routines, and
 * it launches the 3D, cabinet and web activities. An event channel streams sensor data, and
 * platform view factories are registered for the cabinet view and the scan view. Attaching to the
 * engine sets up the channels and the login listener, and attaching to an activity supplies the
 * Activity that most calls need. Replies for the install and location-settings flows are kept in
 * one field and answered later from onActivityResult.
 */
package com.calsalin.nativelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.calsalin.nativelib.scanview.ScanViewFactory;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;

public class NativeLibPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener, EventBus.EventListener {

  static {
    // Loads the native library when the class is initialised, before any instance exists, so the
    // native methods declared at the end of the class can be resolved when first called.
    System.loadLibrary("3d-lib");
  }

  private MethodChannel channel;
  private EventChannel sensorChannel;
  private Context context;
  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
  public Activity activity;
  /**
   * Request code checked in onActivityResult. The unknown-sources settings screen is started with
   * 1111 and the location settings with 1112.
   */
  private int INSTALL_APK_CODE = 1113;
  /**
   * Pending reply for installApk and openLocationSetting. Each such call overwrites it, so
   * onActivityResult always answers the most recent one.
   */
  private MethodChannel.Result result;
  /**
   * installPath and appId are remembered while the user is on the install-permission settings
   * screen. Each installApp run clears them, and they are read back when the screen returns with
   * request code 1111.
   */
  private static String installPath;
  private static String appId;
  public static final String viewType = "plugins/cabinet_view";


  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
    // Lets Dart embed NativeView instances under viewType, each with its own channel on this
    // messenger.
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(viewType, new NativeViewFactory(messenger));

    startListening(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());

    // Kept because configScanViewChannel needs the platform view registry and messenger later,
    // when an activity attaches.
    this.flutterPluginBinding = flutterPluginBinding;

    Log.d("NativeLib", "onAttachedToEngine");
  }

  /**
   * Wires the native_lib method channel to this handler, creates the sensor event channel and
   * subscribes this plugin to login events, which then arrive in onEvent.
   */
  public final void startListening(Context applicationContext, BinaryMessenger messenger) {
    this.context = applicationContext;
    this.channel = new MethodChannel(messenger, "native_lib");
    channel.setMethodCallHandler(this);
    initSensorEventChannel(applicationContext, messenger);
    EventBus.addListener(EventBus.EVENT_TYPE_KJL_LOGIN, this);
  }

  /**
   * Forwards a login query to Dart as kjlLogin and reports the outcome back through EventBus. A
   * non-null Dart result fires the success event; a null result, an error, or no Dart handler
   * fires the fail event. Nothing is sent while no activity is attached.
   */
  @Override
  public void onEvent(int eventType, EventBus.EventTypeData data) {
    if (eventType == EventBus.EVENT_TYPE_KJL_LOGIN) {
      String query = ((EventBus.EventTypeKJLLogin) data).query;
      if (activity != null) {
        // Channel calls must be made on the platform main thread, so the call is posted there
        // instead of running on the thread that fired the event.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (query != null && channel != null) {
              channel.invokeMethod("kjlLogin", query, new Result() {
                @Override
                public void success(@Nullable Object result) {
                  if (result != null) {
                    EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN_SUCCESS);
                  } else {
                    EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN_FAIL);
                  }
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                  EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN_FAIL);
                }

                @Override
                public void notImplemented() {
                  EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN_FAIL);
                }
              });
            }
          }
        });
      }
    }
  }


  /**
   * Publishes sensor readings on a dedicated event channel. SensorStreamHandler receives the
   * system SensorManager and serves Dart's listen and cancel requests.
   */
  public final void initSensorEventChannel(Context applicationContext, BinaryMessenger messenger) {
    SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);

    SensorStreamHandler sensorsStreamHandler = new SensorStreamHandler(sensorManager);

    sensorChannel = new EventChannel(messenger, "com.calsalin.nativelib/sensors/sensor");

    sensorChannel.setStreamHandler(sensorsStreamHandler);

    Log.d("NativeLib", "-------initSensorEventChannel--------");
  }


  /**
   * Dispatches on the method name. Most branches answer at once. installApk and
   * openLocationSetting store the reply for onActivityResult, loadCabinetModel answers from a
   * background thread, and unknown names answer notImplemented.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("vibrateOnce")) {
      vibrate(context, 300);
      result.success(null);
    } else if (call.method.equals("installApk")) {
      String path = call.argument("path");
      String appId = call.argument("appId");
      if (activity == null) {
        return;
      }
      this.result = result;
      installApp(activity, path, appId);
    } else if (call.method.equals("open3D")) {
      if (activity != null) {
        String house = call.argument("house");
        String layout = call.argument("layout");
        String layoutPath = call.argument("layoutPath");
        String shuidian = call.argument("shuidian");
        String tile = call.argument("tile");
        String design = call.argument("design");
        String imgPath = call.argument("imgPath");
        // Dart must send floorHeight, mode and isTW, because unboxing a missing Integer or Boolean
        // throws instead of defaulting.
        int floorHeight = call.argument("floorHeight");
        int mode = call.argument("mode");
        boolean isTW = call.argument("isTW");

        // The standard codec delivers Dart doubles as java.lang.Double, so they are cast and
        // narrowed to float for the intent extras; for example, 1.5 becomes 1.5f.
        float cx = ((Double)call.argument("cx")).floatValue();
        float cy = ((Double)call.argument("cy")).floatValue();
        float scale = ((Double)call.argument("scale")).floatValue();

        Intent intent = new Intent(activity, OpenglActivity.class);
        intent.putExtra("house", house);
        intent.putExtra("layout", layout);
        intent.putExtra("shuidian", shuidian);
        intent.putExtra("tile", tile);
        intent.putExtra("design", design);
        intent.putExtra("layoutPath", layoutPath);
        intent.putExtra("floorHeight", floorHeight);
        intent.putExtra("mode", mode);
        intent.putExtra("imgPath", imgPath);
        intent.putExtra("cx", cx);
        intent.putExtra("cy", cy);
        intent.putExtra("scale", scale);
        intent.putExtra("isTW", isTW);
        activity.startActivity(intent);
        result.success(null);
      }
    } else if (call.method.equals("openCabinet")) {
      if (activity != null) {
        String data = call.argument("data");
        String modelPath = call.argument("modelPath");
        Intent intent = new Intent(activity, CabinetActivity.class);
        intent.putExtra("cabinet", data);
        intent.putExtra("modelPath", modelPath);
        activity.startActivity(intent);
        // Passing zero for both animation resources removes the transition into the cabinet
        // screen.
        activity.overridePendingTransition(0,0);
        result.success(null);
      }
    } else if (call.method.equals("openLocationSetting")) {
      Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // The reply is answered with 1 when this screen returns under request code 1112, whatever
      // the user changed.
      activity.startActivityForResult(i, 1112);
      this.result = result;
    } else if (call.method.equals("openAppSetting")) {
      // Opens the app-details settings page for the package named in this URI and answers 1 right
      // after starting it.
      Uri packageURI = Uri.parse("package:com.calsalin.jiayiliang");
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
      activity.startActivity(intent);
      result.success(1);
    } else if (call.method.equals("isLocationOn")) {
      // Answers a boolean; see isLocationEnabled for how the setting is read.
      result.success(isLocationEnabled());
    } else if (call.method.equals("outWallPoints")) {
      String house = call.argument("house");
      String data = getOutPoints(house);
      result.success(data);
    } else if (call.method.equals("getDAEData")) {
      String house = call.argument("house");
      String data = getDAEData(house);
      result.success(data);
    } else if (call.method.equals("saveDAEFile")){
      String house = call.argument("house");
      String filePath = call.argument("filePath");
      boolean exportDoor = call.argument("exportDoor");
      boolean exportWindow = call.argument("exportWindow");
      // The native exporter also receives the asset manager and the internal files directory, and
      // its boolean outcome goes to Dart unchanged.
      boolean isSave = this.saveDAE2File(house, filePath, exportDoor, exportWindow,context.getApplicationContext().getAssets(), context.getApplicationContext().getFilesDir().getAbsolutePath());
      result.success(isSave);
    } else if (call.method.equals("save3dMaxFile")) {
      String house = call.argument("house");
      String filePath = call.argument("filePath");
      boolean exportDoor = call.argument("exportDoor");
      boolean exportWindow = call.argument("exportWindow");
      boolean isSave = this.save3DMax2File(house, filePath, exportDoor, exportWindow,context.getApplicationContext().getAssets(), context.getApplicationContext().getFilesDir().getAbsolutePath());
      result.success(isSave);
    } else if (call.method.equals("openWebView")) {
      Intent intent = new Intent(activity, WebViewActivity.class);
      String title = call.argument("title");
      String url = call.argument("url");
      intent.putExtra("title",title);
      intent.putExtra("url",url);
      activity.startActivity(intent);
      result.success(0);
    } else if (call.method.equals("changeInputMode")){
      try{
        // Dart sends a soft-input mode integer for the window. Any failure, including a missing
        // argument, answers an error with code 0.
        int mode = call.argument("mode");
        activity.getWindow().setSoftInputMode(mode);
        result.success(0);
      }catch (Exception e){
        result.error("0","","");
      }
    } else if (call.method.equals("concatAudios")) {
      concatAudios(call, result);
    } else if(call.method.equals("loadCabinetModel")) {
      // Runs the native model load on a new thread so the platform thread is not blocked. The
      // reply is posted back to the UI thread and is sent only while an activity is attached.
      new Thread(new Runnable() {
        @Override
        public void run() {
          String modelPath = call.argument("modelPath");
          String modelId = call.argument("modelId");
          Log.d("NativeLibPlugin", modelPath);
          Log.d("NativeLibPlugin", "loadModel" + modelId);
          loadCabinetModel(modelPath, modelId);
          if (activity != null) {
            activity.runOnUiThread(new Runnable()  {
              @Override
              public void run() {
                result.success(0);
              }
            });
          }
        }
      }).start();

    } else if(call.method.equals("getAndroidID")) {
      try {
        String androidId = getAndroidId();
        result.success(androidId);
      } catch (Exception e) {
        // Any failure while reading the id answers an empty string instead of an error.
        result.success("");
      }
    } else {
      result.notImplemented();
    }
  }

  @SuppressLint("HardwareIds")
  public final String getAndroidId() {
    ContentResolver cr = context.getContentResolver();
    return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
  }

  /**
   * Runs the Dart-supplied FFmpeg command and, once FFmpegKit.execute returns, answers the
   * session's integer return code. Any exception, such as a missing command, answers an error with
   * code 0.
   */
  public final void concatAudios(MethodCall call, Result result) {
    try {
      String command = call.argument("command");

      FFmpegSession session = FFmpegKit.execute(command);

      result.success(session.getReturnCode().getValue());

    } catch (Exception e) {
      result.error("0","execute command error", "");
    }
  }

  /**
   * Reads the secure LOCATION_MODE setting. Any value other than LOCATION_MODE_OFF counts as on,
   * and a missing setting counts as off.
   */
  public boolean isLocationEnabled() {
    int locationMode = 0;
    try {
      locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);

    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return false;
    }

    return locationMode != Settings.Secure.LOCATION_MODE_OFF;
  }

  @SuppressLint("MissingPermission")
  public void vibrate(Context context, long milliseconds) {
    // Does nothing for a null context or a non-positive duration.
    if (context != null && milliseconds > 0) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(milliseconds);
    }
  }

  /**
   * Installs an APK in two guarded phases. First it checks that the file exists and, on Android
   * 8.0 or later, whether this app may request package installs. Then it either opens the
   * unknown-sources settings screen, remembering path and appId for onActivityResult, or launches
   * the system installer. The stored reply receives -1 for a missing file or any exception.
   */
  public final void installApp(Context context, String path, String appId) {
    boolean isSuccess = true;
    File file = null;
    boolean hasInstallPermission = true;
    try {
      // Clears the remembered request so a stale path or id is not reused by a later
      // settings-screen return.
      installPath = null;
      this.appId = null;
      android.util.Log.d("NativeLibPlugin", "start install apk");
      file = new File(path);
      if (!file.exists()) {
        result.success(-1);
        return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
      }
    } catch (Exception e) {
      isSuccess = false;
      e.printStackTrace();
    }
    if (!isSuccess) {
      this.result.success(-1);
      return;
    }

    // failures while starting the installer answer -1
    try {
      // From API 26 the app needs the install-unknown-apps permission. Without it the install
      // resumes from onActivityResult with request code 1111.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!hasInstallPermission) {
          installPath = path;
          this.appId = appId;
          android.util.Log.d("NativeLibPlugin", "request install permission");
          requestPermissionSettingIntent(context);
          return;
        }

        installApk26(context, file, appId);
        return;
      }
      // API 24 and 25 also use a content URI, because exposing file URIs to another app throws
      // FileUriExposedException from Android 7.0 on. Older versions use a plain file URI.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        installApk26(context, file, appId);
      } else {
        installApk(context, file);
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.result.success(-1);
    }
  }



  /**
   * The context must be an Activity, since it is cast to one for startActivityForResult. The
   * outcome arrives under request code 1111.
   */
  public final void requestPermissionSettingIntent(Context context) {
    Uri packageURI = Uri.parse("package:" + context.getPackageName());
    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
    ((Activity) context).startActivityForResult(intent, 1111);
  }

  /**
   * Path for versions before Android 7.0: hands the installer a raw file URI and answers 1 once
   * the activity is started.
   */
  public void installApk(Context context, File file) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
    context.startActivity(intent);
    result.success(1);
  }

  /**
   * Shares the APK through a FileProvider whose authority is appId followed by .fileProvider,
   * which has to match a declared provider. The installer is granted read access to that URI, and
   * the reply is answered with 1 once the installer starts.
   */
  public void installApk26(Context context, File file, String appId) {
    if (file == null) return;
    if (appId == null) return;
    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri contentUri = FileProvider.getUriForFile(context, appId + ".fileProvider", file);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
    context.startActivity(intent);
    result.success(1);
  }


  /**
   * Detaches the method and sensor handlers and drops the engine binding.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    sensorChannel.setStreamHandler(null);
    flutterPluginBinding = null;
  }


  /**
   * Stores the activity that the launch, settings and install calls depend on, and registers the
   * scan view factory with this binding.
   */
  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d("NativeLib", "onAttachedToActivity");
    activity = binding.getActivity();
    binding.addActivityResultListener(this);  //注册ActivityResult回调
    configScanViewChannel(binding);
  }

  /**
   * Registers the scan view factory with the current activity and binding. It runs on every attach
   * and reattach, so the factory always holds the live activity.
   */
  public final void configScanViewChannel(ActivityPluginBinding binding) {
      //注册二维码扫描通道
      flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("calsalin.com/scan_view", new ScanViewFactory(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext(), binding.getActivity(), binding));
  }

  /**
   * Left empty: activity keeps the old instance until onReattachedToActivityForConfigChanges
   * replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    binding.addActivityResultListener(this);
    configScanViewChannel(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // Clearing activity makes the branches that check it skip their work until a new activity
    // attaches.
    activity = null;
  }

  /**
   * Returns true for the three request codes handled here, so the result is not passed to other
   * listeners, and false for any other code.
   */
  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1111) {
      // the settings screen may answer canceled after the user allows the install
      if (resultCode == Activity.RESULT_OK || activity.getPackageManager().canRequestPackageInstalls()) {
        // Re-enters installApp with the remembered path and appId. That checks the permission
        // again and, if it is still missing, opens the settings screen once more.
        installApp(activity, installPath, appId);
      } else {
        result.success(-1);
      }
      return true;
    } else if (requestCode == 1112) {
        if (this.result != null) {
          this.result.success(1);
        }
        return true;
    } else if (requestCode == INSTALL_APK_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        android.util.Log.d("NativeLibPlugin", "request install permission ok");
        installApp(activity, installPath, appId);
        result.success(1);
      } else {
        android.util.Log.d("NativeLibPlugin", "request install permission error");
        result.success(-1);
      }
      return true;
    }
    return false;
  }

  /**
   * These are implemented in the library loaded by the static block, and each takes the house
   * description string received from Dart.
   */
  public native String getDAEData(String house);
  public native String getOutPoints(String house);
  public native boolean saveDAE2File(String house, String filePath, boolean exportDoor, boolean exportWindow, AssetManager assets, String internalPath);

  public native boolean save3DMax2File(String house, String filePath, boolean exportDoor, boolean exportWindow, AssetManager assets, String internalPath);

  public native void loadCabinetModel(String modelPath, String id);
}
