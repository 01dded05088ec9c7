package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Receives the start, failure and finish of a streaming session.
 */
public interface SessionListener {
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);

    public void onSessionFailed(int errorCode, String errorMessage);

    /**
     * @param time the session's length in seconds
     */
    public void onSessionFinished(int time);
}
