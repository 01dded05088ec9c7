/*
 * Gives the GCM service its notification settings: a PendingIntent that starts MainActivity, plus
 * the same colour and icon that MainActivity.PushHandler returns.
 */
package app.ember;

import android.app.PendingIntent;
import android.content.Intent;

import com.rallavel.cmdrz.R;
import com.telrobex.app.GcmIntentService;

public class MainGcmIntentService extends GcmIntentService {
  @Override public PendingIntent getIntent() {
    return PendingIntent
        .getActivity(this, 0, new Intent(this, MainActivity.class), 0);
  }
  
  @Override public int getColor() {
    return 0xff660000;
  }
  
  @Override public int getIconId() {
    return R.drawable.ic_launcher_bw_cmdrz;
  }
}
