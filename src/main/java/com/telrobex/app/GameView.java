package com.telrobex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.telrobex.JniApp;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts the native game in a GLSurfaceView and forwards frame updates, the first surface size and
 * touch input to JniApp.
 */
public class GameView extends GLSurfaceView
{
  private GameActivity activity;
  
  /**
   * Static, so native one-time init runs once per process even if the activity builds a new
   * GameView later.
   */
  private static boolean tacoInited = false;

  public GameView(GameActivity activityIn)
  {
    super(activityIn.getApplication());
    activity = activityIn;
    
    setId(1);
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
    
    // Requests an OpenGL ES 2.0 context; this has to be set before setRenderer.
    setEGLContextClientVersion(2);
    setRenderer(new GameRenderer(this));
    
    if (JniApp.appPreventSleep())
    {
      setKeepScreenOn(true);
    }

    // Catching Throwable also covers errors such as NoSuchMethodError, so construction still
    // finishes if the call is not available.
    try
    {
      setPreserveEGLContextOnPause(true);
    }
    catch(Throwable e)
    {
      JniApp.warn("Unable to call setPreserveEGLContextOnPause");
    }
  } 

  public void onDrawFrame(GL10 gl)
  {
    JniApp.update();
  }

  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    // Only the first surface change initialises the native side; later size changes never reach
    // oneTimeInit.
    if (!tacoInited)
    {
      tacoInited = true;
      
      // Get a crude estimate of device power
      int audioFilterStrength = 1;
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(mi);
      // 1048576 is 1024 * 1024, so this converts bytes to MiB.
      long availableMegs = mi.availMem / 1048576L;
      JniApp.log("Available Device RAM: " + availableMegs);
      // Below 100 MiB gives 2, 100 to 199 gives 1, and 200 or more gives 0. For example, 150 MiB
      // keeps strength 1.
      if (availableMegs < 100)
      {
        // High filter
        audioFilterStrength = 2;
      }
      else if (availableMegs >= 200)
      {
        // No filter
        audioFilterStrength = 0;
      }
      
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Diagonal in inches from pixels divided by dpi. For example, 1080x1920 at 480 dpi gives
      // 2.25 and 4.0 inches, so the diagonal is about 4.59.
      double screenDiagonalInches = Math.sqrt(
          Math.pow(metrics.widthPixels / metrics.xdpi, 2.0) +
          Math.pow(metrics.heightPixels / metrics.ydpi, 2.0));
      
      // Device info is passed before oneTimeInit.
      JniApp.setDeviceInfo(
          Build.MODEL,
          Build.VERSION.RELEASE,
          Build.VERSION.SDK_INT,
          (float)screenDiagonalInches,
          audioFilterStrength);
      
      Context context = activity.getApplication();
      AssetManager assetmgr = context.getAssets();
      String appDataPath = context.getFilesDir().getAbsolutePath();
      // The language is lowercased; the country code is passed as Locale returns it.
      String language = Locale.getDefault().getLanguage().toLowerCase();
      String countryCode = Locale.getDefault().getCountry();
      String countryName = Locale.getDefault().getDisplayCountry();
      
      JniApp.oneTimeInit(assetmgr, appDataPath, width, height, language, countryCode, countryName);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    
    // Bring the keyboard focus to the game view so touch input works and
    // the keyboard remains closed when a dialog pops up.
    requestFocus();
    
    JniApp.log("GameView.onResume");
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The masked action applies to the whole event. The action index names the one pointer that
    // went down or up in POINTER_ events.
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int indexPointerId = event.getPointerId(index);

    // DOWN, UP, MOVE and CANCEL are reported for every pointer in the event. POINTER_DOWN and
    // POINTER_UP are reported only for the pointer that changed.
    for (int i = 0; i < event.getPointerCount(); i++)
    {
      int id = event.getPointerId(i);

      switch (action)
      {
      case MotionEvent.ACTION_DOWN:
        JniApp.touchBegan(id, event.getX(i), event.getY(i));
        break;
        
      case MotionEvent.ACTION_UP:
        // The text box contents are sent before touchEnded, so native code has the value before
        // the release is handled.
        if (activity.editText.hasFocus())
        {
          // We must send the contents of the text box down on action up
          // so the value can be pre-populated in TacoGLFW before the "done"
          // key press. The only other spots to do this are in onText and
          // afterTextChanged, but neither will work:
          //   - onText does not always get triggered before closing the
          //     keyboard.
          //   - afterTextChanged is triggered way too many times.
          String text = activity.editText.getText().toString();
          if (!activity.editText.showReturnKey)
          {
            // For multiline text boxes, the input type must be set to
            // InputType.TYPE_TEXT_FLAG_MULTI_LINE in order for the
            // enter key to create new lines. The upshot of this is
            // that can be a return character in the stream - which
            // we don't want.
            text = text.replaceAll("\\r\\n|\\r|\\n", "");
          }
  
          JniApp.log("MotionEvent.ACTION_UP: '" + text + "'");
          JniApp.onReplaceText(text);
          JniApp.onDoneKeyPressed(false);
          activity.hideKeyboard(false);
        }
        JniApp.touchEnded(id, event.getX(i), event.getY(i));
        break;
        
      case MotionEvent.ACTION_POINTER_UP:                
        // Pointers that are still down stay active.
        if (id == indexPointerId)
        {
          JniApp.touchEnded(id, event.getX(i), event.getY(i));
        }
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        if (id == indexPointerId)
        {
          JniApp.touchBegan(id, event.getX(i), event.getY(i));
        }
        break;

      case MotionEvent.ACTION_MOVE:
        JniApp.touchMoved(id, event.getX(i), event.getY(i));
        break;

      case MotionEvent.ACTION_CANCEL:
        JniApp.touchCancelled(id, event.getX(i), event.getY(i));
        break;

      default:
        break;
      }
    }

    // The event is always consumed, so the view keeps getting the rest of each gesture after
    // ACTION_DOWN.
    return true;
  }
}
