package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.rallavel.standin.StandIns;
import com.rallavel.standin.VoxelApiServer;
import com.rallavel.testing.Await;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {

  static final String TOKEN = "YOUR_VOXEL_APP_ID";
  static final String SECRET = "YOUR_VOXEL_APP_SECRET";

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    StandIns.start();
    VoxelSDK.reset();
    VoxelApiServer.defaultCampaign = 101;
  }

  /**
   * Initializes the SDK and waits until it can show the default campaign; garbage collections
   * meanwhile cost no campaign whose images are on their way.
   */
  static void initializeAndAwaitAnAd(Application app) {
    VoxelSDK.initialize(app, TOKEN, SECRET);
    Await.until("connectivity", () -> VoxelSDK.getConnectionMonitor().isConnectable());
    Await.until("an ad", () -> {
      System.gc();
      return VoxelSDK.getAdManager().hasAd();
    });
  }

  @Test
  public void initializeMakesTheSdkReady() {
    initializeAndAwaitAnAd(app);
    ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
    // The refused test machine's datacenter is left out.
    assertEquals(new HashSet<String>(Arrays.asList("us-east", "eu-west")), new HashSet<String>(monitor.getBestDatacenters()));
    // At least 1, because a latency of 0 marks a failed test.
    assertTrue(monitor.getMinimumLatency() >= 1);

    AssetManager assets = VoxelSDK.getAssetManager();
    // Assets download in the background, so the test polls until the app icon and the three static
    // assets are all cached.
    Await.until("the static assets and the icon", () -> assets.getCachedFile("app_7_icon") != null
        && assets.getCachedFile(StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey()) != null
        && assets.getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey()) != null
        && assets.getCachedFile(StaticAsset.DIALOG_CLOSE_BUTTON.getAssetKey()) != null);
    // Each campaign fetched is queued once, although its icon came after its creatives.
    List<CampaignInfo> queued = new ArrayList<CampaignInfo>(ReflectionHelpers.<List<CampaignInfo>>getField(VoxelSDK.getAdManager(), "campaigns"));
    // A set of the queued campaigns is as large as the list only if no campaign appears twice.
    assertEquals(queued.size(), new HashSet<CampaignInfo>(queued).size());
    CampaignInfo ad = VoxelSDK.getAdManager().getCampaignById(101, false);
    for (CampaignInfo.Creative creative : ad.getCreatives()) {
      assertTrue(creative.isCached());
      assertNotNull(assets.getCachedFile(creative.getAssetKey()));
    }
    assertTrue(VoxelSDK.canDisplayAd());

    // A second initialize leaves the SDK as it was: the API client keeps the first token.
    VoxelSDK.initialize(app, "another-token", "another-secret");
    assertEquals(TOKEN, VoxelSDK.getApiClient().getToken());
  }

  @Test
  public void refusedCredentialsLeaveNothingToDisplay() {
    VoxelSDK.initialize(app, TOKEN, "wrong-secret");
    ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
    // The fetch time turns non-zero once the refused machine list has been answered, so the
    // assertions below run after the refusal and not before it.
    Await.until("the refused machine list", () -> (Long) ReflectionHelpers.getField(monitor, "testMachinesFetchTime") != 0L);
    assertFalse(monitor.isConnectable());
    assertFalse(VoxelSDK.canDisplayAd());
    assertFalse(VoxelSDK.getAdManager().hasAd());
  }

  @Test
  public void errorAnswersGiveTheirConnectionsBack() throws Exception {
    VoxelSDK.initialize(app, TOKEN, SECRET);
    // More missing files and unknown campaigns than the client's pool holds for a host (5).
    List<Boolean> fetched = new ArrayList<Boolean>();
    // Six downloads, one more than the pool's five per host. If failed answers kept their
    // connections, the later requests would have none to use.
    AssetManager.FetchListener listener = (success, item) -> fetched.add(success);
    for (int i = 0; i < 6; i++) {
      VoxelSDK.getAssetManager().fetchItem("missing_" + i, "https://sdk-host.example/files/missing_" + i + ".png", null, listener);
    }
    Await.until("the failed downloads", () -> fetched.size() == 6);
    assertFalse(fetched.contains(true));

    ApiClient client = VoxelSDK.getApiClient();
    Map<String, Object> unknown = new HashMap<String, Object>();
    unknown.put("campaign_id", 999L);
    // The requests block, so they run on a worker thread with a 20-second limit. Six unknown
    // campaigns return null, and the machine list (three machines) arrives afterwards only if each
    // error answer freed its connection.
    Future<Integer> machines = Executors.newSingleThreadExecutor().submit(() -> {
      for (int i = 0; i < 6; i++) {
        assertNull(client.requestAd(unknown));
      }
      return client.getTestMachines().getTestMachines().size();
    });
    assertEquals(3, (int) machines.get(20, TimeUnit.SECONDS));
  }

  @Test
  public void losingTheNetworkStopsDisplayUntilItComesBack() {
    initializeAndAwaitAnAd(app);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Clearing the active network and broadcasting CONNECTIVITY_ACTION lets the monitor see the
    // loss; idle delivers the broadcast.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(VoxelSDK.getConnectionMonitor().isConnectable());

    // Restores the saved NetworkInfo. Reconnecting takes background work, hence Await rather than
    // a single idle.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Await.until("connectivity again", () -> VoxelSDK.getConnectionMonitor().isConnectable());
  }
}
