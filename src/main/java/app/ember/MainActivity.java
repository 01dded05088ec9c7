/*
 * Configures the game activity for push notifications: a static initializer, run once when the
 * class loads, hands the base activity its receiver and GCM service classes, and the receiver
 * names this activity, a colour and an icon for notifications.
 */
package app.ember;

import com.rallavel.cmdrz.R;
import com.telrobex.app.GameActivity;
import com.telrobex.app.PushNotificationReceiver;

public class MainActivity extends GameActivity {
  public static class PushHandler extends PushNotificationReceiver {
    @Override public Class<?> getActivityClass() {
      return MainActivity.class;
    }
    
    @Override public int getColor() {
      return 0xff660000;
    }
    
    @Override public int getIconId() {
      return R.drawable.ic_launcher_bw_cmdrz;
    }
  }
  
  static {
    PushHandler = PushHandler.class;
    GcmIntentServiceClass = MainGcmIntentService.class;
  }
  
  @Override public String getAppTitle() {
    return "Commanders";
  }
}
