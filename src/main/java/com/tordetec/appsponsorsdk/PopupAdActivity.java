/*
 * Shows a popup interstitial ad, or, when started with a "url" extra, resolves that link and opens
 * it in a viewer. In ad mode onCreate reads size, orientation, HTML, tracking URLs and a JSON args
 * string from the intent. If the args name a VoxelSDK campaign with interstitials enabled and the
 * SDK can display, it hands the ad to the SDK; otherwise it builds a dimmed overlay, a frame
 * image, a fixed-size WebView and a close button. A WebView click or a finished SDK session
 * relaunches this same activity with the click URL as "url", and that instance runs ResolveUrlTask
 * to follow redirects off the main thread before starting an ACTION_VIEW intent. finishPopup sets
 * the result, notifies the shared PopupAd listener and resets PopupAd's static state.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.PopupAd.AdState;
import com.tordetec.appsponsorsdk.resource.Drawables;
import android.util.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.ad.VoxelAppDialog.FinishReason;
import com.belriza.sdk.ad.VoxelAppDialog.StateListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs in one of two modes, chosen once in onCreate by whether a "url" extra
 * arrived; the fields below keep the intent values for the instance's lifetime and are read later
 * by listeners, tasks and getSub4String.
 */
public class PopupAdActivity extends Activity {

	/**
	 * Width and height extras are read as ints and treated as dp; the custom frame extra is a key
	 * into PopupAd.adImageMap, not image data.
	 */
	public final static String EXTRA_WIDTH = "width";
	public final static String EXTRA_HEIGHT = "height";
	public final static String EXTRA_HTML = "html";
	public final static String EXTRA_ORIENTATION = "orientation";
	public final static String EXTRA_ROTATION = "rotation";
	public final static String EXTRA_FORCE_ROTATE = "force_rotate";
	public final static String EXTRA_WIN_URL = "win_url";
	public final static String EXTRA_CLICK_URL = "click_url";
	public final static String EXTRA_EXTERNAL_ARGS = "external_args";
	public final static String EXTRA_CUSTOM_FRAME = "custom_frame";
	/**
	 * Result code that finishPopup hands back to the starting activity, with an empty Intent as
	 * data.
	 */
	public final static int RESULT_AD_FINISHED = 3;

	private static final String TAG = "PopupAdActivity";
	/**
	 * Defaults apply only when the width or height extra is absent.
	 */
	private static final int DEFAULT_WIDTH = 300; // in dp
	private static final int DEFAULT_HEIGHT = 300; // in dp
	/**
	 * Threshold for the larger frame art: it is converted to pixels and compared with the larger
	 * of the ad's two pixel sides.
	 */
	private static final int MAX_SMALL_SIZE = 390; // in dp

	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private int rotation = 0;
	private boolean forceRotate = false;
	/**
	 * Stays at its initial empty value in ad mode; in resolve mode postData overwrites it with the
	 * final redirected URL before onPostExecute opens it.
	 */
	private String adUrl = "";
	private String winUrl = "";
	private String externalArgs = "";
	private String clickThroughUrl = "";
	private String clickUrl = "";
	private String frameEncoded = "";

	private RelativeLayout relativeLayout;
	private WebView webview;

	/**
	 * Both stay 0 when the args are missing or not valid JSON, which turns off every SDK path and
	 * gives sub4=0.
	 */
	private int voxelCampaignID = 0;
	private int voxelInterstitialEnabled = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		Bundle extras = getIntent().getExtras();
		if(extras.getString("url") != null){
			adUrl = extras.getString("url");
		}		

