/*
 * Stand-in for the native game engine libTacoGameApp behind JniApp, which can't be had: a
 * Robolectric shadow of each native the Java code calls. Every call is logged under the tag
 * "TacoGameApp" with its arguments; string getters answer "" (tordeTecZoneId the system property
 * tordeTecZoneId, if set), locString its key, booleans false.
 */
package com.rallavel.standin;

import android.util.Log;

import com.telrobex.JniApp;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniApp.class)
public class ShadowJniApp {

  public static final String TAG = "TacoGameApp";

  private static void call(String name, Object... args) {
    String list = Arrays.deepToString(args);
    // Arrays.deepToString wraps the arguments in brackets, which substring drops:
    // call("touchBegan", 2, 0.5f, 1f) logs "touchBegan(2, 0.5, 1.0)", and a call without arguments
    // logs "update()".
    Log.i(TAG, name + "(" + list.substring(1, list.length() - 1) + ")");
  }

  @Implementation
  protected static void initActivity(Object activity) {
    // Logs only the activity's class name, not the activity itself.
    call("initActivity", activity.getClass().getName());
  }

  @Implementation
  protected static void oneTimeInit(Object activity, String appVersion, int screenWidth, int screenHeight, String lang, String locale, String externalCachePath) {
    call("oneTimeInit", activity == null ? null : activity.getClass().getSimpleName(), appVersion, screenWidth, screenHeight, lang, locale, externalCachePath);
  }

  @Implementation
  protected static void restoreGlContext() {
    call("restoreGlContext");
  }

  @Implementation
  protected static void update() {
    call("update");
  }

  @Implementation
  protected static void onAppSleep() {
    call("onAppSleep");
  }

  @Implementation
  protected static void onAppResume() {
    call("onAppResume");
  }

  @Implementation
  protected static void onBackButtonPressed() {
    call("onBackButtonPressed");
  }

  @Implementation
  protected static String tordeTecZoneId() {
    call("tordeTecZoneId");
    return System.getProperty("tordeTecZoneId", "");
  }

  @Implementation
  protected static boolean appPreventSleep() {
    call("appPreventSleep");
    return false;
  }

  @Implementation
  protected static void onLocationProviderStatusChanged(boolean isLocationEnabled) {
    call("onLocationProviderStatusChanged", isLocationEnabled);
  }

  @Implementation
  protected static void onReplaceText(String text) {
    call("onReplaceText", text);
  }

  @Implementation
  protected static void onDoneKeyPressed(boolean enter) {
    call("onDoneKeyPressed", enter);
  }

  @Implementation
  protected static String locString(String key) {
    call("locString", key);
    return key;
  }

  @Implementation
  protected static void setDeviceInfo(String model, String osVersion, int apiLevel, float density, int dpi) {
    call("setDeviceInfo", model, osVersion, apiLevel, density, dpi);
  }

  @Implementation
  protected static void onPermissionsRequested(boolean approved) {
    call("onPermissionsRequested", approved);
  }

  @Implementation
  protected static void amazonInAppPurchaseComplete(String productId, String receipt, String data) {
    call("amazonInAppPurchaseComplete", productId, receipt, data);
  }

  @Implementation
  protected static void reportPurchaseResult(String productId, int error) {
    call("reportPurchaseResult", productId, error);
  }

  @Implementation
  protected static void onRemoteNotificationRecvdWhileActive(String shopTarget, String gotoShopTargetMsg) {
    call("onRemoteNotificationRecvdWhileActive", shopTarget, gotoShopTargetMsg);
  }

  @Implementation
  protected static void sendClientDoctorLogAndError(String message, String detailedMessage) {
    call("sendClientDoctorLogAndError", message, detailedMessage);
  }

  @Implementation
  protected static void sendClientDoctorLogAndWarn(String message, String detailedMessage) {
    call("sendClientDoctorLogAndWarn", message, detailedMessage);
  }

  @Implementation
  protected static void sendClientDoctorLog(String message, String detailedMessage) {
    call("sendClientDoctorLog", message, detailedMessage);
  }

  @Implementation
  protected static void touchBegan(int touchId, float x, float y) {
    call("touchBegan", touchId, x, y);
  }

  @Implementation
  protected static void touchMoved(int touchId, float x, float y) {
    call("touchMoved", touchId, x, y);
  }

  @Implementation
  protected static void touchEnded(int touchId, float x, float y) {
    call("touchEnded", touchId, x, y);
  }

  @Implementation
  protected static void touchCancelled(int touchId, float x, float y) {
    call("touchCancelled", touchId, x, y);
  }

  @Implementation
  protected static boolean tacoEnableLog() {
    call("tacoEnableLog");
    return false;
  }

  @Implementation
  protected static boolean tacoShip() {
    call("tacoShip");
    return false;
  }
}
