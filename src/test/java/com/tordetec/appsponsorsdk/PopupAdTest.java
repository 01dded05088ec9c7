/*
 * Runs PopupAd end to end against AdWebServer. Creating a PopupAd starts a preload that sends a
 * bid and caches the ad's images. presentAd then starts PopupAdActivity for a result from the
 * host, and the activity reports back through the static listener and state. Each test resets the
 * static answer and installs a listener that records events in order, so the tests check that
 * sequence as well as the bids and win URLs the server saw. The work runs off the test thread, so
 * results are awaited rather than read at once.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import com.rallavel.standin.AdWebServer;
import com.rallavel.standin.StandIns;
import com.rallavel.testing.Await;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {

  /**
   * The image the zone-small ad shows; the preload caches it under this URL.
   */
  private static final String BANNER = "http://tordetec-bidder.manage.com/ads/banner_320x50.png";

  /**
   * Listener events, in the order they arrive.
   */
  private final List<String> heard = new ArrayList<String>();
  private Activity host;

  @Before
  public void setUp() {
    StandIns.start();
    // PopupAd keeps its answer and listener in static fields that outlive a test; clearing the
    // answer forces a fresh bid, and turning auto display off keeps the ad from opening before
    // presentAd.
    ReflectionHelpers.setStaticField(PopupAd.class, "cachedResponse", null);
    PopupAd.autoDisplay = false;
    PopupAd.popupAdListener = new PopupAd.PopupAdListener() {
      public void didCacheInterstitial() { heard.add("cached"); }
      public void didFailToLoad(Exception e) { heard.add("failed: " + e.getMessage()); }
      public void willAppear() { heard.add("appear"); }
      public void willDisappear() { heard.add("disappear"); }
      public void didCloseInterstitial() { heard.add("closed"); }
      public void didClickInterstitial() { heard.add("clicked"); }
    };
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Waits for the host to start an activity for a result and consumes that start, so a later call
   * waits for a new one.
   */
  private Intent awaitShown() {
    Await.until("the ad to be shown", () -> shadowOf(host).peekNextStartedActivityForResult() != null);
    Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
    assertEquals(PopupAdActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void preloadedAdIsShownFramedAndClosed() throws Exception {
    PopupAd popup = new PopupAd(host, "zone-small");
    // The host goes on with its own work, then sets test mode and targeting: the preload has them.
    Thread.sleep(500);
    popup.testMode(true);
    popup.setKeywords("castle");
    Await.until("the banner to be cached", () -> PopupAd.adImageMap.containsKey(BANNER));
    String bid = AdWebServer.bids.get(AdWebServer.bids.size() - 1);
    assertTrue(bid, bid.contains("\"zid\":\"zone-small\"") && bid.contains("\"test\":\"1\"") && bid.contains("\"keywords\":\"castle\""));
    assertTrue(AdWebServer.secure.contains(AdWebServer.BIDDER + "/2/bid"));
    // Preloaded but not yet shown, the state stays Created.
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);

    popup.presentAd();
    // Pausing and resuming checks that the web view is resumed too.
    PopupAdActivity ad = Robolectric.buildActivity(PopupAdActivity.class, awaitShown()).setup().pause().resume().get();
    assertEquals(PopupAd.AdState.MNGAdStateDisplayed, PopupAd.state);

    // The ad's image comes from the cache, inlined.
    WebView web = ad.findViewById(0x102);
    // Back in front after a pause, the ad runs again.
    assertTrue(shadowOf(web).wasOnResumeCalled());
    // The web view was loaded with Base64 data; decoding it gives HTML with the cached image
    // inlined as a data URI.
    String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
    assertTrue(html, html.contains("<img src=\"data:image;base64," + PopupAd.adImageMap.get(BANNER) + "\"/>"));
    // 320x50 is small and landscape: the small landscape frame, the ad's size plus 36.
    ImageView frame = ad.findViewById(0x101);
    assertEquals(39, ((android.graphics.drawable.BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
    assertEquals(320 + 36, frame.getLayoutParams().width);
    Await.until("the win URL", () -> AdWebServer.wins.contains("/win?ad=small&sub4=0"));

    // Tapping the view with id 0x103 closes the ad: the activity finishes with RESULT_AD_FINISHED
    // and the state returns to Created.
    ad.findViewById(0x103).performClick();
    assertTrue(ad.isFinishing());
    assertEquals(PopupAdActivity.RESULT_AD_FINISHED, shadowOf(ad).getResultCode());
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
    // closed is heard before disappear.
    assertEquals("[cached, appear, closed, disappear]", heard.toString());
  }

  @Test
  public void presentedDuringThePreloadAClickOpensTheFinalUrl() {
    // presentAd comes right after the constructor, while the bid is still out.
    new PopupAd(host, "zone-small").presentAd();
    PopupAdActivity ad = Robolectric.buildActivity(PopupAdActivity.class, awaitShown()).setup().get();

    WebView web = ad.findViewById(0x102);
    // A page load that starts at a click URL counts as the click: the ad closes and opens an
    // activity with that URL, plus sub4=0, in its url extra.
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://tordetec-bidder.manage.com/click?ad=small", null);
    assertTrue(ad.isFinishing());
    Intent click = shadowOf(ad).getNextStartedActivity();
    assertEquals("http://tordetec-bidder.manage.com/click?ad=small&sub4=0", click.getStringExtra("url"));

    // URL mode follows the redirect and opens where it ends.
    PopupAdActivity loader = Robolectric.buildActivity(PopupAdActivity.class, click).setup().get();
    Await.until("the final URL to open", () -> shadowOf(loader).peekNextStartedActivity() != null);
    Intent view = shadowOf(loader).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("http://tordetec-bidder.manage.com/landing?ad=small&sub4=0"), view.getData());
    assertTrue(loader.isFinishing());
    assertTrue(heard.contains("clicked"));
  }

  @Test
  public void anEmptyAdFailsAndALandscapeAdTurnsThePortraitScreen() {
    // An answer with no HTML fails with this message, starts no activity and leaves the state
    // Created.
    new PopupAd(host, "zone-empty").presentAd();
    Await.until("the failure", () -> heard.contains("failed: HTML Content Empty. Can not display Ad."));
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
    assertNull(shadowOf(host).getNextStartedActivityForResult());

    // Its image is missing on the server: the ad is shown all the same, with the link kept. It has no
    // external arguments, which is no failure.
    heard.clear();
    PopupAd landscape = new PopupAd(host, "zone-landscape");
    landscape.presentAd();
    Intent intent = awaitShown();
    assertEquals("[cached, appear]", heard.toString());
    // The host, in portrait, is turned to landscape before the ad starts, and the intent records
    // that the rotation was forced.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
    assertTrue(intent.getBooleanExtra(PopupAdActivity.EXTRA_FORCE_ROTATE, false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, intent.getIntExtra(PopupAdActivity.EXTRA_ORIENTATION, -1));
    assertTrue(intent.getStringExtra(PopupAdActivity.EXTRA_HTML).contains("src=\"http://tordetec-bidder.manage.com/ads/missing.png\""));

    // Asked again once it was shown, it fetches and shows the next ad.
    landscape.presentAd();
    awaitShown();
  }

  @Test
  public void aFailedOrEmptyAnswerIsReportedAndTheNextPresentAsksAgain() {
    new PopupAd(host, "zone-down").presentAd();
    // The bidder's 503 reaches didFailToLoad as the exception's message.
    Await.until("the failure", () -> heard.contains("failed: Server returned HTTP response code: 503 for URL: https://tordetec-bidder.manage.com/2/bid"));
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);

    heard.clear();
    PopupAd none = new PopupAd(host, "zone-none");
    // The empty answer fails from the preload alone, before any presentAd.
    Await.until("the empty answer", () -> heard.contains("failed: Empty response. No Ad to display."));
    assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
    int bids = AdWebServer.bids.size();
    none.presentAd();
    // heard was cleared, so two events mean the empty-answer failure plus a new one; the bid count
    // shows presentAd sent a fresh bid.
    Await.until("a second failure", () -> heard.size() == 2);
    assertEquals(bids + 1, AdWebServer.bids.size());
  }
}
