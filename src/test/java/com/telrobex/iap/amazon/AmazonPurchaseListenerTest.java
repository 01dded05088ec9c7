/*
 * Feeds AmazonPurchaseListener responses built with the SDK's builders and checks the engine
 * calls, the static request flags and the purchase the activity caches. A successful purchase is
 * cached and handed to the engine; purchase updates then keep, replace or set that cache.
 * Completing replays the cached purchase to the engine, and fulfilling removes it. Each test sets
 * the game up as an Amazon install, since only then does it register the listener and ask for
 * updates.
 */
package com.telrobex.iap.amazon;

import static com.rallavel.testing.Await.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.telrobex.app.GameActivity;

import app.ember.MainActivity;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * With no Amazon appstore here nothing is ever paid: the responses are built with the SDK's own
 * builders, as the appstore would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseListenerTest {

  /**
   * One user for every response; its id is the third argument of amazonInAppPurchaseComplete.
   */
  private static final UserData USER = new UserDataBuilder().setUserId("amzn-user-1").setMarketplace("US").build();

  /**
   * A consumable receipt bought now; giving it a cancel date marks it cancelled.
   */
  private static Receipt receipt(String id, String sku, boolean cancelled) {
    return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.CONSUMABLE)
        .setPurchaseDate(new Date()).setCancelDate(cancelled ? new Date() : null).build();
  }

  /**
   * hasMore is false, so each response is the last page.
   */
  private static PurchaseUpdatesResponse updates(PurchaseUpdatesResponse.RequestStatus status, Receipt... receipts) {
    return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
        .setUserData(USER).setReceipts(Arrays.asList(receipts)).setHasMore(false).build();
  }

  /** The game on an Amazon install, where it registers with the SDK and buys through it. */
  private static GameActivity amazonGame() {
    // Sets this app's installer package before set-up; the first test shows that updates are asked
    // for only when it is set.
    RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.rallavel.cmdrz", "com.amazon.venezia");
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static String lastEngineCall() {
    return engineCalls().get(engineCalls().size() - 1);
  }

  @Test
  public void anAmazonInstallRegistersTheListenerAndAsksForUpdates() {
    // Cleared first, so only the set-ups below can set the flag.
    AmazonPurchaseListener.isRequestingAmzPurchaseUpdates = false;
    Robolectric.buildActivity(MainActivity.class).setup();
    // Without the installer package, no updates are asked for.
    assertFalse(AmazonPurchaseListener.isRequestingAmzPurchaseUpdates);

    amazonGame();
    assertTrue(AmazonPurchaseListener.isRequestingAmzPurchaseUpdates);
    boolean registered = false;
    // Registration is checked through the log, scanning every entry for the listener's class name.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      registered |= item.msg.contains("PurchasingListener registered: " + AmazonPurchaseListener.class.getName());
    }
    assertTrue(registered);
  }

  @Test
  public void purchasesAreCachedUntilFulfilledAndFailuresReported() {
    GameActivity activity = amazonGame();
    // Built directly on the activity, so responses are delivered straight to the listener under
    // test.
    AmazonPurchaseListener listener = new AmazonPurchaseListener(activity);

    listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
        .setReceipt(receipt("rcpt-1", "gold_100", false)).build());
    // The engine gets the SKU, the receipt id and the user id, in that order.
    assertTrue(engineCalls().contains("amazonInAppPurchaseComplete(gold_100, rcpt-1, amzn-user-1)"));
    // The cache outlives the activity.
    GameActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("rcpt-1", restarted.getCachedAmzPurchaseData().receiptId);
    assertEquals("gold_100", restarted.getCachedAmzPurchaseData().sku);

    // A failure without a receipt reports the SKU of the purchase started.
    activity.purchaseAmzIap("gems_5");
    // purchaseAmzIap records the SKU it starts and sets the purchase flag until a response
    // arrives.
    assertTrue(AmazonPurchaseListener.isRequestingAmzPurchase);
    listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).setUserData(USER).build());
    // The same code, 4, is reported here and for the error below.
    assertTrue(engineCalls().contains("reportPurchaseResult(gems_5, 4)"));
    assertTrue(lastEngineCall().startsWith("sendClientDoctorLogAndWarn(AMZIAPEndWarn, "));
    assertFalse(AmazonPurchaseListener.isRequestingAmzPurchase);
    // The response clears both the flag and the recorded SKU.
    assertEquals(null, AmazonPurchaseListener.amzPurchaseIapSku);
    // Any other failure is an error, reported with the receipt's SKU.
    listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED).setUserData(USER)
        .setReceipt(receipt("rcpt-9", "vip_pass", false)).build());
    assertTrue(engineCalls().contains("reportPurchaseResult(vip_pass, 4)"));
    assertTrue(lastEngineCall().startsWith("sendClientDoctorLogAndError(AMZIAPEndFail, "));
    // Neither failure touched the purchase cached from the successful response.
    assertEquals("rcpt-1", activity.getCachedAmzPurchaseData().receiptId);
  }

  @Test
  public void purchaseUpdatesKeepReplaceOrAddTheCachedPurchase() {
    GameActivity activity = amazonGame();
    AmazonPurchaseListener listener = new AmazonPurchaseListener(activity);
    PurchaseUpdatesResponse.RequestStatus ok = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;

    // Nothing cached: the first receipt that is not cancelled is cached.
    listener.onPurchaseUpdatesResponse(updates(ok, receipt("r-2", "gold_100", true), receipt("r-3", "gold_500", false), receipt("r-4", "gems_5", false)));
    assertEquals("r-3", activity.getCachedAmzPurchaseData().receiptId);

    // The cached purchase was cancelled: it is dropped for the next valid one.
    listener.onPurchaseUpdatesResponse(updates(ok, receipt("r-3", "gold_500", true), receipt("r-5", "gems_5", false)));
    assertEquals("r-5", activity.getCachedAmzPurchaseData().receiptId);
    assertEquals("gems_5", activity.getCachedAmzPurchaseData().sku);

    // Listed and valid, or not listed at all: it stays.
    listener.onPurchaseUpdatesResponse(updates(ok, receipt("r-5", "gems_5", false), receipt("r-6", "gold_100", false)));
    listener.onPurchaseUpdatesResponse(updates(ok, receipt("r-7", "gold_100", false)));
    assertEquals("r-5", activity.getCachedAmzPurchaseData().receiptId);

    // A failed request changes nothing but ends the request.
    AmazonPurchaseListener.isRequestingAmzPurchaseUpdates = true;
    // The listed receipt is cancelled, yet with the request failed, r-5 stays cached.
    listener.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.FAILED, receipt("r-5", "gems_5", true)));
    assertFalse(AmazonPurchaseListener.isRequestingAmzPurchaseUpdates);
    assertEquals("r-5", activity.getCachedAmzPurchaseData().receiptId);
    assertTrue(lastEngineCall().startsWith("sendClientDoctorLogAndError(AMZIAPFail, "));

    // The purchase restored from the updates reaches the engine; once fulfilled it is gone.
    activity.completeCachedAmzPurchase();
    assertEquals("amazonInAppPurchaseComplete(gems_5, r-5, amzn-user-1)", lastEngineCall());
    activity.fulfillAmzPurchase("r-5");
    // After fulfilment nothing is cached, so a second completion sends nothing to the engine.
    assertFalse(activity.cachedAmzPurchaseDataExists(activity.getCachedAmzPurchaseData()));
    int calls = engineCalls().size();
    activity.completeCachedAmzPurchase();
    assertEquals(calls, engineCalls().size());
  }
}
