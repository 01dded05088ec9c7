package com.belriza.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Voxel SDK entry point, allows configuring the sdk and setting an access token and secret, displaying interstitial
 * ads and creating app views.
 *
 */
public class VoxelSDK {
    /**
     * The Voxel SDK version
     */
    public static final String VERSION = "1.3.5";

    private static final String TAG = VoxelSDK.class.getSimpleName();

    private static ApiClient apiClient;

    private static ConnectionMonitor connectionMonitor;

    private static AssetManager assetManager;

    private static AdManager adManager;

    private static Context appContext;

    protected static Long overrideCampaignId;

    private static boolean isInitialized = false;

    private static boolean hasNativeLib = false;

    static {
        // If the native library fails to load, hasNativeLib stays false. initialize() then returns
        // early, and every checkInitialization() call fails.
        try {
            System.loadLibrary("vxlnative");
            hasNativeLib = true;
        } catch (UnsatisfiedLinkError ex) {
        }
    }

    /**
     * Initialize the Voxel SDK, this must be called before using most sdk functions.
     * @param context
     *      The current Android application context.
     * @param token
     *      The public token for authenticating to the Voxel API.
     * @param secret
     *      The private secret for authenticating to the Voxel API.
     */
    public static void initialize(Context context, String token, String secret) {
        // The first successful call wins. Later tokens and secrets are ignored until reset().
        if (isInitialized) {
            return;
        }

        if (!hasNativeLib) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
            Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
            Log.e(TAG, "----------------------------------------------------");
            return;
        }

        isInitialized = true;

        // The application context is kept in a static field, not the passed context, so no
        // Activity is held after it finishes.
        appContext = context.getApplicationContext();

        apiClient = new ApiClient();
        apiClient.setToken(token);
        apiClient.setSecretKey(secret);

        String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        apiClient.setDeviceId(deviceId);
        apiClient.setVersion(VERSION);

        // Package name for Android is similar to bundle ID for iOS
        apiClient.setBundleId(appContext.getPackageName());

        connectionMonitor = new ConnectionMonitor();
        connectionMonitor.startMonitoring(appContext);

        File cacheDir = new File(appContext.getCacheDir(), "vxl_assets");

        // If the constructor throws, assetManager stays null. If fetchStaticAssets throws, the
        // manager exists but holds no fetched assets.
        try {
            assetManager = new AssetManager(cacheDir);
            assetManager.fetchStaticAssets();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not initialize assets");
        }

