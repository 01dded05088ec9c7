/*
 * Runs GameActivity through the app's MainActivity under Robolectric and checks what the engine is
 * told, read from the ordered call strings that engineCalls lists. Each test builds a fresh
 * activity, notes how many calls were already recorded, and compares only the calls made after
 * that mark. Together the tests cover start-up and the life cycle, the popup ad preload, touch
 * relaying per pointer, one-time engine set-up from the surface, and the text field that carries
 * soft-keyboard input.
 */
package com.telrobex.app;

import static com.rallavel.testing.Await.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.ember.MainActivity;

import com.rallavel.standin.AdWebServer;
import com.rallavel.standin.StandIns;
import com.rallavel.testing.Await;
import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

  /**
   * Builds a MotionEvent from x,y pairs: four floats give two pointers with ids 0 and 1, each id
   * equal to its index. Meta and button state, device, edge flags, source and flags are zero, and
   * both precisions are 1.
   */
  private static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /**
   * Returns the calls from index start onward, so a test sees only what happened after it took its
   * mark.
   */
  private static List<String> callsSince(int start) {
    List<String> calls = engineCalls();
    return calls.subList(start, calls.size());
  }

  private boolean keyboardShown(GameActivity activity) {
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
  }

  @Test
  public void startsTheEngineAndRelaysTheLifeCycle() {
    StandIns.start();
    // Clears any ad answer a previous test cached and turns off auto display, so the popup opens
    // only when presentPopupAd is called below.
    ReflectionHelpers.setStaticField(PopupAd.class, "cachedResponse", null);
    PopupAd.autoDisplay = false;
    // Bids recorded before this test; the first bid this test causes lands at this index.
    int bids = AdWebServer.bids.size();
    // Set only around the activity's set-up and cleared in finally even if set-up throws; the bid
    // awaited later still names zone-small, so the zone is read during set-up.
    System.setProperty("tordeTecZoneId", "zone-small");
    ActivityController<MainActivity> controller;
    try {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
    } finally {
      System.clearProperty("tordeTecZoneId");
    }
    GameActivity activity = controller.get();
    assertEquals("Commanders", activity.getTitle().toString());
    assertSame(activity.gameView, activity.findViewById(1));
    assertEquals(View.GONE, activity.editText.getVisibility());

    controller.pause().resume();
    activity.onBackPressed();

    List<String> calls = engineCalls();
    // initActivity must reach the engine before its first onAppResume.
    assertTrue(calls.indexOf("initActivity(app.ember.MainActivity)") < calls.indexOf("onAppResume()"));
    // After set-up's resume, pause then resume gives onAppSleep then onAppResume, and back is
    // passed on as onBackButtonPressed.
    assertEquals(Arrays.asList("onAppResume()", "onAppSleep()", "onAppResume()", "onBackButtonPressed()"),
        calls.subList(calls.size() - 4, calls.size()));
    // Back goes to the engine; the activity stays.
    assertFalse(activity.isFinishing());
    // The popup ad is preloaded for the zone the engine names, and shown when the engine says.
    assertTrue(calls.contains("tordeTecZoneId()"));
    Await.until("the preload", () -> AdWebServer.bids.size() > bids);
    assertTrue(AdWebServer.bids.get(bids).contains("\"zid\":\"zone-small\""));
    activity.presentPopupAd();
    Await.until("the ad", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    Intent ad = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(PopupAdActivity.class.getName(), ad.getComponent().getClassName());
    assertTrue(ad.getStringExtra(PopupAdActivity.EXTRA_HTML).contains("banner_320x50.png"));
  }

  @Test
  public void touchesReachTheEngineWithEachPointer() {
    GameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    GameView view = activity.gameView;
    int start = engineCalls().size();

    view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    // The pointer index in the action's high bits says which pointer went down: index 1, so
    // touchBegan is reported only for pointer 1 at 30,40, not again for pointer 0.
    view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
    view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22, 31, 41));
    view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 12, 22, 31, 41));
    view.onTouchEvent(touch(MotionEvent.ACTION_UP, 13, 23));
    view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 14, 24));

    // Trace: MOVE reports every pointer, 0 then 1; POINTER_UP for index 1 ends only pointer 1; UP
    // ends pointer 0 at its new place 13,23; CANCEL reports pointer 0 as cancelled.
    assertEquals(Arrays.asList(
        "touchBegan(0, 10.0, 20.0)",
        "touchBegan(1, 30.0, 40.0)",
        "touchMoved(0, 12.0, 22.0)",
        "touchMoved(1, 31.0, 41.0)",
        "touchEnded(1, 31.0, 41.0)",
        "touchEnded(0, 13.0, 23.0)",
        "touchCancelled(0, 14.0, 24.0)"), callsSince(start));
  }

  @Test
  public void surfaceInitialisesTheEngineOncePerProcess() {
    GameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    int start = engineCalls().size();

    // No surface holder is passed; the second call swaps the size to check it adds nothing.
    activity.gameView.onSurfaceChanged(null, 1080, 1920);
    activity.gameView.onSurfaceChanged(null, 1920, 1080);

    List<String> calls = callsSince(start);
    // Exactly two calls, both from the first size change: the 1920 by 1080 change adds none, and
    // oneTimeInit carries the first size, 1080 by 1920.
    assertEquals(2, calls.size());
    assertTrue(calls.get(0), calls.get(0).startsWith("setDeviceInfo(robolectric, 15, 35, "));
    assertTrue(calls.get(1), calls.get(1).startsWith("oneTimeInit(AssetManager, " + activity.getFilesDir().getAbsolutePath() + ", 1080, 1920, en, US, "));
  }

  @Test
  public void keyboardEditsTextAndHandsItToTheEngine() {
    GameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    GameEditText edit = activity.editText;

    // As used in these tests: the initial text, false for a single-line field, and 6 as the most
    // characters the field will hold.
    activity.showKeyboard("Tom", false, false, 6);
    assertEquals(View.VISIBLE, edit.getVisibility());
    assertTrue(edit.hasFocus());
    assertTrue(keyboardShown(activity));
    assertEquals("Tom", edit.getText().toString());

    int start = engineCalls().size();
    InputConnection input = edit.onCreateInputConnection(new EditorInfo());
    input.commitText("my", 1);
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    // Enter puts a line break at the cursor, which moves past it; the single-line field never hands
    // the break on.
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // The field holds no more than the six characters asked for.
    input.commitText("Rex", 1);
    // Worked trace: Tom plus my gives Tommy; delete gives Tomm; Enter adds a break the engine
    // never sees, so it still gets Tomm; Rex is cut to R since Tomm, the break and R already make
    // six characters, and the engine gets TommR.
    assertEquals("Tomm\nR", edit.getText().toString());
    assertEquals(Arrays.asList("onReplaceText(Tommy)", "onReplaceText(Tomm)", "onReplaceText(Tomm)", "onReplaceText(TommR)"),
        callsSince(start));

    start = engineCalls().size();
    // Done closes the field: the engine is told true, the field hides, focus returns to the game
    // view and the keyboard goes away.
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(Collections.singletonList("onDoneKeyPressed(true)"), callsSince(start));
    assertEquals(View.GONE, edit.getVisibility());
    assertTrue(activity.gameView.hasFocus());
    assertFalse(keyboardShown(activity));

    // A later call without a positive length leaves the field unlimited.
    activity.showKeyboard("Bartholomew", false, false, 0);
    // All eleven characters stay, more than the six allowed before.
    assertEquals("Bartholomew", edit.getText().toString());
  }

  @Test
  public void backATapOnTheGameOrARestoreCancelTheKeyboard() {
    GameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    activity.showKeyboard("", true, false, 0);
    int start = engineCalls().size();
    // Back, caught before the input method sees it, closes the field as a cancel: the engine is
    // told false, unlike Done's true, and nothing else.
    activity.editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(Collections.singletonList("onDoneKeyPressed(false)"), callsSince(start));
    assertFalse(keyboardShown(activity));

    // A tap on the game hands a multi-line field's text on, line breaks and all; the tap still
    // reaches the engine.
    activity.showKeyboard("line one\nline two", true, false, 0);
    start = engineCalls().size();
    activity.gameView.onTouchEvent(touch(MotionEvent.ACTION_UP, 5, 6));
    // Order matters: the text first, then the cancel, then the tap itself.
    assertEquals(Arrays.asList("onReplaceText(line one\nline two)", "onDoneKeyPressed(false)", "touchEnded(0, 5.0, 6.0)"),
        callsSince(start));
    assertEquals(View.GONE, activity.editText.getVisibility());
    assertTrue(activity.gameView.hasFocus());

    // An activity restored from saved state starts with the keyboard closed, and says so.
    start = engineCalls().size();
    // Set-up with a Bundle takes the restore path, as if saved state existed.
    GameActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
    assertTrue(callsSince(start).contains("onDoneKeyPressed(false)"));
    assertFalse(restored.editText.keyboardShowing);
  }
}