		// Without a "url" extra, adUrl still holds its initial value and the ad is shown;
		// otherwise the activity goes straight to URL resolution at the end of this method.
		if (adUrl == ""){
			float adWidth = DEFAULT_WIDTH;
			float adHeight = DEFAULT_HEIGHT;
			String adHtml;

			Intent intent = getIntent();
			String html = null;
			if(intent != null){
				html = intent.getStringExtra(EXTRA_HTML);
				adWidth = intent.getIntExtra(EXTRA_WIDTH, DEFAULT_WIDTH);
				adHeight = intent.getIntExtra(EXTRA_HEIGHT, DEFAULT_HEIGHT);
				// Without the orientation extra the fallback is the display's current rotation
				// value, which lockOrientation then matches against the Configuration orientation
				// constants.
				orientation = intent.getIntExtra(EXTRA_ORIENTATION,
						((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation());
				rotation = intent.getIntExtra(EXTRA_ROTATION, 0);
				forceRotate = intent.getBooleanExtra(EXTRA_FORCE_ROTATE, false);
				winUrl = intent.getStringExtra(EXTRA_WIN_URL);
				externalArgs = intent.getStringExtra(EXTRA_EXTERNAL_ARGS);
				clickUrl = intent.getStringExtra(EXTRA_CLICK_URL);
				frameEncoded = intent.getStringExtra(EXTRA_CUSTOM_FRAME);
			}

			try {
				// A parse failure is swallowed, leaving campaign ID and interstitial flag at 0.
				if (externalArgs != null && externalArgs != "") {
					JSONObject jsonArgs = new JSONObject(externalArgs);
					// For example,
					// {"VXLClientConnectionOptionCampaignId":12,"VXLInterstitialEnabled":1} gives
					// 12 and 1; a missing key gives 0.
					voxelCampaignID = jsonArgs.optInt("VXLClientConnectionOptionCampaignId",0);
					voxelInterstitialEnabled = jsonArgs.optInt("VXLInterstitialEnabled",0);
				}
			} catch (JSONException e) {
			}

			// Missing or whitespace-only HTML finishes the activity at once without showing
			// anything.
			if (html != null && html.trim().length() > 0){
				// All three conditions must hold for the SDK to show the interstitial; this path
				// builds no layout and never calls setContentView.
				if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && VoxelSDK.canDisplayAd()) {
					VoxelSDK.displayInterstitial(PopupAdActivity.this, voxelCampaignID, new StateListener() {

						@Override
						public void onSessionStarted() {
							Log.d(TAG,"onSessionStarted");
							// In this path the impression is reported only when the SDK session
							// starts, not when onCreate runs.
							WinURLPageTask task = new WinURLPageTask();
					        task.execute(new String[] {winUrl + getSub4String()});
						}

						@Override
						public boolean onSessionFinished(FinishReason reason, int id) {
							Log.d(TAG,"onSessionFinished");
							// The popup is finished first; the relaunch uses the application
							// context, so FLAG_ACTIVITY_NEW_TASK is required to start the
							// activity.
							finishPopup();

							// User did see the ad then redirect to clickURL
					        if (reason != FinishReason.USER_CLOSED) {
								Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
						        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        intent.putExtra("url", clickUrl + getSub4String());
						        startActivity(intent);
					        }

							return true;
						}
					});
				} else {
					// Lock the orientation unless rotation has been forced
					if (!forceRotate) {
						// lockOrientation turns orientation and rotation into a screen
						// orientation; with forced rotation the raw orientation value goes
						// straight to setRequestedOrientation.
						lockOrientation();
					} else {
						setRequestedOrientation(orientation);
					}

					// Calculate the dimensions needed by measuring the device display density
					float adWidthDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
					float adHeightDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics());

					// Enable hardware acceleration
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
								WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					} 

					//create relative layout
					relativeLayout = new RelativeLayout(this);
					relativeLayout.setPadding(0, 0, 0, 0);

					// Window-level params are used as plain MATCH_PARENT params so the layout
					// fills the window once set as content view.
					WindowManager.LayoutParams rlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					relativeLayout.setLayoutParams(rlp);

					// Create the overlay view
					RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					View overlay = new View(PopupAdActivity.this);
					// Fixed IDs let the RelativeLayout rules below refer to views, for example the
					// close button's position relative to the WebView.
					overlay.setId(0x00000100);
					overlay.setBackgroundColor(Color.DKGRAY);
					overlay.setLayoutParams(overlayParams);
					int android_api_vers = android.os.Build.VERSION.SDK_INT;
					if (android_api_vers >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						// Alpha 0.8 over dark gray gives the dimmed backdrop behind the ad.
						overlay.setAlpha(0.8f); //1=no dimming, 0=total black
					} else {
						// Before Honeycomb there is no setAlpha, so a 3 ms animation with
						// fill-after leaves the view held at 0.8 alpha.
						AlphaAnimation alpha = new AlphaAnimation(1f, 0.8f);
						alpha.setDuration(3);   
						alpha.setFillAfter(true);
						overlay.startAnimation(alpha);
					}
					relativeLayout.addView(overlay);

					// Create the frame view
					final ImageView frame = new ImageView(PopupAdActivity.this);
					frame.setId(0x00000101);
					RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					frame.setLayoutParams(frameParams);

					//calculate size of popup ad
					int maxSmallSizeDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_SMALL_SIZE, getResources().getDisplayMetrics());
					// Example at density 2.0: a 300 dp side gives 600 px against a 780 px limit,
					// so small; a 400 dp side gives 800 px, so big. Only a strictly wider ad
					// counts as landscape, so a square ad uses portrait art.
					boolean isBig = (int) Math.max(adWidthDp, adHeightDp) > maxSmallSizeDp;
					boolean isLand = adWidthDp > adHeightDp;
					BitmapDrawable frameImage;
					int frameLength;
					int frameWidth;

					// frameLength and frameWidth are read only when a custom frame bitmap differs
					// in size from the ad, as divisors in its first scaling step.
					if(isBig){
						if(isLand){
							frameImage = Drawables.FRAME_LANDSCAPE.decodeImage(PopupAdActivity.this);
							frameLength = 560;
							frameWidth = 750;
						} else {
							frameImage = Drawables.FRAME_PORTRAIT.decodeImage(PopupAdActivity.this);
							frameLength = 750;
							frameWidth = 560;
						}
					} else {
						if(isLand){
							frameImage = Drawables.FRAME_SMALL_LANDSCAPE.decodeImage(PopupAdActivity.this);
							frameLength = 200;
							frameWidth = 390;
						} else {
							frameImage = Drawables.FRAME_SMALL_PORTRAIT.decodeImage(PopupAdActivity.this);
							frameLength = 350;
							frameWidth = 240;
						}
					}

					//if we have an encoded image, overwrite with that
					if(frameEncoded != null && !frameEncoded.equals("")){
						// The extra is swapped for the map's base64 value; if the key is absent,
						// get returns null and the built-in art is used instead.
						frameEncoded = PopupAd.adImageMap.get(frameEncoded);
					}

					/*
					 Rules for custom frame to work / look good.
					 1. If no frame is supplied draw it at desired size
					 2. If frame is supplied with same dimensions as the ad draw it at it's natural size
					 3. If frame is supplied with different dimensions scale it to fit it's dimensions and then scale those to new dimensions
					 */
					if (frameEncoded != null && frameEncoded.length() > 0) {
						byte[] decodedString = Base64.decode(frameEncoded, Base64.DEFAULT);
						Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

						Bitmap scaledFrame;
						BitmapDrawable decodedFrameImage = new BitmapDrawable(getResources(), decodedByte);	
						// The raw ad size (dp values) is compared with the bitmap's pixel size; on
						// a match only the density factor applies, so a 300x250 frame at density
						// 2.0 becomes 600x500.
						if(adWidth == decodedFrameImage.getBitmap().getWidth() && adHeight == decodedFrameImage.getBitmap().getHeight()){
							//scale new bitmap
							float frameScaleOfAdWidth = adWidthDp / adWidth;
							float frameScaleOfAdHeight = adHeightDp / adHeight;

							int finalWidth = (int) Math.floor(decodedFrameImage.getBitmap().getWidth() * frameScaleOfAdWidth);
							int finalHeight = (int) Math.floor(decodedFrameImage.getBitmap().getHeight() * frameScaleOfAdHeight);

							scaledFrame = Bitmap.createScaledBitmap(decodedFrameImage.getBitmap(), finalWidth, finalHeight, false);
						} else {
							// Example: ad width 300 with small landscape art (frameWidth 390)
							// gives a factor of about 0.77, so a 390 px wide bitmap shrinks to
							// 300, then density 2.0 doubles it to 600.
							float frameScaleToFrameWidth = adWidth / frameWidth;
							float frameScaleToFrameHeight = adHeight / frameLength;

							int adWidthInFrame = (int) Math.floor(decodedFrameImage.getBitmap().getWidth() * frameScaleToFrameWidth);
							int adHeightInFrame = (int) Math.floor(decodedFrameImage.getBitmap().getHeight() * frameScaleToFrameHeight);

							Bitmap firstScale = Bitmap.createScaledBitmap(decodedFrameImage.getBitmap(), adWidthInFrame, adHeightInFrame, false);

							//scale new bitmap
							float frameScaleOfAdWidth = adWidthDp / adWidth;
							float frameScaleOfAdHeight = adHeightDp / adHeight;

							int adWidthInFrameScaled = (int) Math.floor(firstScale.getWidth() * frameScaleOfAdWidth);
							int adHeightInFrameScaled = (int) Math.floor(firstScale.getHeight() * frameScaleOfAdHeight);

							Bitmap secondScale = Bitmap.createScaledBitmap(firstScale, adWidthInFrameScaled, adHeightInFrameScaled, false);

							scaledFrame = secondScale;
						}

						frame.setImageDrawable(new BitmapDrawable(getResources(), scaledFrame));
						frame.getLayoutParams().width = scaledFrame.getWidth();
						frame.getLayoutParams().height = scaledFrame.getHeight();
						// CENTER draws the already scaled bitmap unscaled in a view sized to match
						// it.
						frame.setScaleType(ScaleType.CENTER);
					} else {
						frame.setImageDrawable(frameImage);
						// The built-in art is stretched 36 px beyond the ad in each dimension,
						// leaving 18 px of frame around each side of the centered WebView.
						frame.getLayoutParams().width = (int) ((adWidthDp + 36));
						frame.getLayoutParams().height = (int) ((adHeightDp + 36));
					}

					frame.setPadding(0, 0, 0, 0);
					frame.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					relativeLayout.addView(frame);

					//for animations
					frame.setVisibility(View.VISIBLE);

					// Create the WebView using the dimensions supplied
					webview = new WebView(this);
					webview.setId(0x00000102);
					webview.setScrollContainer(false);
					RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					// CENTER_IN_PARENT takes no anchor, and any nonzero second argument acts as
					// true, so the WebView is centered in the layout just like the frame.
					webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT, frame.getId());
					webview.setLayoutParams(webviewParams);

