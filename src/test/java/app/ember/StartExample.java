package app.ember;

import android.view.View;
import android.view.ViewGroup;

import com.rallavel.standin.AdWebServer;
import com.rallavel.standin.ShadowJniApp;
import com.rallavel.standin.StandIns;
import com.rallavel.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity created, started and resumed on Robolectric, its host here, with the
 * stand-in servers running. Prints the title, the view tree and what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void start() {
    StandIns.start();
    int bids = AdWebServer.bids.size();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    // Runs the main looper, as a device would, until the popup ad's preload reaches the bidder.
    Await.until("the popup ad's preload", () -> AdWebServer.bids.size() > bids);
    System.out.println("Title: " + activity.getTitle());
    print(activity.getWindow().getDecorView(), "");
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowJniApp.TAG)) {
      System.out.println("engine: " + item.msg);
    }
  }

  private static void print(View view, String indent) {
    System.out.println(indent + view.getClass().getName() + " id=" + view.getId()
        + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
