/*
 * Fetches an interstitial ad with an HTTP POST on a background task, keeps the response body in a
 * static cache, and starts PopupAdActivity to show its HTML. A static AdState and the autoDisplay
 * flag link presentAd with the request task: presentAd either shows a cached response at once or
 * sets autoDisplay so the task shows the ad when its body arrives. The constructor starts a
 * preload, which only caches the body and hands the first img src in its html to ImageCacheTask,
 * whose callback may then show the ad. Targeting pairs, keywords, cached response, image map and
 * listener are static, so every instance shares them. When showAd forces the activity into the
 * ad's orientation, a shared scheduled worker releases it six seconds later.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.WindowManager;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.belriza.sdk.VoxelSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAd {

	private static final String TAG = "PopupAd";

	/**
	 * Passed to AdManager on each request, so a change only affects requests that start
	 * afterwards.
	 */
	private boolean isTestMode = false;
	private Context context;
	private String zoneId;
	/**
	 * Holds custom_frame from the last parsed response; showAd reads it again and sends it as an
	 * intent extra.
	 */
	private String customFrame;
	
	/**
	 * cachedResponse keeps the last non-empty body until showAd clears it; each constructor resets
	 * keywords to an empty string.
	 */
	private static String cachedResponse, keywords;
	/**
	 * Each constructor replaces this list, so pairs added on an earlier instance are dropped;
	 * setters append, so calling one twice sends that key twice.
	 */
	private static LinkedList<BasicNameValuePair> appInfoPairs;
	/**
	 * A new AdManager is made in each makeRequest, and showAd uses the most recently made one to
	 * count session depth.
	 */
	private AdManager manager;
	/**
	 * Single thread, used only to run the delayed orientation unlock.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * load sets PreLoading, presentAd sets Loading, a body outside preload or a cache hit sets
	 * Loaded, a launch sets Displayed, and failures or resetState return to Created.
	 */
	enum AdState {
		MNGAdStateCreated,
		MNGAdStateLoading,
		MNGAdStateLoaded,
		MNGAdStateDisplayed,
		MNGAdStatePreLoading
	}
	
	public static AdState state = AdState.MNGAdStateCreated;
	/**
	 * Set when presentAd cannot show the ad yet; showAd clears it first, so a later completion
	 * does not launch the ad a second time.
	 */
	public static boolean autoDisplay = false;
	/**
	 * Image cache filled by ImageCacheTask callbacks; the first value stored for a key is kept.
	 */
	public static Map<String, String> adImageMap; 
	
	/**
	 * didCacheInterstitial and the load failures are called from makeRequest, which runs on the
	 * AsyncTask's background thread.
	 */
	public static interface PopupAdListener {
		public void didCacheInterstitial();
	    public void didFailToLoad(Exception e);
	    public void willAppear();
	    public void willDisappear();
    	public void didCloseInterstitial();
    	public void didClickInterstitial();
	}
	
	public static PopupAdListener popupAdListener;
	
	private static final int DEFAULT_WIDTH = 200;
	private static final int DEFAULT_HEIGHT = 200;
	
	private int parentOrientation = 0;
	/**
	 * Display rotation read on each request and passed unchanged to the ad activity.
	 */
	private int parentRotation = 0;

	/**
	 * Request code for startActivityForResult, so the host activity can recognise the ad's result
	 * in onActivityResult.
	 */
	public static final int AD_WILL_DISAPPEAR_CODE = 10000;
	
	/**
	 * The context must be an Activity, because makeRequest and unlockOrientation cast it; the
	 * constructor resets shared state before starting the preload.
	 */
	public PopupAd(Context context, String zoneId) {
		this.context = context;
		this.zoneId = zoneId;
		PopupAd.appInfoPairs = new LinkedList<BasicNameValuePair>();
		PopupAd.keywords = "";
		PopupAd.adImageMap = new HashMap<String, String>();
		this.load();
		
		VoxelSDK.initialize(this.context, "YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET");
	}
	
	public void load() {
		// In PreLoading, makeRequest only caches the body and image and does not set Loaded.
		PopupAd.state = AdState.MNGAdStatePreLoading;
		// Started from the main looper, so the listener, test mode and targeting that the caller
		// sets right after the constructor are in the first request.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new RequestAdTask().execute();
			}
		});
	}
	
	public void presentAd() {
		// Created or Displayed starts a fetch that shows the ad when done. Loaded shows now.
		// Loading or preloading only asks the running task to show on completion.
		switch (PopupAd.state) {
			case MNGAdStateDisplayed:
			case MNGAdStateCreated:
				PopupAd.autoDisplay = true;
				PopupAd.state = AdState.MNGAdStateLoading;
				// Displayed also fetches again, since showAd cleared the cached response when it
				// launched.
				new RequestAdTask().execute();
				break;
			case MNGAdStateLoaded:
				this.showAd();
				break;
			case MNGAdStateLoading:
			case MNGAdStatePreLoading:
			default:
				PopupAd.autoDisplay = true;
				break;
		}
	}

	public void testMode(boolean isTestMode) {
		this.isTestMode = isTestMode;
	}
	
	/**
	 * Params, progress and result are unused; all state changes happen in makeRequest on the
	 * background thread, so showAd is also called from that thread.
	 */
	private class RequestAdTask extends AsyncTask<String, Integer, String> {
		
		@Override
        protected String doInBackground(String... params) {
            postData();
            return null;
        }

        protected void onPostExecute(String result) {
        	
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        public void postData() {
        	PopupAd.this.makeRequest();
        }
	}

	/**
	 * Tags the request with the current orientation, builds the POST through AdManager, returns
	 * early on a cached body, and otherwise sends the POST and routes the reply by state.
	 */
	private void makeRequest() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Lifts StrictMode checks for the thread running the request.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Activity activity = (Activity) this.context;
		
		parentOrientation = activity.getResources().getConfiguration().orientation;
		// Each request replaces the orient pair in the shared list.
		PopupAd.appInfoPairs.removeAll(Arrays.asList(new BasicNameValuePair("orient", "l"), new BasicNameValuePair("orient", "p")));
		if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			PopupAd.appInfoPairs.add(new BasicNameValuePair("orient", "l"));
		} else {
			PopupAd.appInfoPairs.add(new BasicNameValuePair("orient", "p"));
		}
		
		parentRotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		
		manager = new AdManager(this.context);
		manager.setTestMode(this.isTestMode);
		manager.setAppInfoPairs(PopupAd.appInfoPairs);
		manager.setKeywords(PopupAd.keywords);
		manager.setInterstitialView(true);
		
		// The request is built before the cache check, so the AdManager setup runs even on a cache
		// hit.
		HttpPost post = manager.serverRequest(this.zoneId);
		
		if (PopupAd.cachedResponse != null) {
			// Cache hit: nothing is sent and the stored body is used as is.
			PopupAd.state = AdState.MNGAdStateLoaded;
			if (PopupAd.autoDisplay) {
				showAd();
			}
			Log.i(TAG, "makeRequest: Using cached content");
			return;
		}
		
		Log.i(TAG, "makeRequest: NOT Using cached content");
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// A system property, so it affects every HttpURLConnection in the process.
			System.setProperty("http.keepAlive", "false");
		}
		URL url;
		HttpURLConnection connection = null;
		try {
			url = post.getURI().toURL();
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			post.getEntity().writeTo(os);
			post.getEntity().writeTo(System.out);
			// On an HTTP error status this throws an IOException, which ends in the failure branch
			// below.
			InputStream is = connection.getInputStream();
			String body = IOUtils.toString(is);
			// A null or empty body, like a failed request, ends in Created and tells the listener.
			if (body != null && !body.isEmpty()) {
				
				PopupAd.cachedResponse = body;
				if (popupAdListener != null) {
					popupAdListener.didCacheInterstitial();
				}
				
				// Trace of a preload: the body is cached, cacheAdImage leaves state Created, a
				// later presentAd starts a task, that task hits the cache, sets Loaded and calls
				// showAd.
				if (PopupAd.state == AdState.MNGAdStatePreLoading) {
					this.cacheAdImage(body);
				} else {
					PopupAd.state = AdState.MNGAdStateLoaded;
					if (PopupAd.autoDisplay) {
						this.showAd();
					}
				}

				// Parsed apart from the state handling above, so invalid JSON only logs and the
				// state set above stands.
				try{
					JSONObject json = new JSONObject(body);
					this.customFrame = json.optString("custom_frame", "");
					if (this.customFrame != null && !this.customFrame.equals("")) {
						new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

							public void onTaskDone(String key, String value) {
								setImageCache(key, value);
							}
							
						}).execute(this.customFrame);
					}
				}catch(JSONException e){
					Log.w(TAG, "Unable to parse response as json. Response: " + PopupAd.cachedResponse);
				}
			} else {
				PopupAd.state = AdState.MNGAdStateCreated;
				if (popupAdListener != null) {
					popupAdListener.didFailToLoad(new Exception("Empty response. No Ad to display."));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			PopupAd.state = AdState.MNGAdStateCreated;
			if (popupAdListener != null) {
				popupAdListener.didFailToLoad(e);
			}
		} finally {
			// Runs on success and on failure, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads the cached response and launches PopupAdActivity; missing keys default to 200 by 200,
	 * orientation "both" and empty URLs.
	 */
	private void showAd() {
    	
    	String html = "";
    	
    	PopupAd.autoDisplay = false;
    	
    	Boolean forceRotate = false;
    	
		Activity activity;
		
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;
		
		String orientation;
		String winUrl = "", clickUrl = "", externalArgs = "";

		
		try{
			if (PopupAd.cachedResponse != null) {
				activity = (Activity)this.context;
				JSONObject json = new JSONObject(PopupAd.cachedResponse);
				html = json.optString("html", "");
				width = json.optInt("width", DEFAULT_WIDTH);
				height = json.optInt("height", DEFAULT_HEIGHT);
				orientation = json.optString("orientation", "both");
				winUrl = json.optString("win_url", "");
				externalArgs = json.optString("external_args", "");
				clickUrl = json.optString("click_url", "");
				this.customFrame = json.optString("custom_frame", "");
				
				int startOrientationScreen = activity.getResources().getConfiguration().orientation;
				
				// For example "landscape" on a portrait screen requests landscape and "portrait"
				// on a landscape screen requests portrait, while "both" or a matching screen
				// leaves the orientation alone.
				boolean needToSetOrientation = (orientation.equals("landscape") && startOrientationScreen != Configuration.ORIENTATION_LANDSCAPE);
				if (needToSetOrientation || orientation.equals("portrait") && startOrientationScreen != Configuration.ORIENTATION_PORTRAIT) {
					forceRotate = true;
					// From here the field holds an ActivityInfo request value, not the
					// Configuration value set in makeRequest, and it is passed on as the
					// orientation extra.
					parentOrientation = (needToSetOrientation ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					activity.setRequestedOrientation(parentOrientation);
				}
				
				// A missing external_args reads as none. A non-JSON one throws here: the listener gets
				// didFailToLoad, yet the html already read still leads to display below.
				JSONObject jsonExternalArgs = new JSONObject(externalArgs.isEmpty() ? "{}" : externalArgs);
		        int vxlCampaignId = jsonExternalArgs.optInt("VXLClientConnectionOptionCampaignId", 0);
		        int vxlInterstitialEnabled = jsonExternalArgs.optInt("VXLInterstitialEnabled",0);
		        
		        // Both values must be positive; missing keys default to 0 and skip the campaign.
		        if (vxlCampaignId > 0 && vxlInterstitialEnabled > 0) {
		            VoxelSDK.prepareCampaign(vxlCampaignId);
		        }
			}

		}catch(JSONException e){
			if(popupAdListener != null) {
				popupAdListener.didFailToLoad(e);
			}
		}
		// Empty when there was no cached response or no html key.
		if (html.length() > 0) {
			PopupAd.state = AdState.MNGAdStateDisplayed;
			// Only the exact lowercase tag counts, so a document that starts with "<html lang=…>"
			// is wrapped again.
			if (!html.contains("<html>")) {
				html = "<html><head>" +
						"<style type=\"text/css\">* {-webkit-tap-highlight-color: transparent;}</style>" +
						"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />" +
						"</head>" +
						"<body style=\"margin:0px;\">" +
						html +
						"</body>" +
						"</html>";
			}

        	Intent intent = new Intent(this.context, PopupAdActivity.class);
        	intent.putExtra("html", html);
        	intent.putExtra("width", width);
			intent.putExtra("height", height);
			intent.putExtra("orientation", parentOrientation);
			intent.putExtra("rotation", parentRotation);
			intent.putExtra("force_rotate", forceRotate);
			intent.putExtra("win_url", winUrl);
			intent.putExtra("external_args", externalArgs);
			intent.putExtra("click_url", clickUrl);
			intent.putExtra("custom_frame", this.customFrame);

			// Cleared so the next presentAd fetches a fresh ad.
			PopupAd.cachedResponse = null;

			if (popupAdListener != null) {
				popupAdListener.willAppear();
			}
			
			manager.increaseSessionDepthCount(this.zoneId);
			//Return result to calling Activity
			
			boolean isActivity = context instanceof Activity;
			
			// Only an Activity context can receive the result code; any other context starts the
			// ad without it.
			if (isActivity) {
				Activity a = (Activity)context;
				a.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
				a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				context.startActivity(intent);
			}
			
			if (forceRotate) {
				// Release the forced orientation once the ad is on screen
				final Runnable unlock = new Runnable() {

					public void run() {
						unlockOrientation();
					}
					
				};
				// The unlock runs on the worker thread six seconds after launch, not on the main
				// thread.
				worker.schedule(unlock, 6, TimeUnit.SECONDS);
			}
		} else {
			
			// Dropping the cache makes the next presentAd send a fresh request.
			PopupAd.state = AdState.MNGAdStateCreated;
			PopupAd.cachedResponse = null;
			
			if(popupAdListener != null) {
				popupAdListener.didFailToLoad(new Exception("HTML Content Empty. Can not display Ad."));
			}
		}
	}

	public static String getSDKVersion() {
		return AdManager.MNG_SDK_VERSION;
	}

	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}

	public void setPopupAdListener(PopupAdListener listener) {
		PopupAd.popupAdListener = listener;
	}
	/**
	 * Resets only the state; the cached response and autoDisplay stay as they are.
	 */
	public void resetState() {
		PopupAd.state = AdState.MNGAdStateCreated;
	}
	
	private void unlockOrientation() {
		Activity activity = (Activity) context;
		// USER hands orientation back to the device and user settings.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Each targeting setter appends one key-value pair to the shared list, which goes out with the
	 * next request.
	 */
	public void setCountry(String country) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("country", country));
	}

	public void setRegion(String region) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("region", region));
	}

	public void setMetro(String metro) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("metro", metro));
	}

	public void setCity(String city) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("city", city));
	}

	public void setZip(String zip) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("zip", zip));
	}

	public void setGender(String gender) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("gender", gender));
	}

	public void setYob(String yob) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("yob", yob));
	}

	public void setUCountry(String uCountry) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("u_country", uCountry));
	}

	public void setUCity(String uCity) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("u_city", uCity));
	}

	public void setUZip(String uZip) {
		PopupAd.appInfoPairs.add(new BasicNameValuePair("u_zip", uZip));
	}

	/**
	 * Replaces the keyword string sent with the next request.
	 */
	public void setKeywords(String keywords) {
		PopupAd.keywords = keywords;
	} 
	
	/**
	 * Takes the src of the first img tag in the response html and caches that image; for '<img
	 * class="a" src="b.png">' group 1 is b.png, and with no match the task gets an empty string.
	 */
	public void cacheAdImage(String response) {
		String imgUrl = "";
		
		try {
			JSONObject json = new JSONObject(response);
			String htmlContent = json.optString("html", "");
			Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
			Matcher matcher = pattern.matcher(htmlContent);
			if (matcher.find()) {
				imgUrl = matcher.group(1);
			}
			new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {

				public void onTaskDone(String key, String value) {
					setImageCache(key, value);
					// If presentAd was called during the preload, the ad is shown once the image
					// is in the map.
					if (PopupAd.autoDisplay) {
						showAd();
					}
				}
				
			}).execute(imgUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, "pre_cache  JSONException: " + e.getMessage());
		} finally {
			// A preload therefore ends in Created even on success, so presentAd starts a task that
			// finds the cached body.
			if (PopupAd.state != AdState.MNGAdStateLoaded) {
				PopupAd.state = AdState.MNGAdStateCreated;	
			}
		}
	}
	
	private void setImageCache(String key, String value) {
		// The first value stored for a key wins; later values for the same key are ignored.
		if (!PopupAd.adImageMap.containsKey(key)) {
			PopupAd.adImageMap.put(key, value);
		}
	}
	
	private String getImageCache(String key) {
		// Returns the stored value, or an empty string when the key is absent.
		return (key != "" && PopupAd.adImageMap.containsKey(key)) ? PopupAd.adImageMap.get(key) : "";
	}
	
}
