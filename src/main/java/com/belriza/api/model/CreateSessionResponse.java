/*
 * Exposes the fields of a session-creation reply, wrapping the nested app and campaign objects in
 * their model classes, or returning null when either is absent.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class CreateSessionResponse {

	private ServerResponse response;
	private JSONWrapper data;

	public CreateSessionResponse(ServerResponse response) {
		this.response = response;
		// The data is read at construction, so the response passed in must not be null.
		this.data = response.getData();
	}

	public String getHost() {
		return this.data.getString("host");
	}

	public int getStartPort() {
		return this.data.getInt("start_port");
	}
	
	public long getSessionId() {
		return this.data.getLong("session_id");
	}
	
	public String getSessionToken() {
		return this.data.getString("session_token");
	}

	public String getEndUserId() {
		return this.data.getString("end_user_id");
	}

	/**
	 * A new AppInfo is built on each call, so width and height set on one instance are not kept.
	 */
	public AppInfo getAppInfo() {
		JSONWrapper appData = this.data.getObject("app");
		if (appData == null) {
			return null;
		}
		
		return new AppInfo(appData);
	}

	public CampaignInfo getCampaignInfo() {
		JSONWrapper campaignData = this.data.getObject("campaign");
		if (campaignData == null) {
			return null;
		}
		
		return new CampaignInfo(campaignData);
	}

	public ServerResponse getResponse(){
		return response;
	}

	public boolean isSuccess() {
		if(response == null){
			return false;
		}
		return response.isSuccess();
	}
}
