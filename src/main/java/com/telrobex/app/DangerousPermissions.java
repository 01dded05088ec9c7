package com.telrobex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrobex.JniApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// This class centralizes the Taco-way to deal with runtime permissions
//
public class DangerousPermissions {

  // A basic structure to handle permission data.
  public static class Permission {
    public String name; // what permission are we asking for?
    public boolean allowed; // was the permission allowed?
    public boolean requested; // has a permission been requested?
    // Everything below is optional -- really just for non-error dialogs that might be used for explaining permissions to users.
    public String title;
    public String rationale;
  }

  /**
   * Request codes passed to ActivityCompat; the single-permission codes also key the permissions
   * map, and REQUEST_ALL must differ from all of them because the result handler dispatches on it.
   */
  public static class Codes {
    public static final int
      GET_ACCOUNTS = 1,
      ACCESS_FINE_LOCATION = 2,
      READ_PHONE_STATE = 3,
      WRITE_EXTERNAL_STORAGE = 4,
      REQUEST_ALL = 5,
      READ_CONTACTS = 6;
  }

  /**
   * Kept from init onward; addPermission needs it for self-permission checks.
   */
  static Context context;

  static boolean initialized = false;             // Has the class been initialized
  static boolean isAmazonInstall = false;             // Keep track of if the app is going through the Amazon flow (decides on the READ_PHONE_STATE permission)
  static final int KITKAT = 19;             // Lowest api level of kitkat
  static final int LOLLIPOP_MR1 = 22;       // last api level before the runtime permissions, developer preview of M is 23

  static HashMap<Integer, Permission> permissions = null;
  static HashMap<String, Permission> permissionsByString = null;

  static void addPermission(String name, int code, String title, String rationale) {
    Permission p = new Permission();
    p.name = name;
    p.title = title;
    p.rationale = rationale;
    // On API 23 and later the state reflects the current grant, and a permission already granted
    // counts as requested.
    if (android.os.Build.VERSION.SDK_INT > LOLLIPOP_MR1) { // versions > LOLLIPOP_MR1 require permission checks at runtime
      p.allowed = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
      p.requested = p.allowed;
    }
    else { // versions <= LOLLIPOP_MR1 get permissions at install time (no need to ask for permissions in this case!)
      p.requested = true;
      p.allowed = true;
    }
    // Registered under both code and name; both maps hold the same object, so an update found
    // through one is seen through the other.
    permissions.put(new Integer(code), p);
    permissionsByString.put(name, p);
  }

  /**
   * Only the first call has effect; later calls keep the first context and store flag even if
   * isAmazon differs.
   */
  static public void init(Context c, boolean isAmazon) {
    if (initialized) {
      return;
    }

    context = c;
    isAmazonInstall = isAmazon;
    initialized = true;

    if (permissions == null) {
      permissions = new HashMap<Integer, Permission>();
      permissionsByString = new HashMap<String, Permission>();

      // Init a map of permissions the game could potentially ask for.
      // Naming scheme copies these enums in Codes.* to make it easier to lookup a permission by code later on.

      // INTERNET & ACCESS_NETWORK_STATE are not dangerous permissions, so we don't track them

      // GET_ACCOUNTS
      addPermission("android.permission.GET_ACCOUNTS", Codes.GET_ACCOUNTS, "getAccountsPermissionTitle", "getAccountsPermissionBody");

      // ACCESS_FINE_LOCATION - Used to grant the hometown bonus
      addPermission("android.permission.ACCESS_FINE_LOCATION", Codes.ACCESS_FINE_LOCATION, "Use location services", "To grant hometown bonus based on in-game location.");

      // READ_CONTACTS
      addPermission("android.permission.READ_CONTACTS", Codes.READ_CONTACTS, "", "");

      // READ_PHONE_STATE - only for Amazon installs
      if (isAmazonInstall) {
        addPermission("android.permission.READ_PHONE_STATE", Codes.READ_PHONE_STATE, "", "");
      }

      // WRITE_EXTERNAL_STORAGE - Used for saving game data locally.
      if (android.os.Build.VERSION.SDK_INT < KITKAT) { // only requested below kitkat
        addPermission("android.permission.WRITE_EXTERNAL_STORAGE", Codes.WRITE_EXTERNAL_STORAGE, "Write to a local file", "To save game data locally. (Improves load times)");
      }
    }
  }

  /**
   * Returns null before init and for codes not registered, e.g. READ_PHONE_STATE on non-Amazon
   * installs.
   */
  static public Permission get(int code) {
    if (permissions == null) {
      return null;
    }

    return permissions.get(new Integer(code));
  }

  /**
   * Defaults to true, so a name counts as never asked until markAsAsked stores false for it.
   */
  private static boolean neverAskedPermission(final String permName, Activity activity) {
    SharedPreferences settings = activity.getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    return settings.getBoolean(permName, true);
  }

