/*
 * Forwards each incoming push broadcast to a service and reports success to the sender. It starts
 * that service as a wakeful service, so the device stays awake while the service launches. The
 * service class comes from GameActivity.GcmIntentServiceClass when that field is set.
 */
package com.telrobex.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.telrobex.JniApp;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver 
{
  @Override
  public void onReceive( Context context, Intent intent ) 
  {
    JniApp.log("EPNS: GcmBroadcastReceiver.onReceive - enter");

    // Explicitly specify the service that will handle the intent.
    String className = "Acme Games";
    // When GameActivity has registered no service class, the component keeps the fixed fallback
    // name.
    if (GameActivity.GcmIntentServiceClass != null)
    {
      className = GameActivity.GcmIntentServiceClass.getName();
    }
    // Setting this component on the received intent turns the broadcast into an explicit start of
    // that class within this app's package.
    ComponentName comp = new ComponentName( context.getPackageName(), className );
    JniApp.log("EPNS: GcmBroadcastReceiver.onReceive - component name set to: " + className);

    // Start the service, keeping the device awake while it is launching.
    startWakefulService( context, ( intent.setComponent( comp ) ) );
    JniApp.log("EPNS: GcmBroadcastReceiver.onReceive - service started");

    setResultCode( Activity.RESULT_OK );
    JniApp.log("EPNS: GcmBroadcastReceiver.onReceive - result set");
  }
}
