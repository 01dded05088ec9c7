/*
 * Starts PopupAdActivity on hand-built intents like those PopupAd sends, and checks the frame
 * image, its size and the screen orientation the activity locks to. The frame is the ImageView
 * with id 0x101. Custom frames are supplied through PopupAd.adImageMap, where the activity looks
 * images up by URL.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The popup's rules, on the intents that PopupAd starts it with.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdActivityTest {

  /**
   * Every extra the activity reads, with an empty custom frame so the built-in frame is used;
   * tests override orientation, rotation and the custom frame.
   */
  private static Intent ad(int width, int height) {
    return new Intent(RuntimeEnvironment.getApplication(), PopupAdActivity.class)
        .putExtra(PopupAdActivity.EXTRA_HTML, "<p>ad</p>")
        .putExtra(PopupAdActivity.EXTRA_WIDTH, width)
        .putExtra(PopupAdActivity.EXTRA_HEIGHT, height)
        .putExtra(PopupAdActivity.EXTRA_ORIENTATION, 1)
        .putExtra(PopupAdActivity.EXTRA_ROTATION, 0)
        .putExtra(PopupAdActivity.EXTRA_WIN_URL, "")
        .putExtra(PopupAdActivity.EXTRA_EXTERNAL_ARGS, "{}")
        .putExtra(PopupAdActivity.EXTRA_CLICK_URL, "")
        .putExtra(PopupAdActivity.EXTRA_CUSTOM_FRAME, "");
  }

  private static ImageView frameOf(Intent intent) {
    return Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get().findViewById(0x101);
  }

  /**
   * Encodes a blank PNG of the given size as Base64 under a frame URL in PopupAd.adImageMap,
   * creating the map on first use, and returns the URL to pass as the custom frame.
   */
  private static String framed(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    if (PopupAd.adImageMap == null) {
      PopupAd.adImageMap = new HashMap<String, String>();
    }
    String url = "http://tordetec-bidder.manage.com/ads/frame_" + width + "x" + height + ".png";
    PopupAd.adImageMap.put(url, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    return url;
  }

  @Test
  public void builtInFramesFollowTheAdsSizeClass() {
    // {ad width, ad height, frame image width, frame image height}: over 390dp is big, wider is
    // landscape.
    int[][] cases = {{480, 320, 75, 56}, {320, 480, 56, 75}, {320, 50, 39, 20}, {250, 300, 24, 35}, {390, 390, 24, 35}};
    for (int[] c : cases) {
      ImageView frame = frameOf(ad(c[0], c[1]));
      Bitmap image = ((BitmapDrawable) frame.getDrawable()).getBitmap();
      assertEquals(c[0] + "x" + c[1], c[2] + "x" + c[3], image.getWidth() + "x" + image.getHeight());
      // At the default density the frame view is the ad's size plus 36 pixels each way.
      assertEquals(c[0] + 36, frame.getLayoutParams().width);
      assertEquals(c[1] + 36, frame.getLayoutParams().height);
    }
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void customFramesAreScaledToTheAd() {
    // A frame drawn for the ad's own size is only scaled by the density (2).
    ImageView frame = frameOf(ad(300, 250).putExtra(PopupAdActivity.EXTRA_CUSTOM_FRAME, framed(300, 250)));
    assertEquals(600, frame.getLayoutParams().width);
    assertEquals(500, frame.getLayoutParams().height);

    // Any other is first scaled by the ad against its size class (small landscape: 390 by 200).
    frame = frameOf(ad(300, 250).putExtra(PopupAdActivity.EXTRA_CUSTOM_FRAME, framed(400, 220)));
    // Worked: the 400 by 220 frame is scaled by 300/390 and 250/200, giving 307 (from 307.7,
    // truncated) and 275, then doubled by the density.
    assertEquals(2 * 307, frame.getLayoutParams().width);
    assertEquals(2 * 275, frame.getLayoutParams().height);
    // The image is centred in the view without further scaling.
    assertEquals(ImageView.ScaleType.CENTER, frame.getScaleType());
  }

  @Test
  public void theScreenIsLockedToTheAdsOrientation() {
    // {orientation, rotation, force_rotate, requested orientation}
    int[][] cases = {
        {1, 0, 0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
        {1, 2, 0, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
        {2, 1, 0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
        {2, 3, 0, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
        {0, 1, 1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}};
    for (int[] c : cases) {
      Intent intent = ad(320, 50).putExtra(PopupAdActivity.EXTRA_ORIENTATION, c[0])
          .putExtra(PopupAdActivity.EXTRA_ROTATION, c[1]).putExtra(PopupAdActivity.EXTRA_FORCE_ROTATE, c[2] == 1);
      PopupAdActivity activity = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
      assertEquals(c[0] + "/" + c[1], c[3], activity.getRequestedOrientation());
    }
  }
}
