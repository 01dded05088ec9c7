package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;
import com.rallavel.standin.StandIns;
import com.rallavel.standin.VmServer;
import com.rallavel.standin.VoxelApiServer;
import com.rallavel.testing.Await;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

  private final List<String> heard = new ArrayList<String>();
  /**
   * Records the dialog's callbacks as text; returning false leaves the default finish action,
   * opening the store, in place.
   */
  private final VoxelAppDialog.StateListener listener = new VoxelAppDialog.StateListener() {
    @Override
    public void onSessionStarted() {
      heard.add("started");
    }

    @Override
    public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int error) {
      heard.add("finished " + reason);
      return false;
    }
  };
  private Activity activity;

  @Before
  public void setUp() {
    StandIns.start();
    VoxelSDK.reset();
    firstRequest = VoxelApiServer.requests.size();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private static void later(int seconds) {
    // Advances the main looper's clock by the given seconds, running the tasks that come due by
    // then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private int firstRequest;

  /** Whether the API got the event for the campaign during this test. */
  private boolean reported(String event, long campaign) {
    // Scans a copy, so requests appended during the loop do not disturb it.
    List<String> requests = new ArrayList<String>(VoxelApiServer.requests);
    for (String request : requests.subList(firstRequest, requests.size())) {
      // The trailing & keeps prefixes from matching: event=play& would not match
      // event=play_finished&, nor would campaign_id=10& match campaign_id=101&.
      if (request.startsWith("POST /ad_server/report?") && request.contains("event=" + event + "&")
          && request.contains("campaign_id=" + campaign + "&")) {
        return true;
      }
    }
    return false;
  }

  private static AppDialogView awaitSession(VoxelAppDialogImpl session) {
    // The view is read at once; the session counts as started once mAppInfo is no longer null.
    AppDialogView view = ReflectionHelpers.getField(session, "mAppView");
    Await.until("the session to start", () -> ReflectionHelpers.getField(session, "mAppInfo") != null);
    return view;
  }

  private static <T extends View> T childOf(ViewGroup parent, Class<T> type) {
    // Searches direct children only and returns the first instance, or null.
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (type.isInstance(parent.getChildAt(i))) {
        return type.cast(parent.getChildAt(i));
      }
    }
    return null;
  }

  private Intent awaitStore() {
    // Peeks until an activity has been started, then takes it off the queue, so a later check
    // finds it gone.
    Await.until("the store", () -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void staticPrerollLeadsToASessionThatEndsInTheStore() {
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    int starts = VmServer.starts.size();
    // With an ad cached by initializeAndAwaitAnAd, displayInterstitial returns true and shows the
    // preroll dialog.
    assertTrue(VoxelSDK.displayInterstitial(activity));

    // The preroll shows the cached creative for a portrait phone.
    Dialog preroll = ShadowDialog.getLatestDialog();
    assertTrue(preroll instanceof VoxelStaticPreroll);
    Button creative = ReflectionHelpers.getField(preroll, "mButton");
    assertEquals(60, ((BitmapDrawable) creative.getBackground()).getBitmap().getWidth());
    // Tapping the creative dismisses the preroll and opens the session dialog.
    creative.performClick();
    assertFalse(preroll.isShowing());

    VoxelAppDialogImpl session = (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    assertTrue(session.isShowing());
    AppDialogView view = awaitSession(session);
    // The first message the VM got after this test's count is the start action.
    assertTrue(VmServer.starts.get(starts).contains("\"action\":\"start\""));
    assertEquals(View.VISIBLE, view.getProgressContainer().getVisibility());
    assertEquals("2", view.getProgressText().getText().toString());
    // The close button comes after the campaign's close delay of one second.
    assertEquals(View.GONE, view.getCloseButton().getVisibility());
    later(1);
    assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
    assertEquals(View.VISIBLE, view.getInstallButton().getVisibility());

    // A tap on the app is streamed to the VM: down, then up.
    View surface = view.getVoxelView().getChildAt(0);
    int received = VmServer.received.size();
    // obtain takes down time, event time, action, x, y and meta state: a down at (100, 200), then
    // an up 10 ms later at the same spot.
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
    surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 200, 0));
    Await.until("the tap at the VM", () -> VmServer.received.size() >= received + 2);
    // Each message ends with its touch list; touch type 0 is down and 2 is up.
    assertTrue(VmServer.received.get(received).contains("\"type\":0}]"));
    assertTrue(VmServer.received.get(received + 1).contains("\"type\":2}]"));

    // The timer runs out into the timed postroll, which ends the session.
    later(2);
    assertTrue(childOf(view.getVoxelView(), PostrollOverlayView.class) != null);
    // One more second ends the postroll, opening the app's store page and dismissing the dialog.
    later(1);
    Intent store = awaitStore();
    assertEquals(Uri.parse("market://details?id=com.example.tankduel"), store.getData());
    assertFalse(session.isShowing());
    // The reports are awaited rather than asserted at once; the earlier events are then checked
    // directly.
    Await.until("the reports", () -> reported("play_finished", 101) && reported("show_app_store", 101));
    assertTrue(reported("will_play", 101) && reported("show_interstitial", 101));
    Await.until("the close message at the VM", () -> VmServer.received.contains("{\"action\":\"close\"}"));
  }

  @Test
  public void blurredPrerollAndAButtonPostroll() {
    // Set before initialization, so the ad that is fetched and cached is campaign 102.
    VoxelApiServer.defaultCampaign = 102;
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    assertTrue(VoxelSDK.displayInterstitial(activity));

    VoxelAppDialogImpl session = (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    AppDialogView view = awaitSession(session);
    PrerollOverlayView preroll = childOf(view.getVoxelView(), PrerollOverlayView.class);
    // This campaign shows its close button at once, with no delay.
    assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
    Button play = ReflectionHelpers.getField(preroll, "mButton");
    assertEquals("Play now", play.getText().toString());
    play.performClick();
    assertNull(childOf(view.getVoxelView(), PrerollOverlayView.class));

    // Two seconds on, the postroll overlay is in place with an install button that names the app.
    later(2);
    PostrollOverlayView postroll = childOf(view.getVoxelView(), PostrollOverlayView.class);
    Button install = ReflectionHelpers.getField(postroll, "mButton");
    assertEquals("Install Farm Rush", install.getText().toString());
    install.performClick();
    assertEquals(Uri.parse("market://details?id=com.example.farmrush"), awaitStore().getData());
    Await.until("the reports", () -> reported("will_play", 102) && reported("show_app_store", 102));
  }

  @Test
  public void aCampaignByIdClosedByTheUserOpensNoStore() {
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    // The dialog for a campaign id appears later, so it is awaited rather than read at once.
    VoxelSDK.displayInterstitial(activity, 103, listener);
    Await.until("the session dialog", () -> ShadowDialog.getLatestDialog() instanceof VoxelAppDialogImpl);
    VoxelAppDialogImpl session = (VoxelAppDialogImpl) ShadowDialog.getLatestDialog();
    AppDialogView view = awaitSession(session);
    // By the time the session has started, the listener has heard only the start.
    assertEquals("[started]", heard.toString());
    // No duration, no store button, no close delay.
    assertEquals(View.GONE, view.getProgressContainer().getVisibility());
    assertEquals(View.GONE, view.getInstallButton().getVisibility());
    assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());

    view.getCloseButton().performClick();
    Await.until("the end", () -> heard.contains("finished USER_CLOSED"));
    assertFalse(session.isShowing());
    Await.until("the report", () -> reported("play_finished", 103));
    // A close by the user reports play_finished but neither reports nor starts the store, even
    // though the listener returned false.
    assertFalse(reported("show_app_store", 103));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void aSessionTheApiRefusesFails() {
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    VoxelAppDialog dialog = VoxelSDK.createSessionDialog(activity, 999);
    dialog.setStateListener(listener);
    dialog.show();
    Await.until("the failure", () -> heard.contains("finished FAILED"));
    // A failure dismisses the dialog and leaves its view in the FAILED state.
    assertFalse(((Dialog) dialog).isShowing());
    AppDialogView view = ReflectionHelpers.getField(dialog, "mAppView");
    assertEquals(VoxelAppView.State.FAILED, view.getVoxelView().getState());
  }

  private static MotionEvent finger(int id, int action) {
    // Builds a one-pointer event with the chosen pointer id at (100, 200); the remaining arguments
    // are meta state, button state, x and y precision, device id, edge flags, source and flags.
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.id = id;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = 100;
    coords.y = 200;
    return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
        new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void aViewStoppedOrWithoutItsSurfaceStartsAgain() {
    VoxelSDKTest.initializeAndAwaitAnAd(RuntimeEnvironment.getApplication());
    VoxelAppView view = new VoxelAppView(activity);
    // The GLSurfaceView is found among the view's direct children; the engine's mSurfaceView is
    // compared with it after each restart.
    GLSurfaceView surface = childOf(view, GLSurfaceView.class);
    PlayerEngine engine = ReflectionHelpers.getField(view, "mPlayerEngine");
    VoxelAppConfig config = new VoxelAppConfig();
    config.setCampaignId(103);
    view.setAppConfig(config);
    view.start();
    Await.until("the session", () -> view.getState() == VoxelAppView.State.STARTED);

    // Stopped with a finger down, then started again: the engine draws on the view again, and a
    // new touch goes through.
    surface.dispatchTouchEvent(finger(3, MotionEvent.ACTION_DOWN));
    // Pointer id 3 is still down when the view stops; the next session's touch uses id 0.
    view.stop();
    view.setAppConfig(config);
    view.start();
    // After a restart the engine draws on the same GLSurfaceView as before, not on a new one.
    assertSame(surface, ReflectionHelpers.getField(engine, "mSurfaceView"));
    Await.until("the second session", () -> view.getState() == VoxelAppView.State.STARTED);
    surface.dispatchTouchEvent(finger(0, MotionEvent.ACTION_DOWN));

    // Its surface gone, as when the app goes to the background, the view starts again too.
    view.surfaceDestroyed(surface.getHolder());
    view.setAppConfig(config);
    view.start();
    assertSame(surface, ReflectionHelpers.getField(engine, "mSurfaceView"));
  }
}