  private static void markAsAsked(final String permName, Activity activity) {
    SharedPreferences settings = activity.getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(permName, false).apply();
  }

  // Activity class will relay permission callbacks from ActivityCompat to this function
  static public void onRequestPermissionsResult(int permsRequestCode, String permissions[], int[] grantResults) {
    JniApp.log("onRequestPermissionsResult()");
    JniApp.log("permsRequestCode: " + permsRequestCode);
    JniApp.log("Codes.REQUEST_ALL: " + Codes.REQUEST_ALL);
    // Handle multi-permission grant dialog
    if (permsRequestCode == Codes.REQUEST_ALL) {
      JniApp.log("handling response from DangerousPermissions.requestAll()");
      // Go through all of the permissions in the grant results, determine if it was allowed.
      for (int i = 0; i < permissions.length; i++) {
        JniApp.log("trying to handle response for " + permissions[i]);
        Permission p = permissionsByString.get(permissions[i]);
        if (p != null) {
          JniApp.log("found a permission name " + permissions[i]);
          p.allowed = grantResults[i] == PackageManager.PERMISSION_GRANTED;
          JniApp.log("permission is now allowed? " + p.allowed);
        }
      }
      return;
    }

    // Must be a single permission grant dialog
    Permission p = DangerousPermissions.permissions.get(new Integer(permsRequestCode));
    if (p == null) return;

    // An empty result counts as denied.
    p.allowed = (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
  }

  static private void requestPermissions(final Activity a, List<String> requestNames) {
    final String[] pa = requestNames.toArray(new String[requestNames.size()]); // permission request list

    // Re GET_ACCOUNTS - Provides a notification that lets user know why the "Get Accounts" dialog pops up.
    if (requestNames.contains("android.permission.GET_ACCOUNTS")) {
      // GET_ACCOUNTS is always registered by init, so p is non-null here.
      Permission p = permissions.get(new Integer(Codes.GET_ACCOUNTS));

      AlertDialog.Builder builder = new AlertDialog.Builder(a);
      // Title and rationale are localization keys resolved by native code.
      builder.setMessage(JniApp.locString(p.rationale));
      builder.setTitle(JniApp.locString(p.title));
      builder.setPositiveButton(JniApp.locString("buttonOk"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The whole list is requested only after OK; if the dialog is dismissed otherwise,
          // nothing is requested.
          ActivityCompat.requestPermissions(a, pa, Codes.REQUEST_ALL);
        }
      });
      builder.show();
      return;
    }

    ActivityCompat.requestPermissions(a, pa, Codes.REQUEST_ALL);
  }

  // Request all applicable dangerous permissions.
  // Returns true if any permissions need to be requested.
  static public boolean requestAll(Activity a) {
    try {
      // When looking for which permissions to request, use this structure so that our requests are logically ordered for user (rather than permission codes, which are arbitrary)
      List<Integer> ids = new ArrayList<Integer>();
      ids.add(Codes.GET_ACCOUNTS);
      ids.add(Codes.READ_CONTACTS);
      ids.add(Codes.ACCESS_FINE_LOCATION);
      if (isAmazonInstall) ids.add(Codes.READ_PHONE_STATE);
      if (android.os.Build.VERSION.SDK_INT  < KITKAT) ids.add(Codes.WRITE_EXTERNAL_STORAGE);

      List<String> requestNames = new ArrayList<String>();
      for (int id : ids) {

        // To avoid errors in the shouldShowPermissionRationale() API call, check if we have previously checked this permission using SharedPreferences
        Permission p = permissions.get(new Integer(id));
        if (!p.allowed) { // if the permission isn't allowed, request it
          // A permission is requested the first time, and afterwards only while the system says a
          // rationale should be shown.
          if (neverAskedPermission(p.name, a) || ActivityCompat.shouldShowRequestPermissionRationale(a,p.name)) {
            requestNames.add(p.name);
            markAsAsked(p.name, a);
          }
        }
        // Every listed permission is marked requested whether or not a request was made for it.
        p.requested = true;

      }

      // If there are no permissions to request, return false early here.
      if (requestNames.size() == 0) {
        return false;
      }

      // If there are permissions to request, go ahead and request them.
      final Activity currentActivity = a;
      final List<String> permissionNameList = requestNames;
      // The dialog and request are posted to the UI thread; true means a request was scheduled,
      // not that anything was granted.
      a.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          requestPermissions(currentActivity, permissionNameList);
        }
      });

      return true;
    } catch (Exception e) {
      // If nothing was handled properly, return false.
      JniApp.warn("----------------------------------------------------");
      JniApp.warn("Exception while connecting to google play services");
      JniApp.warn(e.getMessage());
      JniApp.warn("----------------------------------------------------");
      // Any exception during the scan ends with false and no request.
      return false;
    }
  }

}
