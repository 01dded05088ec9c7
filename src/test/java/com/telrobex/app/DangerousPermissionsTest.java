/*
 * Drives the runtime-permission flow of DangerousPermissions through a real activity under
 * Robolectric. requestAll shows an explanation dialog, and its OK button issues one system
 * request. The answers, fed back through onRequestPermissionsResult, become per-permission allowed
 * flags and an engine callback. DangerousPermissions keeps its state in static fields, so each
 * test first clears them to look like a fresh install.
 */
package com.telrobex.app;

import static com.rallavel.testing.Await.engineCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ember.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DangerousPermissionsTest {

  /**
   * The three permissions a fresh install asks for in one request, in the order the request must
   * list them; results are later paired with these by position.
   */
  private static final String[] ASKED = {
      "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS", "android.permission.ACCESS_FINE_LOCATION"};

  @Before
  public void freshProcess() {
    // Static state outlives a test in the same JVM; without this reset, permissions set up by an
    // earlier test would be reused and no explanation dialog would appear.
    DangerousPermissions.initialized = false;
    DangerousPermissions.permissions = null;
  }

  @Test
  public void asksOnAFreshInstallAndKeepsTheAnswers() {
    GameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Not an Amazon install: no READ_PHONE_STATE; SDK 35: no WRITE_EXTERNAL_STORAGE.
    assertNull(DangerousPermissions.get(DangerousPermissions.Codes.READ_PHONE_STATE));
    assertNull(DangerousPermissions.get(DangerousPermissions.Codes.WRITE_EXTERNAL_STORAGE));

    assertTrue(DangerousPermissions.requestAll(activity));
    // GET_ACCOUNTS is explained first, in the engine's words; OK asks for all of them.
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("getAccountsPermissionBody", shadowOf(explanation).getMessage().toString());
    explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The permission request is made from work posted to the main looper after the click, so the
    // looper must run before the request can be read back.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(DangerousPermissions.Codes.REQUEST_ALL, request.requestCode);
    assertArrayEquals(ASKED, request.requestedPermissions);

    int start = engineCalls().size();
    // Results pair by position with ASKED: GET_ACCOUNTS granted, READ_CONTACTS denied,
    // ACCESS_FINE_LOCATION granted, which the three asserts below read back as allowed flags.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    assertTrue(DangerousPermissions.get(DangerousPermissions.Codes.GET_ACCOUNTS).allowed);
    assertFalse(DangerousPermissions.get(DangerousPermissions.Codes.READ_CONTACTS).allowed);
    assertTrue(DangerousPermissions.get(DangerousPermissions.Codes.ACCESS_FINE_LOCATION).allowed);
    List<String> calls = engineCalls();
    // With READ_CONTACTS denied, the engine is told false.
    assertEquals("onPermissionsRequested(false)", calls.get(calls.size() - 1));
    assertTrue(calls.size() > start);

    // A denied permission is asked again only while the system says a rationale should be shown.
    assertFalse(DangerousPermissions.requestAll(activity));
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_CONTACTS", true);
    assertTrue(DangerousPermissions.requestAll(activity));
    assertArrayEquals(new String[] {"android.permission.READ_CONTACTS"},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    // A single permission's answer: an empty result counts as denied.
    activity.onRequestPermissionsResult(DangerousPermissions.Codes.ACCESS_FINE_LOCATION,
        new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[0]);
    assertFalse(DangerousPermissions.get(DangerousPermissions.Codes.ACCESS_FINE_LOCATION).allowed);
    assertEquals("onPermissionsRequested(false)", engineCalls().get(engineCalls().size() - 1));
  }
}
