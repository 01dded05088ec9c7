/*
 * Checks the ways outside events reach the game. Alarms scheduled through PushNotificationReceiver
 * post local notifications. Push broadcasts are handled by MainGcmIntentService, which either
 * hands them to a game in front or turns them into notifications. Location provider changes reach
 * the engine. Everything runs on the Robolectric application, whose shadow alarm, notification and
 * location managers let the tests drive and inspect the system side; main-looper work is run by
 * hand after each broadcast.
 */
package com.telrobex.app;

import static com.rallavel.testing.Await.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import app.ember.MainActivity;
import app.ember.MainGcmIntentService;

import com.rallavel.cmdrz.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Fetched anew on each call; used to read posted notifications by id and count them.
   */
  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /**
   * Every notification posted here must carry the given title and text plus the same small icon
   * and accent colour.
   */
  private static void assertNotification(Notification n, String title, String text) {
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_launcher_bw_cmdrz, n.getSmallIcon().getResId());
    assertEquals(0xff660000, n.color);
  }

  @Test
  public void localNotificationsAreScheduledCancelledAndPosted() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    // Id 7 with a last argument of 0 and id 8 with 2: once id 8 is cancelled, the alarm left has
    // no interval, so 2 gave the repeating alarm and 0 the one-shot.
    PushNotificationReceiver.scheduleLocalNotification(app, GameActivity.PushHandler, 60, "Your troops are ready", "Commanders", 7, 0);
    PushNotificationReceiver.scheduleLocalNotification(app, GameActivity.PushHandler, 3600, "Daily reward", "Commanders", 8, 2);
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
    assertEquals(2, scheduled.size());
    // The order of scheduled alarms is not relied on; the repeating one is whichever has a
    // positive interval.
    ShadowAlarmManager.ScheduledAlarm weekly = scheduled.get(0).getIntervalMs() > 0 ? scheduled.get(0) : scheduled.get(1);
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, weekly.getType());
    // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
    assertEquals(7L * 24 * 60 * 60 * 1000, weekly.getIntervalMs());

    PushNotificationReceiver.cancelLocalNotification(app, GameActivity.PushHandler, 8);
    scheduled = alarms.getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(0, scheduled.get(0).getIntervalMs());

    // The alarm goes off: MainActivity.PushHandler posts the notification.
    scheduled.get(0).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotification(notifications().getNotification(7), "Commanders", "Your troops are ready");

    // An alarm intent without its extras posts nothing.
    new MainActivity.PushHandler().onReceive(app, new Intent(app, MainActivity.PushHandler.class));
    assertEquals(1, notifications().size());
  }

  @Test
  public void pushMessagesGoToTheGameInFrontOrBecomeNotifications() {
    // Games that other tests left in front are still registered on the default bus.
    ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "42")
        .putExtra("title", "Base attacked").putExtra("alert", "Your walls held.").putExtra("shopTarget", "walls");
    // Google's push service delivers it as an ordered broadcast, holding the SEND permission.
    shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    app.sendOrderedBroadcast(push, null);
    shadowOf(Looper.getMainLooper()).idle();
    // The broadcast is turned into a start of MainGcmIntentService, which the shadow application
    // records.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MainGcmIntentService.class.getName(), started.getComponent().getClassName());

    MainGcmIntentService service = Robolectric.buildIntentService(MainGcmIntentService.class, started).create().get();
    // Called directly, on the test thread, so its effects can be checked at once.
    service.onHandleIntent(started);
    // With the game resumed, the push goes to the engine as its shopTarget and alert, and no
    // notification is posted.
    assertEquals("onRemoteNotificationRecvdWhileActive(walls, Your walls held.)", engineCalls().get(engineCalls().size() - 1));
    assertEquals(0, notifications().size());
    // The service that handed the push on leaves the bus.
    assertFalse(EventBus.getDefault().isRegistered(service));

    // Once the game is stopped, the same push becomes notification 42, its id taken from the id
    // extra and its title and text from title and alert.
    game.pause().stop();
    Robolectric.buildIntentService(MainGcmIntentService.class, started).create().get().onHandleIntent(started);
    assertNotification(notifications().getNotification(42), "Base attacked", "Your walls held.");

    // A send error or a note of deleted messages posts nothing.
    for (String type : new String[] {"send_error", "deleted_messages"}) {
      // A copy of the push with a new id, so any notification it posted would show up at 43.
      Intent other = new Intent(push).putExtra("id", "43").putExtra("message_type", type);
      Robolectric.buildIntentService(MainGcmIntentService.class, other).create().get().onHandleIntent(other);
    }
    assertNull(notifications().getNotification(43));
    assertEquals(1, notifications().size());
  }

  @Test
  public void locationProviderChangesReachTheEngine() {
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // With GPS off and the network provider on, the engine is told true; with both off, false.
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("onLocationProviderStatusChanged(true)", engineCalls().get(engineCalls().size() - 1));

    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("onLocationProviderStatusChanged(false)", engineCalls().get(engineCalls().size() - 1));
    assertTrue(engineCalls().size() >= 2);
  }
}
