/*
 * Keeps a small queue of campaigns ready to show, fetching them in the background and queuing a
 * campaign only once the images it needs are cached. FetchAdTask requests a campaign from the API
 * client, then starts downloads for static preroll creatives and the app icon. It passes the
 * campaign as each download's reference, so onFetchComplete can tie every finished download back
 * to it. Callers waiting on a campaign id are kept per id, notified when that campaign is added,
 * then dropped.
 */
package com.belriza.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManager implements AssetManager.FetchListener {

	protected interface AdFetchListener {
		public void onAdFetched(CampaignInfo campaignInfo);
	}

	/**
	 * fetch() does nothing once this many campaigns are queued.
	 */
	private static final int NUM_TO_FETCH = 2;

	private static final String TAG = AdManager.class.getSimpleName();

	private List<CampaignInfo> campaigns;

	/**
	 * Listeners waiting on a campaign id; an entry is removed once its campaign is added and its
	 * listeners have been called.
	 */
	private Map<Long, Set<AdFetchListener>> listeners;

	public AdManager() {
		this.campaigns = Collections.synchronizedList(
				new ArrayList<CampaignInfo>());

		this.listeners = Collections.synchronizedMap(
				new HashMap<Long, Set<AdFetchListener>>());
	}

	public void fetch() {
		int numAds = this.campaigns.size();
		if (numAds >= NUM_TO_FETCH) {
			return;
		}

		// The first task parameter is the shortfall, e.g. 2 minus 1 queued gives 1.
		new FetchAdTask().execute(new Long(NUM_TO_FETCH - numAds));
	}

	public void fetch(long campaignId, AdFetchListener listener) {
		// An already queued campaign is reported at once and stays in the queue.
		CampaignInfo campaignInfo = getCampaignById(campaignId, false);
		if (campaignInfo != null) {
			if (listener != null) {
				listener.onAdFetched(campaignInfo);
			}

			return;
		}

		Set<AdFetchListener> listenerList = this.listeners.get(campaignId);
		if (listenerList == null) {
			listenerList = Collections.synchronizedSet(new HashSet<AdFetchListener>());
			this.listeners.put(campaignId, listenerList);
		}

		if (listener != null) {
			listenerList.add(listener);
		}

		// The second parameter makes the task ask for this campaign id; each call starts a new
		// request even if one for the same id is pending.
		new FetchAdTask().execute(new Long(1), campaignId);
	}

	public CampaignInfo getCampaignById(long campaignId, boolean remove) {
		CampaignInfo result = null;
		// The lock is needed because a synchronized list does not guard iteration on its own; the
		// removal below uses the list's own synchronized remove.
		synchronized (this.campaigns) {
			for (CampaignInfo campaignInfo : this.campaigns) {
				if (campaignInfo.getCampaignId() == campaignId) {
					result = campaignInfo;
					break;
				}
			}
		}

		if ((result != null) && remove) {
			this.campaigns.remove(result);
		}

		return result;
	}

	public CampaignInfo getNextAd() {
		if (!hasAd()) {
			this.fetch();
			return null;
		}

		// Removes from the head, so campaigns are shown in the order they were queued.
		return this.campaigns.remove(0);
	}

	public boolean hasAd() {
		return this.campaigns.size() > 0;
	}

	protected void addCampaign(CampaignInfo campaignInfo) {
		if (campaignInfo == null) {
			return;
		}

		// The campaign is queued before listeners run, so a listener can already find it through
		// getCampaignById.
		this.campaigns.add(campaignInfo);

		Set<AdFetchListener> listeners =
				this.listeners.get(campaignInfo.getCampaignId());
		if (listeners == null) {
			return;
		}

		for (AdFetchListener listener : listeners) {
			listener.onAdFetched(campaignInfo);
		}

		this.listeners.remove(campaignInfo.getCampaignId());
	}

	protected void displayedAd(CampaignInfo campaignInfo) {
		if (campaignInfo == null) {
			return;
		}

		VoxelSDK.reportEvent("show_interstitial", campaignInfo);

		// TODO: Schedule cleanups
		for (CampaignInfo.Creative creative : campaignInfo.getCreatives()) {
			// Each creative's file is only marked for deletion at process exit, so it stays on
			// disk until then.
			VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
		}

		// Pre-emptively fetch the next ad
		this.fetch();
	}

	@Override
	public void onFetchComplete(boolean success, AssetManager.FetchItem result) {
		// The reference is the campaign that FetchAdTask passed to fetchItem; downloads without
		// one are ignored.
		CampaignInfo campaignInfo = (CampaignInfo) result.getReference();
		if ((campaignInfo == null) || !result.isSuccess()) {
			return;
		}

		// While an override campaign id is set, only that campaign can be queued.
		if ((VoxelSDK.overrideCampaignId != null) &&
			(campaignInfo.getCampaignId() != VoxelSDK.overrideCampaignId)) {
			Log.d(TAG, "Skipping unrequested campaign " + campaignInfo.getCampaignId());
			return;
		}

		// For a campaign without a static preroll the flag stays true, so its first successful
		// download, such as the app icon, queues it.
		boolean allCreativesFetched = true;
		if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC &&
				campaignInfo.getCreatives().isEmpty()) {
			allCreativesFetched = false;
		}

		// Check to see if all creatives have been cached
		if ((campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC)) {
			// Each finished download marks the creative whose key matches. With two creatives, the
			// first download leaves the second unmarked and stops there; the second download finds
			// both marked and queues the campaign.
			for (CampaignInfo.Creative creative : campaignInfo.getCreatives()) {
				if (creative.getAssetKey().equals(result.getKey())) {
					creative.setCached(true);
				}

				if (!creative.isCached()) {
					allCreativesFetched = false;
					break;
				}
			}
		}

		// A download that completes after the campaign was queued does not queue it again.
		if (allCreativesFetched && !this.campaigns.contains(campaignInfo)) {
			Log.i(TAG, "All creatives fetched for campaign " + campaignInfo.getCampaignId());
			addCampaign(campaignInfo);
		}
	}

	/**
	 * Get voxel ad
	 */
	private class FetchAdTask extends AsyncTask<Long, Void, CampaignInfo> {

		@Override
		protected CampaignInfo doInBackground(Long... params) {
			CampaignInfo campaignInfo;

			try{
				Log.d(TAG, "Fetching voxel ads");

				// Fire off ad request
				Map<String, Object> requestParams = new HashMap<String, Object>();
				// Two parameters mean a specific campaign was requested by fetch(campaignId,
				// listener).
				if (params.length == 2) {
					requestParams.put("campaign_id", params[1]);
				}

				campaignInfo = VoxelSDK.getApiClient().requestAd(requestParams);
			}
			catch (IOException e) {
				Log.w(TAG, "Could not fetch voxel ad", e);
				return null;
			}

			if (campaignInfo == null) {
				return null;
			}

			boolean nothingToFetch = true;

			AssetManager assetManager = VoxelSDK.getAssetManager();

			// Kick off preroll image fetching if it exists
			if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC) {

				for (CampaignInfo.Creative creative : campaignInfo.getCreatives()) {
					// A creative without an image URL gets no download and stays uncached.
					if ((creative.getImageURL() == null) || creative.getImageURL().length() == 0) {
						creative.setCached(false);
					} else {
						assetManager.fetchItem(
								creative.getAssetKey(),
								creative.getImageURL(),
								campaignInfo,
								AdManager.this);

						nothingToFetch = false;
					}
				}
			}

			// Start fetching the app icon
			AppInfo appInfo = campaignInfo.getAppInfo();
			if (appInfo != null) {
				AppIcon appIcon = appInfo.getIcon();
				if ((appIcon != null) && (appIcon.getURL() != null)) {
					assetManager.fetchItem(
							appIcon.getAssetKey(),
							appIcon.getURL(),
							campaignInfo,
							AdManager.this);

					nothingToFetch = false;
				}
			}

			// With no downloads started, onFetchComplete will never run for this campaign, so it
			// is returned for onPostExecute to queue; otherwise queuing is left to the downloads.
			if (nothingToFetch) {
				return campaignInfo;
			}

			return null;
		}

		@Override
		protected void onPostExecute(CampaignInfo result) {
			// Runs on the main thread. A null result means the request failed, returned no
			// campaign, or queuing was left to onFetchComplete.
			if (result != null) {
				addCampaign(result);
			}
		}
	}
}