        adManager = new AdManager();
        adManager.fetch();
    }

    public static boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");

            return false;
        }

        return true;
    }

    /**
     * This clears all state so that initialize() can run again with new credentials.
     */
    protected static void reset() {
        isInitialized = false;

        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
        overrideCampaignId = null;
    }

    /**
     * Prepares the SDK to show the next ad in the queue and checks connectivity.
     */
    public static void prepare() {
        if (!checkInitialization()) {
            return;
        }

        adManager.fetch();
        connectionMonitor.checkConnectivity();
    }

    /**
     * Prepares the SDK to display a particular campaign and checks connectivity.
     */
    public static void prepareCampaign(long campaignId) {
        if (!checkInitialization()) {
            return;
        }

        connectionMonitor.checkConnectivity();
        adManager.fetch(campaignId, null);
    }

    /**
     * Determine whether the device can currently run a session. If not, a new
     * connectivity check is triggered.
     *
     * @see ConnectionMonitor
     * @see ConnectionMonitor#checkConnectivity()
     *
     * @return
     *      true if a session can be run.
     */
    public static boolean canRunSession() {
        if (!checkInitialization()) {
            return false;
        }

        // When not connectable, this returns false at once and only starts a new check, so callers
        // must ask again later.
        if (connectionMonitor.isConnectable()) {
            return true;
        }

        connectionMonitor.checkConnectivity();

        return false;
    }

    /**
     * Determine whether an ad can be displayed in {@link #displayInterstitial}.
     *
     * If no ad is loaded yet, a new ad will be fetched.
     * @return
     *      true if an ad session can be displayed.
     */
    public static boolean canDisplayAd() {
        if (!canRunSession()) {
            return false;
        }

        // This returns true even without a loaded ad. The fetch started here may not finish before
        // display, and a null campaign makes displayInterstitial return false.
        if (!adManager.hasAd()) {
            adManager.fetch();
        }

        return true;
    }

    public static interface AdListener {
        /**
         * Callback that will be called when an ad is displayed.
         */
        public abstract void onAdDisplayed();
        /**
         * Callback that will be called when an ad is closed.
         */
        public abstract void onAdFinished();
    }

    /**
     * Displays the next qualifying ad in the queue as a full screen interstitial.
     *
     * @param context
     *      The current Android application context.
     */
    public static boolean displayInterstitial(Context context) {
        // The cast picks the StateListener overload, because a bare null would be ambiguous
        // between the two listener types.
        return VoxelSDK.displayInterstitial(context, (VoxelAppDialog.StateListener) null);
    }

    /**
     * Displays the next qualifying ad in the queue as a full screen interstitial.
     *
     * @param context
     *      The current Android application context.
     * @param onAdAction
     *      {@link AdListener AdListener} to listen for the ad being displayed and finished.
     */
    public static boolean displayInterstitial(Context context, final AdListener onAdAction) {
        // A null AdListener is passed on as a null StateListener. Returning false keeps the
        // dialog's default finish action.
        boolean displayed = VoxelSDK.displayInterstitial(context, onAdAction == null ? null : new VoxelAppDialog.StateListener() {
            @Override
            public void onSessionStarted() { }
            @Override
            public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int error) {
                onAdAction.onAdFinished();

                return false;
            }
        });

        // onAdDisplayed fires right after a successful show, not when the remote session starts.
        if (displayed && onAdAction != null) {
            onAdAction.onAdDisplayed();
        }

        return displayed;
    }

    /**
     * Displays the next qualifying ad in the queue as a full screen interstitial.
     *
     * <pre>
     * {
     *     void onSessionStarted();
     *     // return true to prevent default action
     *     boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int error);
     * }
     * </pre>
     *
     * @param context
     *      The current Android application context.
     * @param onSessionAction
     *      {@link VoxelAppDialog.StateListener StateListener} to listen for session events, including session finished.
     */
    public static boolean displayInterstitial(Context context, VoxelAppDialog.StateListener onSessionAction) {
        if (!VoxelSDK.checkInitialization()) {
            return false;
        }

        return VoxelSDK.displayInterstitial(context, adManager.getNextAd(), onSessionAction);
    }

    /**
     * Displays a specified ad in a full screen interstitial,
     * reporting callbacks to the {@link VoxelAppDialog.StateListener StateListener}.
     *
     * <pre>
     * {
     *     void onSessionStarted();
     *     // return true to prevent default action
     *     boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int error);
     * }
     * </pre>
     *
     * @param context
     *      The current Android application context.
     * @param campaignId
     *      Voxel Campaign ID number
     * @param onSessionAction
     *      {@link VoxelAppDialog.StateListener StateListener} to listen for session events, including session finished.
     */
    public static void displayInterstitial(final Context context, final long campaignId, final VoxelAppDialog.StateListener onSessionAction) {
        if (!VoxelSDK.checkInitialization()) {
            return;
        }

        adManager.fetch(campaignId, new AdManager.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo info) {
                // The fetch completes asynchronously. Showing a dialog over an Activity that is
                // finishing would fail, so the ad is dropped.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }

                VoxelSDK.displayInterstitial(context, info, onSessionAction);
            }
        });
    }

    protected static boolean displayInterstitial(Context context, CampaignInfo campaign, VoxelAppDialog.StateListener listener) {
        if (!checkInitialization()) {
            return false;
        } else if (campaign == null) {
            return false;
        } else {
            try {
                if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                    VoxelStaticPreroll preroll;
                    try {
                        preroll = new VoxelStaticPreroll(context, campaign);
                    } catch (FileNotFoundException e) {
                        // If preroll files are missing, the call returns false and the ad is not
                        // marked as displayed.
                        return false;
                    }

                    preroll.setStateListener(listener);
                    preroll.show();
                } else {
                    // The cast holds because createSessionDialog builds a VoxelAppDialogImpl, and
                    // initialization was already checked above.
                    VoxelAppDialogImpl session = (VoxelAppDialogImpl) VoxelSDK.createSessionDialog(context, campaign.getCampaignId());
                    session.setStateListener(listener);
                    if (campaign.getPrerollType() == CampaignInfo.PrerollType.BLURRED_APP) {
                        session.showBlurredPreroll(campaign);
                    } else {
                        session.show();
                    }
                }

                // The ad is marked displayed only after show() returns. A BadTokenException skips
                // this step.
                adManager.displayedAd(campaign);

                return true;
            } catch (WindowManager.BadTokenException e){
                Log.e(TAG, "Could not display interstitial after parent activity is not active", e);
                return false;
            }
        }
    }

    /**
     * Creates a new {@link VoxelAppDialog Dialog} to display the specified campaign.
     * The user must call {@code show()} to display the app view.
     *
     * @param context
     *      The current Android application context.
     * @param campaignId
     *      The Voxel campaign ID to create a session for.
     * @return
     *      A {@link VoxelAppDialog Dialog} that contains an app view to display the specified campaign.
     *      {@code show()} must be called before the app's session can begin.
     */
    public static VoxelAppDialog createSessionDialog(Context context, long campaignId) {
        VoxelAppConfig appconfig = new VoxelAppConfig();
        appconfig.setCampaignId(campaignId);

        return createSessionDialog(context, appconfig);
    }

    /**
     * Creates a new {@link VoxelAppDialog Dialog} to display the specified fully configured campaign session.
     * The user must call {@code show()} to display the app view.
     *
     * @param context
     *      The current Android application context.
     * @param appconfig
     *      The configuration of the session to create a VoxelAppView for.
     * @return
     *      A {@link VoxelAppDialog Dialog} that contains an app view to display the specified session.
     *      {@code show()} must be called before the app's session can begin.
     */
    public static VoxelAppDialog createSessionDialog(Context context, VoxelAppConfig appconfig) {
        if (!checkInitialization()) {
            return null;
        }

        VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(context);
        dialog.setAppConfig(appconfig);

        return dialog;
    }
    
    /**
     * This returns null before a successful initialize() and after reset().
     */
    protected static ApiClient getApiClient() {
        if (!checkInitialization()) {
            return null;
        } 

        return apiClient;
    }

    /**
     * These getters skip the initialization check and return null before initialize().
     */
    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    /**
     * Gets the asset manager that can be used for fetching assets from
     * the campaign.
     *
     * @return AssetManager for campaign
     */
    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static void reportEvent(String eventName, CampaignInfo campaign) {
        reportEvent(eventName, campaign, null);
    }

    protected static void reportEvent(String eventName, CampaignInfo campaign, Map<String, Object> eventData) {
        Map<String, Object> baseData = new HashMap<String, Object>();
        if (eventData != null) {
            baseData.putAll(eventData);
        }

        // These keys are put after the caller's data, so they override any entries with the same
        // name.
        baseData.put("event", eventName);
        if (campaign != null) {
            baseData.put("campaign_id", campaign.getCampaignId());
        }
        baseData.put("form_factor", Config.getFormFactor());

        new ReportEventTask().execute(baseData);
    }

    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Object>... arg) {
            // This guards the varargs call with no arguments.
            if (arg.length == 0) {
                return null;
            }

            Map<String, Object> eventData = arg[0];

            VoxelSDK.getApiClient().reportEvent(eventData);

            return null;
        }
    }
}
