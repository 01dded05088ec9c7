package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.rallavel.standin.AdWebServer;
import com.rallavel.standin.StandIns;
import com.rallavel.testing.Await;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Appending "?" matches the whole path, so "/level_up" does not also count a
   * "/level_up_bonus?..." request.
   */
  private static long eventsFor(String path) {
    return AdWebServer.events.stream().filter(e -> e.startsWith(path + "?")).count();
  }

  @Test
  public void eventsReachTheTrackerWithTheirParameters() {
    StandIns.start();
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

    Tracker.logEvent(context, "level_up");
    Hashtable<String, String> extras = new Hashtable<String, String>();
    extras.put("item", "gold & gems");
    Tracker.logEvent(context, "purchase", "250", extras);

    // Exactly one of each is required, so a repeated send keeps the condition false.
    Await.until("both events", () -> eventsFor("/level_up") == 1 && eventsFor("/purchase") == 1);
    assertTrue(AdWebServer.events.contains("/level_up?_uh_android_id=a1b2c3"));
    assertTrue(AdWebServer.secure.contains(AdWebServer.TRACKER + "/level_up?_uh_android_id=a1b2c3"));
    // Form encoding turns the space into "+" and "&" into "%26", so the extra stays one parameter.
    assertTrue(AdWebServer.events.contains("/purchase?_uh_android_id=a1b2c3&_uh_=250&item=gold+%26+gems"));
  }

  @Test
  public void theFirstInstallIsLoggedOnce() {
    StandIns.start();
    Tracker.logOnFirstInstall(context, "first_install");
    Tracker.logOnFirstInstall(context, "first_install");
    // With ">= 1" a duplicate send cannot stall the wait; the exact count is asserted only after
    // the later event arrives.
    Await.until("the install event", () -> eventsFor("/first_install") >= 1);
    Tracker.logEvent(context, "after_install");
    // The tracker gets events in order: once this one is in, nothing else is on its way.
    Await.until("a later event", () -> eventsFor("/after_install") == 1);
    assertEquals(1, eventsFor("/first_install"));
  }
}
