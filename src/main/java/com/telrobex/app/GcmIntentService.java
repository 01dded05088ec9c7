/*
 * Handles push intents from the receiver on IntentService's worker thread and sorts them by GCM
 * message type. Data messages are posted to the app through the default EventBus. When nothing
 * subscribes to Bundle, the resulting NoSubscriberEvent comes back to onEvent, which builds a
 * system notification from the bundle. Subclasses supply the icon, color and tap intent for that
 * notification.
 */
package com.telrobex.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrobex.JniApp;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

public abstract class GcmIntentService extends IntentService 
{
  public GcmIntentService() 
  {
    super("GcmIntentService");
    JniApp.log("GCM Intent: GcmIntentService ctor");
  }

  @Override
  protected void onHandleIntent( Intent intent ) 
  {
    JniApp.log("EPNS: GCM Intent: onHandleIntent");
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
    String messageType = gcm.getMessageType( intent );

    // Intents with empty extras skip the type checks and go straight to releasing the wake lock.
    if ( !extras.isEmpty() ) 
    {
      if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) 
      {
        JniApp.log("EPNS: GCM Intent: onHandleIntent MESSAGE_TYPE_SEND_ERROR");
      } 
      else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ) 
      {
        JniApp.log("EPNS: GCM Intent: onHandleIntent MESSAGE_TYPE_DELETED");
      } 
      else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) 
      {
        JniApp.log("EPNS: GCM Intent: Received: " + extras.toString());
        JniApp.log("EPNS: MESSAGE ID: " + extras.getString("id", "none"));

        // The extras Bundle is posted on the EventBus. If no subscriber for Bundle is registered,
        // EventBus posts a NoSubscriberEvent, and this service receives it in onEvent and shows a
        // system notification. A subscriber that takes the Bundle leaves this service registered,
        // so it unregisters after the post.
        EventBus.getDefault().register( this );
        EventBus.getDefault().post( extras );
        if ( EventBus.getDefault().isRegistered( this ) ) EventBus.getDefault().unregister( this );
      } 
      else
      {
        JniApp.log("EPNS: intent service unable to handle intent");
      }
    }

    // This runs on every path, including empty extras and unknown types, so the wake lock taken by
    // startWakefulService is always released.
    GcmBroadcastReceiver.completeWakefulIntent( intent );
  }

  /**
   * EventBus finds this handler by its onEvent name and NoSubscriberEvent parameter, and calls it
   * on the posting thread during post when no Bundle subscriber exists.
   */
  public void onEvent( NoSubscriberEvent event ) 
  {
    JniApp.log("EPNS: Application is running in the background. Issue a notification.");
    EventBus.getDefault().unregister( this );

    // originalEvent is the Bundle posted in onHandleIntent. Missing keys default to id "1" and an
    // empty title and text.
    Bundle bundle = (Bundle)event.originalEvent;
    sendNotification( 
        bundle.getString("id", "1"),
        bundle.getString("title", ""), 
        bundle.getString("alert", ""));
  } 

  /**
   * Posts a system notification with the given title and message. 
   */ 
  private void sendNotification( String id, String title, String msg ) 
  {
    JniApp.log("EPNS: GCM Intent: sendNotification - [" + id + "] " + title + ": " + msg);
    
    // Create a system notification using the NotificationCompat.Builder
    NotificationManager notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    PendingIntent intent = getIntent();

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder( this )
    .setSmallIcon( getIconId() )
    .setColor( getColor() )
    .setContentTitle( title )
    .setStyle( new NotificationCompat.BigTextStyle().bigText( msg ) )
    .setContentText( msg );

    builder.setContentIntent( intent );

    Notification notification = builder.build();
    // Sound and vibration are added to the built notification's defaults bits rather than set
    // through the builder.
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    // The id string must hold an integer, or parseInt throws NumberFormatException. Notifying with
    // the same number replaces an earlier notification of that id.
    int idNum = Integer.parseInt(id);
    notificationManager.notify( idNum, notification );
    JniApp.log("EPNS: sendNotification - DONE");
  }

  /**
   * Resource id of the small status-bar icon, supplied by the subclass.
   */
  public abstract int getIconId();

  public abstract int getColor();

  /**
   * The PendingIntent fired when the user taps the notification; it is requested anew for each
   * notification.
   */
  public abstract PendingIntent getIntent();
}
