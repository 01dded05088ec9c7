package com.telrobex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.telrobex.JniApp;

public class LocationProviderChangedReceiver extends BroadcastReceiver 
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    // The status is true if either the GPS or the network provider is enabled.
    if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) 
    {
      JniApp.log("GPS: Location Providers Changed");
      // Get Location Manager and check for GPS & Network location services
      LocationManager locationManager = 
          (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

      boolean enabled = false;
      enabled |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      enabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
      
      // UnsatisfiedLinkError means the native library is not loaded yet; the status change is
      // dropped.
      try
      {
        JniApp.onLocationProviderStatusChanged(enabled);
      }
      catch (UnsatisfiedLinkError e)
      {
        // Intentionally empty.
        // This can get called before the native side is ready.
      }
    }
  }
}
