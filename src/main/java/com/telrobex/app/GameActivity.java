package com.telrobex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.telrobex.JniApp;
import com.telrobex.iap.amazon.AmazonPurchaseListener;
import com.tordetec.appsponsorsdk.PopupAd;

import de.greenrobot.event.EventBus;

/**
 * Hosts the native game: its GameView, the text field the game types into, and the relay of life
 * cycle, back key, permission results and pushes received while in front to JniApp. Subclasses
 * name the push classes in a static block and give the title.
 */
public abstract class GameActivity extends Activity {

  // Set by the subclass: the local notification receiver and the push intent service.
  public static Class<?> PushHandler;
  public static Class<?> GcmIntentServiceClass;

  private static final String AMAZON_INSTALLER = "com.amazon.venezia";
  private static final String KEY_AMZ_SKU = "amzPurchaseSku";
  private static final String KEY_AMZ_RECEIPT_ID = "amzPurchaseReceiptId";
  private static final String KEY_AMZ_USER_ID = "amzPurchaseUserId";

  GameView gameView;
  GameEditText editText;
  PopupAd popupAd;

  public abstract String getAppTitle();

  /**
   * An Amazon purchase that is pending until the game has fulfilled it.
   */
  public static class CachedAmzPurchaseData {
    public final String sku;
    public final String receiptId;
    public final String userId;

    CachedAmzPurchaseData(String sku, String receiptId, String userId) {
      this.sku = sku;
      this.receiptId = receiptId;
      this.userId = userId;
    }

    @Override
    public String toString() {
      return "sku='" + sku + "' receiptId='" + receiptId + "' userId='" + userId + "'";
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    JniApp.initNativeLib(this);
    JniApp.initActivity(this);

    boolean amazonInstall = AMAZON_INSTALLER.equals(getPackageManager().getInstallerPackageName(getPackageName()));
    DangerousPermissions.init(this, amazonInstall);

    setTitle(getAppTitle());
    gameView = new GameView(this);
    editText = new GameEditText(this, null);
    // The text field stays out of sight until the game asks for the keyboard.
    editText.setVisibility(View.GONE);
    FrameLayout layout = new FrameLayout(this);
    layout.addView(gameView);
    layout.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(layout);

    if (amazonInstall) {
      PurchasingService.registerListener(getApplicationContext(), new AmazonPurchaseListener(this));
      // A purchase cached in an earlier session is checked against Amazon's records.
      AmazonPurchaseListener.isRequestingAmzPurchaseUpdates = true;
      PurchasingService.getPurchaseUpdates(false);
    }

    popupAd = new PopupAd(this, JniApp.tordeTecZoneId());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    editText.onRestore();
  }

  @Override
  protected void onResume() {
    super.onResume();
    gameView.onResume();
    JniApp.onAppResume();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    gameView.onPause();
    JniApp.onAppSleep();
    EventBus.getDefault().unregister(this);
  }

  /**
   * A push that GcmIntentService posts while the game is in front goes to the engine, not to the
   * notification bar.
   */
  public void onEvent(Bundle extras) {
    JniApp.onRemoteNotificationRecvdWhileActive(extras.getString("shopTarget", ""), extras.getString("alert", ""));
  }

  @Override
  public void onBackPressed() {
    // The engine decides what back does.
    JniApp.onBackButtonPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    DangerousPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean approved = grantResults.length > 0;
    for (int result : grantResults) {
      approved &= result == PackageManager.PERMISSION_GRANTED;
    }
    JniApp.onPermissionsRequested(approved);
  }

  /**
   * Opens the soft keyboard on the text field, filled with text. showReturnKey makes it multi-line,
   * displayNumpad numeric, and a positive maxLength limits its length; any other leaves it
   * unlimited.
   */
  public void showKeyboard(final String text, final boolean showReturnKey, final boolean displayNumpad, final int maxLength) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        editText.showReturnKey = showReturnKey;
        editText.displayNumpad = displayNumpad;
        if (displayNumpad) {
          editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (showReturnKey) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        if (maxLength > 0) {
          editText.setMaxLength(maxLength);
        } else {
          editText.setFilters(new InputFilter[0]);
        }
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        editText.keyboardShowing = true;
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
      }
    });
  }

  /**
   * Closes the keyboard and gives the focus back to the game; done tells whether the input was
   * confirmed.
   */
  public void hideKeyboard(final boolean done) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        JniApp.log("hideKeyboard, done: " + done);
        editText.keyboardShowing = false;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.setVisibility(View.GONE);
        gameView.requestFocus();
      }
    });
  }

  /**
   * Shows the popup ad preloaded at the start; the engine decides when.
   */
  public void presentPopupAd() {
    popupAd.presentAd();
  }

  /**
   * Starts an Amazon purchase of sku; AmazonPurchaseListener gets the answer.
   */
  public void purchaseAmzIap(String sku) {
    AmazonPurchaseListener.amzPurchaseIapSku = sku;
    AmazonPurchaseListener.isRequestingAmzPurchase = true;
    PurchasingService.purchase(sku);
  }

  /**
   * Hands the cached purchase, if any, to the engine as a fresh purchase would.
   */
  public void completeCachedAmzPurchase() {
    CachedAmzPurchaseData data = getCachedAmzPurchaseData();
    if (cachedAmzPurchaseDataExists(data)) {
      JniApp.amazonInAppPurchaseComplete(data.sku, data.receiptId, data.userId);
    }
  }

  /**
   * Tells Amazon that the game has granted the purchase, which ends its pending state.
   */
  public void fulfillAmzPurchase(String receiptId) {
    PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    clearCachedPurchaseData();
  }

  private SharedPreferences getPurchaseCache() {
    return getSharedPreferences(GameActivity.class.getSimpleName(), Context.MODE_PRIVATE);
  }

  public void cacheAmzPurchaseData(String sku, String receiptId, String userId) {
    getPurchaseCache().edit()
        .putString(KEY_AMZ_SKU, sku)
        .putString(KEY_AMZ_RECEIPT_ID, receiptId)
        .putString(KEY_AMZ_USER_ID, userId)
        .apply();
  }

  public CachedAmzPurchaseData getCachedAmzPurchaseData() {
    SharedPreferences cache = getPurchaseCache();
    return new CachedAmzPurchaseData(cache.getString(KEY_AMZ_SKU, null),
        cache.getString(KEY_AMZ_RECEIPT_ID, null), cache.getString(KEY_AMZ_USER_ID, null));
  }

  public boolean cachedAmzPurchaseDataExists(CachedAmzPurchaseData data) {
    return data != null && data.receiptId != null;
  }

  public void clearCachedPurchaseData() {
    getPurchaseCache().edit().remove(KEY_AMZ_SKU).remove(KEY_AMZ_RECEIPT_ID).remove(KEY_AMZ_USER_ID).apply();
  }
}
