/*
 * Checks how PopupAdActivity handles ad intents whose external arguments name a campaign. When the
 * SDK is initialised and holds an ad, the popup hands playback to a VoxelAppDialogImpl session,
 * reports a win URL ending in sub4=2, and finishes with RESULT_AD_FINISHED once back is pressed.
 * When the SDK was never initialised, the same kind of arguments give an ordinary HTML popup whose
 * win URL ends in sub4=1.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rallavel.standin.AdWebServer;
import com.rallavel.standin.StandIns;
import com.rallavel.testing.Await;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A popup ad whose external arguments name a Voxel campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdVoxelTest {

  /**
   * Built fresh in setUp; the popup is started from it for a result, so the popup's intent is read
   * back from this activity's shadow.
   */
  private Activity host;

  @Before
  public void setUp() {
    StandIns.start();
    // Static state outlives a test, so the SDK, the popup listener and the cached response are
    // cleared each time; otherwise one test's ad or callback could reach the next.
    VoxelSDK.reset();
    PopupAd.popupAdListener = null;
    ReflectionHelpers.setStaticField(PopupAd.class, "cachedResponse", null);
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void isPlayedThroughVoxelWhenVoxelCanDisplay() {
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    new PopupAd(host, "zone-voxel").presentAd();
    // presentAd starts the popup asynchronously, so the shadow is polled with peek first, and only
    // then consumed with getNext.
    Await.until("the ad", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
    Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
    PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();

    // The dialog can exist before its app info is set, so both checks are needed to know a session
    // really began.
    Await.until("the Voxel session", () -> ShadowDialog.getLatestDialog() instanceof VoxelAppDialogImpl
        && ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mAppInfo") != null);
    Await.until("the win URL", () -> AdWebServer.wins.contains("/win?ad=voxel&sub4=2"));

    // Back closes the session: the popup ends without opening the click URL.
    ShadowDialog.getLatestDialog().onBackPressed();
    Await.until("the popup to finish", popup::isFinishing);
    assertEquals(PopupAdActivity.RESULT_AD_FINISHED, shadowOf(popup).getResultCode());
    // Drains every activity the popup started, so an activity with a url extra fails the test
    // wherever it sits in the queue.
    for (Intent started = shadowOf(popup).getNextStartedActivity(); started != null; started = shadowOf(popup).getNextStartedActivity()) {
      assertNull(started.getStringExtra("url"));
    }
  }

  @Test
  public void isShownAsAPopupWhenVoxelCannot() {
    // The intent is built by hand rather than through PopupAd, and setUp left the SDK reset, so
    // campaign 103 cannot be played through it.
    Intent intent = new Intent(host, PopupAdActivity.class)
        .putExtra(PopupAdActivity.EXTRA_HTML, "<p>ad</p>")
        .putExtra(PopupAdActivity.EXTRA_WIN_URL, "http://tordetec-bidder.manage.com/win?ad=voxel-popup")
        .putExtra(PopupAdActivity.EXTRA_EXTERNAL_ARGS, "{\"VXLClientConnectionOptionCampaignId\": 103, \"VXLInterstitialEnabled\": 1}");
    PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
    assertTrue(popup.findViewById(0x102) != null);
    Await.until("the win URL", () -> AdWebServer.wins.contains("/win?ad=voxel-popup&sub4=1"));
  }
}
