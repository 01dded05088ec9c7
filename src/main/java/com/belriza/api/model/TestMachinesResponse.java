/*
 * Turns a server response keyed by datacenter into a flat list of test machines, one for each host
 * and port entry in each datacenter's array. All parsing happens in the constructor. Latency is
 * not in the data; it starts at 0 and is filled in later through setLatency. The list is
 * synchronized so it can be shared across threads.
 */
package com.belriza.api.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestMachinesResponse {

	public static final String TAG = TestMachinesResponse.class.getSimpleName();

	public static class TestMachine {
		private String datacenter;
		private String host;
		private int port;

		private int latency;

		public String getDatacenter() {
			return this.datacenter;
		}

		public String getHost() {
			return this.host;
		}

		public int getPort() {
			return this.port;
		}

		public void setLatency(int latency) {
			this.latency = latency;
		}

		public int getLatency() {
			return this.latency;
		}
	}

	private ServerResponse response;

	private List<TestMachine> testMachines;

	public TestMachinesResponse(ServerResponse response) {
		this.response = response;

		testMachines = Collections.synchronizedList(
				new ArrayList<TestMachine>());

		// A JSON error stops parsing where it occurs and is only logged, so the list keeps the
		// machines added before it.
		try {
			List<String> datacenterKeys = this.getAllDatacenters();
			for (String datacenter : datacenterKeys) {
				JSONArray array = response.getData().getJSONArray(datacenter);
				for (int i = 0; i < array.length(); i++) {
					JSONObject machineObject = array.getJSONObject(i);

					TestMachine testMachine = new TestMachine();
					testMachine.datacenter = datacenter;
					testMachine.host = machineObject.getString("host");
					testMachine.port = machineObject.getInt("port");

					testMachines.add(testMachine);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "Error parsing machines", e);
		}
	}

	public List<TestMachine> getTestMachines() {
		return this.testMachines;
	}

	/**
	 * Every top-level key of the response is taken as a datacenter name.
	 */
	public List<String> getAllDatacenters() {
		return this.response.getAllKeys();
	}
}
