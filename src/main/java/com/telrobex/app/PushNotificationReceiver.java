/*
 * Schedules, cancels and shows local notifications through AlarmManager. The static helpers build
 * a broadcast PendingIntent whose action joins the package name and notification id, so scheduling
 * and cancelling with the same id refer to the same alarm. FLAG_UPDATE_CURRENT replaces the extras
 * of an existing intent. When the alarm fires, onReceive reads text, title and id from the extras
 * and posts a notification that opens the subclass's activity.
 */
package com.telrobex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.telrobex.JniApp;

abstract public class PushNotificationReceiver extends BroadcastReceiver 
{
  public abstract Class<?> getActivityClass();

  public abstract int getIconId();

  public abstract int getColor();

  public static PendingIntent createLocalNotificationIntent(
      Context context, Class<?> activityClass, String bodyText, String title, int id, int repeat) 
  {
    // For package name p and id 7 the action is "p.7", so each id gets a distinct PendingIntent.
    String action = context.getPackageName() + "." + id;
    JniApp.log("createLocalNotificationIntent: " + action);

    Intent intent = new Intent(context, activityClass);
    intent.setAction(action);
    intent.putExtra("bodyText", bodyText);
    intent.putExtra("title", title);
    intent.putExtra("id", id);
    intent.putExtra("repeat", repeat);
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pi;
  }

  public static void cancelLocalNotification(Context context, Class<?> activityClass, int id) 
  {
    // Intent matching ignores extras, so empty text and repeat 0 still identify the alarm
    // scheduled under the same id.
    PendingIntent pi = createLocalNotificationIntent(context, activityClass, "", "", id, 0);
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pi);
  }

  public static void scheduleLocalNotification(
      Context context, Class<?> activityClass, int seconds,
      String bodyText, String title, int id, int repeat) 
  {
    PendingIntent pi = createLocalNotificationIntent(context, activityClass, bodyText, title, id, repeat);

    int interval = 0;
    // repeat values 1, 2 and 3 map to daily, weekly and 30-day intervals in seconds. Any other
    // value leaves the interval at 0 and schedules a one-shot alarm.
    switch (repeat) 
    {
    case 1:
      interval = 60 * 60 * 24;      // 1 day
      break;

    case 2:
      interval = 60 * 60 * 24 * 7;  // 1 week
      break;

    case 3:
      interval = 60 * 60 * 24 * 30; // 1 month
      break;

    default:
    }

    // The time counts from boot through elapsedRealtime, so wall-clock changes do not move it. For
    // example, seconds 90 puts the alarm 90000 ms from now, computed as long.
    long wakeupTime = SystemClock.elapsedRealtime() + seconds * 1000L;
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    if (interval > 0) 
    {
      JniApp.log("Queueing repeating alarm notification: " + wakeupTime);
      // The interval is converted to milliseconds as long. A 30-day interval is 2592000 s, or
      // 2592000000 ms, which is beyond int range.
      am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, interval * 1000L, pi);
    } 
    else
    {
      JniApp.log("Queueing one shot alarm notification: " + wakeupTime);
      am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, pi);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) 
  {
    String bodyText, title;
    int id;
    
    // If the intent carries no extras, getExtras returns null and the getString call throws, so
    // the broadcast is logged and dropped. A missing id reads as 0.
    try
    {
      Bundle b = intent.getExtras();

      bodyText = b.getString("bodyText");
      title = b.getString("title");
      id = b.getInt("id");
    }
    catch (Exception e)
    {
      JniApp.warn("Exception in PushNotificationReceiver: " + e);
      return;
    }

    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder( context )
    .setSmallIcon( getIconId() )
    .setColor( getColor() )
    .setContentTitle( title )
    .setContentText( bodyText ).setTicker( bodyText )
    .setDefaults( Notification.DEFAULT_ALL )
    .setAutoCancel( true );
    
    // Tapping the notification opens the subclass's activity, and setAutoCancel removes the
    // notification once it is tapped.
    notificationBuilder.setContentIntent( PendingIntent.getActivity(context, 0,
      new Intent( context, getActivityClass() ), 0 ) );

    NotificationManager notificationManager =
        (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

    Notification n = notificationBuilder.build();
    // Notifying with the alarm's id replaces any notification already shown under that id.
    notificationManager.notify( id, n );
  }
}
