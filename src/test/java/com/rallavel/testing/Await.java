package com.rallavel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallavel.standin.ShadowJniApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Waits for background work, running the main looper meanwhile, and reads the engine's calls.
 */
public final class Await {

  private Await() {
  }

  public static void until(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The calls that reached the game engine, in order. */
  public static List<String> engineCalls() {
    List<String> calls = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowJniApp.TAG)) {
      calls.add(item.msg);
    }
    return calls;
  }
}
