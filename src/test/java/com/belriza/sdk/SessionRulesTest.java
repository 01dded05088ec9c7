/*
 * Checks the rules that sessions depend on, each without a network, by feeding JSON directly or
 * setting private fields through reflection. ConnectionMonitor ranks datacenters by mean latency,
 * CampaignInfo picks a creative by screen class and orientation, PlayerEngine maps screen touches
 * into 0..1 stream coordinates and sends session events to its listeners, and AppDialogView turns
 * its overlay strip. The helpers json, checking and engine put each object into the state a live
 * session would reach, so each test can assert on one rule.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.view.AppDialogView;
import com.belriza.util.JSONWrapper;
import com.belriza.util.Point;
import com.rallavel.standin.StandIns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that sessions rest on: datacenter choice, creative choice, touch mapping, listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

  /**
   * A malformed literal throws JSONException, which fails the calling test.
   */
  private static JSONWrapper json(String text) throws Exception {
    return new JSONWrapper(new JSONObject(text));
  }

  /**
   * Builds a ConnectionMonitor that is already partway through a latency check over the given
   * machines, without fetching anything. Every field the check reads is set by name through
   * reflection, so these strings must follow any renaming in ConnectionMonitor.
   */
  private static ConnectionMonitor checking(String machines) throws Exception {
    ConnectionMonitor monitor = new ConnectionMonitor();
    List<TestMachinesResponse.TestMachine> list =
        new TestMachinesResponse(new ServerResponse(200, new JSONObject(machines))).getTestMachines();
    ReflectionHelpers.setField(monitor, "testMachines", list);
    ReflectionHelpers.setField(monitor, "isChecking", true);
    // The total is what lets the monitor tell when the last result has arrived.
    ReflectionHelpers.setField(monitor, "numTestsTotal", list.size());
    // Started just now, however slow the machine: the minimum test time has not passed.
    ReflectionHelpers.setField(monitor, "startTime", System.currentTimeMillis() + 60000);
    ReflectionHelpers.setField(monitor, "firstOnline", false);
    return monitor;
  }

  @Test
  public void theBestDatacentersAreTheFastestOnAverageWithinTheLimit() throws Exception {
    // Five machines in four datacenters; a latency of 0 is how a failed test is reported.
    ConnectionMonitor monitor = checking("{\"dcA\": [{\"host\": \"a1\", \"port\": 1}, {\"host\": \"a2\", \"port\": 1}],"
        + " \"dcB\": [{\"host\": \"b1\", \"port\": 1}], \"dcC\": [{\"host\": \"c1\", \"port\": 1}], \"dcD\": [{\"host\": \"d1\", \"port\": 1}]}");
    monitor.onLatencyTestComplete("dcA", "a1", 120);
    monitor.onLatencyTestComplete("dcA", "a2", 210);
    monitor.onLatencyTestComplete("dcB", "b1", 250);
    monitor.onLatencyTestComplete("dcC", "c1", 0);
    assertFalse("waits for every result within the minimum test time", monitor.isConnectable());
    // The last outstanding result completes the check. The expected order shows the ranking is
    // ascending by mean latency, 50 before 165.
    monitor.onLatencyTestComplete("dcD", "d1", 50);
    // dcA averages 165; dcB is over 200; dcC failed.
    assertEquals(Arrays.asList("dcD", "dcA"), monitor.getBestDatacenters());
    // The failed 0 is not taken as the minimum; dcD's 50 is.
    assertEquals(50, monitor.getMinimumLatency());
    assertTrue(monitor.isConnectable());
    // Runs any work the monitor posted to the main thread before the monitor is replaced.
    shadowOf(Looper.getMainLooper()).idle();

    // With its only datacenter failed, the monitor ranks nothing and stays unconnectable, and
    // testMachinesFetchTime reads 0 afterwards.
    monitor = checking("{\"dcA\": [{\"host\": \"a1\", \"port\": 1}]}");
    monitor.onLatencyTestComplete("dcA", "a1", 0);
    assertTrue(monitor.getBestDatacenters().isEmpty());
    assertFalse(monitor.isConnectable());
    assertEquals(0L, (long) ReflectionHelpers.getField(monitor, "testMachinesFetchTime"));
  }

  /**
   * Phone creatives exist in both orientations, but the tablet has only a landscape one; the test
   * expects preroll_type 2 and postroll_type 7 to read as BLURRED_APP and NONE.
   */
  private static final String CAMPAIGN = "{\"campaign_id\": 42, \"preroll_type\": 2, \"postroll_type\": 7, \"creatives\": {"
      + "\"a\": {\"creative_type\": \"phone_portrait\"}, \"b\": {\"creative_type\": \"phone_landscape\"},"
      + " \"c\": {\"creative_type\": \"tablet_landscape\"}}}";

  @Test
  public void aPhoneGetsThePhoneCreativeForItsOrientation() throws Exception {
    CampaignInfo campaign = new CampaignInfo(json(CAMPAIGN));
    assertEquals("phone_landscape", campaign.getCreativeByOrientation(Config.Orientation.LANDSCAPE).getType());
    // Asset keys join the campaign id and the creative type: campaign_42_phone_portrait_img.
    assertEquals("campaign_42_phone_portrait_img", campaign.getCreativeByOrientation(Config.Orientation.PORTRAIT).getAssetKey());
    assertEquals(CampaignInfo.PrerollType.BLURRED_APP, campaign.getPrerollType());
    assertEquals(CampaignInfo.PostrollType.NONE, campaign.getPostrollType());
  }

  /**
   * sw600dp makes Robolectric report a tablet-width screen. With no tablet portrait creative,
   * portrait gives null instead of falling back to a phone creative.
   */
  @Test
  @org.robolectric.annotation.Config(qualifiers = "sw600dp")
  public void aTabletGetsTheTabletCreativeOrNone() throws Exception {
    CampaignInfo campaign = new CampaignInfo(json(CAMPAIGN));
    assertEquals("tablet_landscape", campaign.getCreativeByOrientation(Config.Orientation.LANDSCAPE).getType());
    assertNull(campaign.getCreativeByOrientation(Config.Orientation.PORTRAIT));
  }

  /**
   * Takes a PlayerEngine through the calls a session makes, in that order, using the app's cache
   * directory as its path.
   */
  private static PlayerEngine engine(String app, int width, int height, String stream) throws Exception {
    PlayerEngine engine = new PlayerEngine(RuntimeEnvironment.getApplication().getCacheDir().toString());
    engine.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()));
    engine.setAppInfo(new AppInfo(json(app)), null);
    engine.onSurfaceChanged(null, width, height);
    engine.onStreamInfoReceived(stream);
    // The size is applied on the GL thread's next frame.
    engine.onDrawFrame(null);
    return engine;
  }

  /**
   * Normalised coordinates come from float division, so they are compared within 0.01.
   */
  private static void assertPoint(float x, float y, Point point) {
    assertEquals(x, point.x, 0.01);
    assertEquals(y, point.y, 0.01);
  }

  @Test
  public void touchesAreNormalisedToTheStream() throws Exception {
    // A stream size that comes before the app's info is kept for later.
    new PlayerEngine(RuntimeEnvironment.getApplication().getCacheDir().toString()).onStreamInfoReceived("{\"width\": 720, \"height\": 1280}");

    // A 720x1280 stream on a 1080x2160 screen: scale 1.5, 120 pixels above and below.
    PlayerEngine engine = engine("{\"orientation\": 0}", 1080, 2160, "{\"width\": 720, \"height\": 1280}");
    // Scale 1080/720 = 1.5 makes the picture 1920 high, leaving (2160-1920)/2 = 120 pixels of bar.
    // So y = (1080-120)/1920 = 0.5 and x = 540/1080 = 0.5.
    assertPoint(0.5f, 0.5f, engine.createNormalizedPoint(540, 1080));
    // Screen point (0,120) is the top-left corner of the picture.
    assertPoint(0f, 0f, engine.createNormalizedPoint(0, 120));
    // Points outside the picture are clamped: x = -30 gives 0, and y = 2100, past the picture's
    // bottom edge at 2040, gives 1.
    assertPoint(0f, 1f, engine.createNormalizedPoint(-30, 2100));

    // A landscape app on a phone held sideways: the surface is turned back, the centre stays.
    Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
    shadowOf(display).setRotation(Surface.ROTATION_90);
    engine = engine("{\"orientation\": 90}", 1920, 1080, "{\"width\": 1280, \"height\": 720}");
    // 270 is 360 minus the display's 90.
    assertEquals(270, engine.getSurfaceRotation());
    // The 1920x1080 surface has the same aspect as the 1280x720 stream (scale 1.5, no bars), so
    // the centre maps to (0.5, 0.5).
    assertPoint(0.5f, 0.5f, engine.createNormalizedPoint(960, 540));
  }

  @Test
  public void aListenerAddedFromAnotherThreadMissesTheRunningDispatch() throws Exception {
    PlayerEngine engine = new PlayerEngine(RuntimeEnvironment.getApplication().getCacheDir().toString());
    final List<String> heard = new ArrayList<String>();
    final SessionListener late = listener(heard, "late");
    final CountDownLatch added = new CountDownLatch(1);
    // The second listener is added on another thread while the first listener's onSessionFinished
    // is still running. The latch wait, up to 300 ms, holds that dispatch open until the add is
    // done.
    final Thread adder = new Thread(() -> {
      engine.addSessionListener(late);
      added.countDown();
    });
    engine.addSessionListener(new SessionListener() {
      public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {}
      public void onSessionFailed(int errorCode, String errorMessage) {}
      public void onSessionFinished(int time) {
        adder.start();
        try {
          added.await(300, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    });
    // Idling the main looper runs the dispatch if it was posted there. The empty list shows the
    // late listener was not called by the dispatch already under way.
    engine.dispatchSessionFinished();
    shadowOf(Looper.getMainLooper()).idle();
    // Joining first ensures the add has finished, so any callback to the late listener would
    // already be recorded.
    adder.join();
    assertTrue(heard.isEmpty());
  }

  /**
   * Records each callback as the listener's name plus the event, so a single list shows which
   * listener heard what.
   */
  private static SessionListener listener(final List<String> heard, final String name) {
    return new SessionListener() {
      public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) { heard.add(name + " started"); }
      public void onSessionFailed(int errorCode, String errorMessage) { heard.add(name + " failed " + errorCode); }
      public void onSessionFinished(int time) { heard.add(name + " finished"); }
    };
  }

  @Test
  public void aTurnedOverlayStripLiesAlongTheSideThatIsUp() {
    StandIns.start();
    VoxelSDK.reset();
    VoxelSDK.initialize(RuntimeEnvironment.getApplication(), VoxelSDKTest.TOKEN, VoxelSDKTest.SECRET);
    AppDialogView dialog = new AppDialogView(Robolectric.buildActivity(Activity.class).setup().get());
    // Laid out at 600x1000 once before turning and again after the text is set, so the strip is
    // measured with both its text and the rotation in place.
    dialog.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    dialog.layout(0, 0, 600, 1000);
    // A landscape app on a portrait screen: what is up for the app is the screen's right side.
    dialog.setUIRotation(90);
    dialog.setOverlayText("Get Tank Duel");
    dialog.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    dialog.layout(0, 0, 600, 1000);

    // Keeps the last TextView among the view's children as the strip.
    VoxelAppView voxel = dialog.getVoxelView();
    TextView strip = null;
    for (int i = 0; i < voxel.getChildCount(); i++) {
      if (voxel.getChildAt(i) instanceof TextView) {
        strip = (TextView) voxel.getChildAt(i);
      }
    }
    // Evaluates the strip's animation at time 0 and maps the strip's own rectangle through it.
    // Shifting that by the strip's layout position gives where the strip is drawn in the view's
    // coordinates.
    Animation turn = strip.getAnimation();
    turn.initialize(strip.getWidth(), strip.getHeight(), voxel.getWidth(), voxel.getHeight());
    Transformation transformation = new Transformation();
    turn.getTransformation(0, transformation);
    RectF shown = new RectF(0, 0, strip.getWidth(), strip.getHeight());
    transformation.getMatrix().mapRect(shown);
    shown.offset(strip.getLeft(), strip.getTop());
    // Along the right side from the top, as long as the view is wide.
    assertEquals(new RectF(voxel.getWidth() - strip.getHeight(), 0, voxel.getWidth(), voxel.getWidth()), shown);
  }

  @Test
  public void aRemovedSessionListenerHearsNothing() {
    // The listener is added to the view and removed again. The view's PlayerEngine, read through
    // reflection, then dispatches a finish that must reach nobody, which shows removal on the view
    // reaches the engine's list.
    VoxelAppView view = new VoxelAppView(Robolectric.buildActivity(Activity.class).setup().get());
    final List<String> heard = new ArrayList<String>();
    SessionListener listener = new SessionListener() {
      public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) { heard.add("started"); }
      public void onSessionFailed(int errorCode, String errorMessage) { heard.add("failed " + errorCode); }
      public void onSessionFinished(int time) { heard.add("finished"); }
    };
    view.addSessionListener(listener);
    view.removeSessionListener(listener);
    PlayerEngine engine = ReflectionHelpers.getField(view, "mPlayerEngine");
    engine.dispatchSessionFinished();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(heard.isEmpty());
  }
}