					webview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Consuming only ACTION_MOVE blocks drag scrolling, while taps still
							// reach the page and can trigger the click flow.
							return (event.getAction() == MotionEvent.ACTION_MOVE);
						}
					});

					WebSettings webSettings = webview.getSettings();
					webSettings.setJavaScriptEnabled(true);

					// Plugins are switched on through whichever plugin API this platform level
					// provides.
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						webview.getSettings().setPluginsEnabled(true);
					} else {
						webview.getSettings().setPluginState(WebSettings.PluginState.ON);
					}

					//no scrolling allowed
					webview.setHorizontalScrollBarEnabled(false);
					webview.setVerticalScrollBarEnabled(false);

					//use regex to find img src location
					Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
					Matcher matcher = pattern.matcher(html);
					if(matcher.find()){
						String imgSrcLoc = matcher.group(1);
						int imgStart = matcher.start(1);
						int imgEnd = matcher.end(1);

						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && PopupAd.adImageMap.containsKey(imgSrcLoc)){
							//replace img src loc with actual src content
							String encodedString = PopupAd.adImageMap.get(imgSrcLoc);
							// An empty stored value leaves the original src untouched.
							if(encodedString != ""){
								StringBuffer sb = new StringBuffer();
								sb.append(html.substring(0, imgStart));
								sb.append("data:image;base64,");
								sb.append(encodedString);
								sb.append(html.substring(imgEnd, html.length()));

								html = sb.toString();
							}
						}
					}

					// Load the content in the Webview
					try {
						// Base64 encoding keeps loadData from misreading characters such as '#',
						// '%' or '?' in the HTML; the raw load is only a fallback if UTF-8 is
						// unavailable.
						adHtml = android.util.Base64.encodeToString( html.getBytes("UTF-8"), android.util.Base64.DEFAULT );
						webview.loadData(adHtml, "text/html; charset=utf-8", "base64");
					} catch (UnsupportedEncodingException e){
						webview.loadData(html,  "text/html", "utf-8");
					}

					// Lock our view to a fixed height and width
					webview.getLayoutParams().width = (int) (adWidthDp);
					webview.getLayoutParams().height = (int) (adHeightDp);

					relativeLayout.addView(webview);

					// Create the close button
					final ImageButton closeButton = new ImageButton(PopupAdActivity.this);
					closeButton.setId(0x00000103);
					closeButton.setPadding(0, 0, 0, 0);
					closeButton.setScaleType(ScaleType.CENTER);
					RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// RIGHT_OF and ABOVE place the button past the WebView's top-right corner; the
					// negative left margin and positive top margin pull it back over that corner.
					closeParams.addRule(RelativeLayout.RIGHT_OF, webview.getId());
					closeParams.addRule(RelativeLayout.ABOVE, webview.getId());
					closeParams.leftMargin = -15;
					closeParams.topMargin = 15;

					closeButton.setLayoutParams(closeParams);
					closeButton.setBackgroundColor(Color.TRANSPARENT);

					BitmapDrawable closeButtonImage = Drawables.CLOSE_BUTTON_SMALL.decodeImage(PopupAdActivity.this);
					closeButton.setImageDrawable(closeButtonImage);

					// The button is 50 px larger than its image in each dimension, while CENTER
					// keeps the image itself unscaled.
					closeButton.getLayoutParams().height = closeButtonImage.getBitmap().getHeight() + 50;
					closeButton.getLayoutParams().width = closeButtonImage.getBitmap().getWidth() + 50;
					relativeLayout.addView(closeButton);

					
					closeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							//Let the app acknowledge it
							if(PopupAd.popupAdListener != null){
								// The listener is a static on PopupAd and may be null, hence the
								// check before every callback.
								PopupAd.popupAdListener.didCloseInterstitial();
							}

							// Tell the mediators that we are done
							finishPopup();
						}
					});

					// In the WebView path the impression fires as soon as the popup is built,
					// before the page finishes loading.
					WinURLPageTask task = new WinURLPageTask();
					task.execute(new String[] {winUrl + getSub4String()});

					// Open the ad clickthrough link from the WebView
					webview.setWebViewClient(new WebViewClient() {

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							// The initial loadData content has a data:text/html URL and is let
							// through; any other URL counts as a click, loading stops and clickUrl
							// from the intent is used rather than the clicked URL.
							if (url.indexOf("data:text/html") > -1) {
								return;
							}
							view.stopLoading();

							if(PopupAd.popupAdListener != null){
								PopupAd.popupAdListener.didClickInterstitial();
							}

							// Unlike the initial check, this one ignores VXLInterstitialEnabled: a
							// campaign ID and a displayable SDK are enough.
							if (voxelCampaignID > 0 && VoxelSDK.canDisplayAd()) {
								Log.i(TAG,"start voxel flow");

								// Remove everything so no extra clicks
								relativeLayout.removeAllViews();

								VoxelAppDialog sessionDialog = VoxelSDK.createSessionDialog(PopupAdActivity.this,voxelCampaignID);
								sessionDialog.setStateListener(new StateListener() {
									@Override
									public void onSessionStarted() {
										Log.d(TAG,"onSessionStarted");
									}

									@Override
									public boolean onSessionFinished(FinishReason reason, int id) {
										Log.d(TAG,"onSessionFinished");
										finishPopup();

										// Still want to call this even if canceled
										Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("url", clickUrl + getSub4String());
										startActivity(intent);

										return true;
									}
								});
								sessionDialog.show();
							} else {
								finishPopup();

								Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("url", clickUrl + getSub4String());
								startActivity(intent);
							}
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Loading stops and false lets the WebView handle the navigation
							// itself, so onPageStarted then sees the new URL and runs the click
							// flow.
							view.stopLoading();
							return false;
						}
					});

					// The content view is set only in this branch; the SDK path shows none, and
					// resolve mode shows only a progress dialog.
					setContentView(relativeLayout);
				}
			} else {
				finish();
			}

		} else{
			// Resolve mode: the task's parameters are unused, because postData reads and rewrites
			// adUrl directly.
			new ResolveUrlTask(PopupAdActivity.this).execute();
		}
	}

	// Tell the manager we are done
	private void finishPopup() {
		// Called from the close button, the click flows and SDK session end; each call finishes
		// this instance with a fade and tells the listener it will disappear.
		Intent failReason = new Intent();
		setResult(RESULT_AD_FINISHED, failReason);

		if(PopupAd.popupAdListener != null){
			PopupAd.popupAdListener.willDisappear();
		}

		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// The shared PopupAd statics are reset to autoDisplay false and state MNGAdStateCreated
		// after this popup closes.
		PopupAd.autoDisplay = false;
		PopupAd.state = AdState.MNGAdStateCreated;
	}

	// Lock the screen orientation to our ad view
	private void lockOrientation() {

		// Some Kindle tablets report rotations differently, so the values are swapped on those devices.
		boolean isKindle = (Build.PRODUCT.equals("Kindle Fire") &&
				(Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT")));

		// The following value should be correct for most devices, phones and tablets
		int defaultRotation = Surface.ROTATION_90;
		// The portrait branch compares rotation with naturalRotation and the landscape branch with
		// defaultRotation; a rotation of 0 always picks the non-reversed orientation.
		int naturalRotation = Surface.ROTATION_270;

		// Kindle devices use different values so we have to correct them
		if (isKindle) {
			defaultRotation = Surface.ROTATION_270;
			naturalRotation = Surface.ROTATION_90;
		}

		// Determine the correct ActivityInfo orientation setting based on the device rotation
		// and the rotation provided in the advertisement
		int adjustedOrientation = orientation;	

		// Example on an ordinary device: portrait with rotation 270 gives PORTRAIT, rotation 90
		// gives REVERSE_PORTRAIT; landscape with 90 gives LANDSCAPE, 270 gives REVERSE_LANDSCAPE.
		// Any other orientation value, and portrait before Gingerbread, is passed on unchanged.
		switch (orientation) {

		case Configuration.ORIENTATION_PORTRAIT:

			// The reverse orientation constants only exist from Gingerbread on, hence the version
			// checks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				if (rotation == 0 || rotation == naturalRotation) {
					adjustedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					adjustedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
			}
			break;

		case Configuration.ORIENTATION_LANDSCAPE:

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				if (rotation == 0 || rotation == defaultRotation) {
					adjustedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					adjustedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			} else {
				adjustedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		}
		// Lock the window orientation
		setRequestedOrientation(adjustedOrientation);	
	}


	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (webview != null) {
				// Reflection looks WebView.onPause up at run time, so a missing or failing method
				// only prints a stack trace and never stops the activity from pausing.
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		super.onResume();
		// Undoes the pause of onPause.
		if (webview != null) {
			webview.onResume();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, runs postData on a background thread, then dismisses
	 * the dialog, finishes this activity and opens adUrl.
	 */
	private class ResolveUrlTask extends AsyncTask <String, Integer, String> {
		Activity activity;
		private ProgressDialog adProgress;

		private ResolveUrlTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Theme 0 leaves the dialog on its default theme.
			adProgress = new ProgressDialog(activity,0);
			adProgress.setTitle("");
			adProgress.setCancelable(false);
			adProgress.setMessage("Loading...");
			adProgress.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread; its only output is the adUrl field, which onPostExecute
			// reads back on the main thread.
			postData();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (adProgress != null) {
				adProgress.dismiss();
			}

			// Finish the URL loader activity so it's not in the backstack
			finish();

			// Turn Play Store web links into market links
			if(adUrl.indexOf("https://play.google.com/store/apps/") > -1){
				// Only the web store prefix is swapped for the market scheme; the rest of the path
				// and query stay as they were.
				adUrl = adUrl.replace("https://play.google.com/store/apps/", "market://");
			}

			// Open the resolved URL
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		// Follow redirects of the ad URL and keep the final URL
		public void postData() {
			// URLs starting with the market scheme are already final and skip the HTTP request.
			if(adUrl.indexOf("market://") != 0){
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(adUrl);
				HttpResponse response = null;

				try {
					// Execute the GET Request
					HttpContext httpContext = new BasicHttpContext();
					// The client follows redirects, and the context records the last request and
					// target host, which are used to rebuild the final URL.
					response = httpclient.execute(request, httpContext);

					// A non-200 final status throws, leaving adUrl unchanged so the original URL
					// is opened.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException(response.getStatusLine().toString());
					}
					HttpUriRequest currentReq = (HttpUriRequest) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
					HttpHost currentHost = (HttpHost)  httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
					// A relative final URI is prefixed with the target host's URI; an absolute one
					// is used as is.
					adUrl = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Shutdown runs on every path, including failures, releasing the client's
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
	}

	/**
	 * Sends a GET for each non-empty URL passed in; the response body is only logged, and errors
	 * are logged and swallowed.
	 */
	private class WinURLPageTask extends AsyncTask<String, Void, String> {
		private static final String TAG = "WinURLPageTask";

		@Override
		protected String doInBackground(String... uri) {
			// Only the last successful body is returned; if every request fails or no URL is
			// usable, the result is "".
			String responseString = "";
			for(String url : uri){
				if(url != null && !url.equals("")) {
					DefaultHttpClient httpclient = new DefaultHttpClient();
	
					try {
						HttpGet httpget = new HttpGet(url);
						HttpResponse response = httpclient.execute(httpget);
	
						// Get hold of the response entity
						HttpEntity entity = response.getEntity();
	
						responseString = EntityUtils.toString(entity);
						Log.i(TAG,"win url RESPONSE: "+responseString);
	
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						Log.i(TAG,"win url EXCEPTION: "+e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(TAG,"win url EXCEPTION: "+e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG,"win url EXCEPTION: "+e.getMessage());
					}
				}
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String response) {
			Log.i(TAG,"Win_url sent result: "+response);
		}
	}

	/**
	 * Appended straight onto winUrl and clickUrl. Example: campaign 12 with a displayable SDK
	 * gives "&sub4=2", campaign 12 without gives "&sub4=1", campaign 0 gives "&sub4=0".
	 * canDisplayAd is checked on each call, so the win and click URLs can carry different values.
	 */
	private String getSub4String()
	{
		int impressionOriginType = 0;
		
		if ( voxelCampaignID > 0 && VoxelSDK.canDisplayAd() )
		{
			impressionOriginType = 2;
		} else if ( voxelCampaignID > 0 )
		{
			impressionOriginType = 1;
		}

		return "&sub4=" + Integer.toString(impressionOriginType);
	}
}
