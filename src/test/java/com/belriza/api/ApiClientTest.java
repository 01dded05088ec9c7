package com.belriza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.CheckCapacityResponse;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.sdk.VoxelAppConfig;
import com.rallavel.standin.StandIns;
import com.rallavel.standin.VmServer;
import com.rallavel.standin.VoxelApiServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

  /**
   * Each test gets a client with a fixed token and device id; only the secret varies, so a wrong
   * one can be tried.
   */
  private static ApiClient client(String secret) {
    ApiClient client = new ApiClient();
    client.setToken("YOUR_VOXEL_APP_ID");
    client.setSecretKey(secret);
    client.setDeviceId("device-1");
    return client;
  }

  private static String lastRequest() {
    return VoxelApiServer.requests.get(VoxelApiServer.requests.size() - 1);
  }

  /**
   * Builds a map from alternating keys and values in insertion order; that order does not reach
   * the URL, since signing sorts the pairs.
   */
  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void everyCallReachesTheApiSignedWithItsParameters() throws Exception {
    StandIns.start();
    ApiClient client = client("YOUR_VOXEL_APP_SECRET");

    assertTrue(client.register("machine-1", map("model", "robolectric", "screen", map("width", 1080))).isSuccess());
    // Worked order: machine[model] and machine[screen][width] sort before machine_id because '['
    // is below '_', and the nested screen map flattens into two bracket levels.
    assertTrue(lastRequest(), lastRequest().startsWith("POST /api/machines/register?device_id=device-1&"
        + "machine%5Bmodel%5D=robolectric&machine%5Bscreen%5D%5Bwidth%5D=1080&machine_id=machine-1&platform=android&token="));

    assertEquals(3, client.getTestMachines().getTestMachines().size());
    CheckCapacityResponse capacity = client.getCheckCapacity(new String[] {"us-east", "eu-west"}, "phone");
    // A String array goes out as one datacenter[] pair per element, in array order.
    assertTrue(lastRequest().contains("datacenter%5B%5D=us-east&datacenter%5B%5D=eu-west&"));
    assertEquals(12, capacity.getCapacity("us-east"));
    // A datacenter that the answer does not list reads as capacity 0.
    assertEquals(0, capacity.getCapacity("ap-south"));

    assertEquals(102, client.requestAd(map("campaign_id", 102L)).getCampaignId());
    assertTrue(lastRequest().contains("store=google_play"));

    VoxelAppConfig config = new VoxelAppConfig();
    config.setCampaignId(101);
    config.setDatacenters(Arrays.asList("eu-west", "us-east"));
    config.setRecordTouchEvent(true);
    CreateSessionResponse session = client.createSession(config);
    assertTrue(session.isSuccess());
    // The config's datacenter list, unlike an array parameter, is sent as one comma-joined value,
    // with the comma encoded as %2C.
    assertTrue(lastRequest().contains("campaign_id=101&datacenter=eu-west%2Cus-east&"));
    assertTrue(lastRequest().contains("record_touch_event=true"));
    assertEquals(VmServer.port(), session.getStartPort());
    assertEquals("Tank Duel", session.getAppInfo().getName());
    assertEquals(101, session.getCampaignInfo().getCampaignId());

    client.updateSessionMetrics(session.getSessionId(), session.getSessionToken(), true, map("connect_delay_api", 12));
    // Metrics go by PUT to the session's own path, with the metric names as query parameters.
    assertTrue(lastRequest().startsWith("PUT /app_sessions/" + session.getSessionId() + "/update_metric?connect_delay_api=12&"));
    client.logSessionEvent(session.getSessionId(), session.getSessionToken(), map("name", "connecting to VM"));
    assertTrue(lastRequest().contains("data%5Bname%5D=connecting+to+VM&"));
    client.reportEvent(map("event", "show_interstitial", "campaign_id", 101L));
    assertTrue(lastRequest().startsWith("POST /ad_server/report?campaign_id=101&device_id=device-1&event=show_interstitial&"));
  }

  @Test
  public void refusedAnswersAreFailedResponsesNotExceptions() throws Exception {
    StandIns.start();
    ApiClient client = client("wrong-secret");
    ServerResponse response = client.callJSONAPI(ApiClient.HTTPMethod.GET, "/api/machines/check_capacity", null);
    assertEquals(401, response.getStatusCode());
    assertFalse(response.isSuccess());
    assertNull(response.getData());
    assertTrue(client.getTestMachines().getTestMachines().isEmpty());
    // Refusals come back as an empty list and a null ad.
    assertNull(client.requestAd());

    // An unknown campaign: a failed session.
    VoxelAppConfig config = new VoxelAppConfig();
    config.setCampaignId(999);
    assertFalse(client("YOUR_VOXEL_APP_SECRET").createSession(config).isSuccess());
  }

  @Test
  public void urlsAreSignedOverThePathAndTheSortedQuery() throws Exception {
    ApiKeystore keys = new ApiKeystore() {
      public String getToken() { return "tok"; }
      public String getSecretKey() { return "sec"; }
    };
    List<String> list = Arrays.asList("b", "a");
    // Mixes a plain value, a list, a primitive array and a nested map to cover each branch of
    // addPairs.
    String url = AuthHelper.getSignedUrl(keys, "https://h:443", "/p", map(
        "z", "x y", "list", list, "array", new int[] {2, 1}, "nested", Collections.singletonMap("k", "v&w")));
    // Sorted by raw name: array, list, nested, token, z. Values within one array or list keep
    // their order, and the '&' inside a value becomes %26.
    String query = "array%5B%5D=2&array%5B%5D=1&list%5B%5D=b&list%5B%5D=a&nested%5Bk%5D=v%26w&token=tok&z=x+y";

    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("sec".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    StringBuilder signature = new StringBuilder();
    for (byte b : mac.doFinal(("/p?" + query).getBytes(StandardCharsets.UTF_8))) {
      signature.append(String.format("%02x", b));
    }
    assertEquals("https://h:443/p?" + query + "&signature=" + signature, url);
  }
}
