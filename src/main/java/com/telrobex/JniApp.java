package com.telrobex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Java side of the native game library; the native methods below are valid only after
 * initNativeLib has loaded it.
 */
public class JniApp {

  public static boolean nativeLibLoaded;
  public static boolean TACO_SHIP;
  public static boolean TACO_ENABLE_LOG;

  /**
   * Tries the normal library lookup first, then extracts the library from the APK into the files
   * directory, then into the external cache, loading the first copy that extracts; if both fail
   * the original link error is rethrown.
   */
  private static void _loadTacoGameApp(final Context context) throws UnsatisfiedLinkError {
    try {
      System.loadLibrary("TacoGameApp");
    } catch (UnsatisfiedLinkError e) { // fall back to extracting the library from the apk
      ApplicationInfo ai = context.getApplicationInfo();
      // check data folder
      {
        String dataDir = context.getFilesDir().toString();
        String libPath = dataDir + File.separator + "libTacoGameApp.so";
        try {
          File f = new File(libPath);
          // Any earlier extracted copy is removed so the file loaded is the one just extracted.
          f.delete();
          // The APK entry is chosen by the primary ABI, e.g. "lib/armeabi-v7a/libTacoGameApp.so".
          UnzipUtil.extractFile(ai.sourceDir, "lib/" + Build.CPU_ABI + "/libTacoGameApp.so", dataDir);
          System.load(libPath);
          return;
        } catch (IOException e1) { }
      }
      // check external folder, when external storage is available
      if (context.getExternalCacheDir() != null) {
        String dataDir = context.getExternalCacheDir().toString();
        String libPath = dataDir + File.separator + "libTacoGameApp.so";
        try {
          File f = new File(libPath);
          f.delete();
          UnzipUtil.extractFile(ai.sourceDir, "lib/" + Build.CPU_ABI + "/libTacoGameApp.so", dataDir);
          System.load(libPath);
          return;
        } catch (IOException e1) { }
      }
      // Only extraction IOExceptions are swallowed above; an UnsatisfiedLinkError from System.load
      // propagates directly.
      throw e;
    }
  }

  /**
   * The flag is set before loading, so a failed load is not retried: later calls return at once
   * and both TACO_ flags stay false.
   */
  public static void initNativeLib(final Context context) throws UnsatisfiedLinkError {
    if (!nativeLibLoaded) {
      nativeLibLoaded = true;
      _loadTacoGameApp(context);
      // These values come from native code, so they can only be read after the library is loaded.
      TACO_SHIP = tacoShip();
      TACO_ENABLE_LOG = tacoEnableLog();
    }
  }

  /**
   * Silent until initNativeLib has read the log flag from native code.
   */
  public static void log(final String msg) {
    if (TACO_ENABLE_LOG) {
      Log.d("TacoGameApp", msg);
    }
  }

  public static void warn(final String msg) {
    if (TACO_ENABLE_LOG) {
      Log.w("TacoGameApp", msg);
    }
  }

  public static final String AMZ_LOG_TAG = "[AMAZON] ";

  /**
   * The prefix marks Amazon messages under the shared log tag.
   */
  public static void logAmz(final String msg) {
    log(AMZ_LOG_TAG + msg);
  }
  public static void warnAmz(final String msg) {
    warn(AMZ_LOG_TAG + msg);
  }

  // Calls to these native methods must occur after initNativeLib()
  // Init stuff
  public static native void initActivity(Object activity);
  public static native void oneTimeInit(Object activity, String appVersion, int screenWidth, int screenHeight, String lang, String locale, String externalCachePath);
  public static native void oneTimeShutdown();
  // Called when EGL context is created / recreated (i.e. during onSurfaceCreated())
  public static native void restoreGlContext();
  // Updates
  public static native void update();
  public static native void onAppSleep();
  public static native void onAppResume();
  public static native void onBackButtonPressed();
  // App specific stuff
  public static native String appID();
  public static native String gcmSenderId();                  // Sender id for GCM
  public static native String chartBoostAppIdAmazon();        // AppID for ChartBoost SDK (Amazon)
  public static native String chartBoostAppIdGooglePlay();    // AppID for ChartBoost SDK (Google Play)
  public static native String tordeTecZoneId();             // ZoneID for TordeTec SDK
  public static native String tapjoySDKKeyAmazon();           // SDK Key for Tapjoy SDK in Amazon
  public static native String tapjoySDKKeyGooglePlay();       // SDK Key for Tapjoy SDK in Google Play
  public static native String appsFlyerDevKey();              // Dev Key needed for AppsFlyer integration
  public static native String chartBoostAppSigAmazon();       // App Signature for ChartBoost SDK (Amazon)
  public static native String chartBoostAppSigGooglePlay();   // App Signature for ChartBoost SDK (Google Play)
  public static native boolean appPreventSleep();     // Option for games to prevent the device from going to sleep
  // Called when the GPS provider status changes
  public static native void onLocationProviderStatusChanged(boolean isLocationEnabled);
  // Internal convenience input stuff
  public static native void onReplaceText(String text);
  public static native void onDoneKeyPressed(boolean enter);
  public static native void onKeyPressed(String button);
  // Internal device data queries
  public static native String locString(String key);
  public static native void setDeviceInfo(String model, String osVersion, int apiLevel, float density, int dpi);
  public static native void setGooglePlayServicesState(boolean googlePlayState); // is the google-play-services check successful?
  // Social Network callbacks
  public static native void onFacebookLoginComplete(boolean success, String accessToken, String facebookIdentifier);
  public static native void onFacebookRequestDialogComplete(String status, boolean success);
  public static native void socialNetworkPostComplete(String networkName, boolean success);
  public static native void googleplusSignInResponse(boolean success);
  public static native void onPermissionsRequested(boolean approved);
  // In-app billing callbacks
  public static native void enableInAppPurchases(boolean googlePlayState); // is in-app purchasing set up properly?
  public static native void googlePlayInAppPurchaseComplete(String productId, String receipt);
  public static native void amazonInAppPurchaseComplete(String productId, String receipt, String data);
  public static native void reportPurchaseResult(String productId, int error);
  // GCM callbacks
  public static native void onGcmIdRcvd(String regid);
  public static native void onRemoteNotificationRecvdWhileActive(String shopTarget, String gotoShopTargetMsg);
  // Server-side error logging
  public static native void sendClientDoctorLogAndError(String message, String detailedMessage);
  public static native void sendClientDoctorLogAndWarn(String message, String detailedMessage);
  public static native void sendClientDoctorLog(String message, String detailedMessage);
  //Creating Toasts
  public static native void createToast(String message, String type);
  public static native void createToastDebug( String text, String icon);
  // Location Updated
  public static native void onLocationUpdated(double latitude, double longitude);
  public static native boolean isGPSEnabled();
  // Multi-Touch
  public static native void touchBegan(int touchId, float x, float y);
  public static native void touchMoved(int touchId, float x, float y);
  public static native void touchEnded(int touchId, float x, float y);
  public static native void touchCancelled(int touchId, float x, float y);
  // Misc
  public static native boolean tacoEnableLog();
  public static native boolean tacoShip();
}
