/*
 * Stand-in for the Voxel API (https://sdk-host.example, on 127.0.0.1:443 with the run's test
 * certificate). It refuses a request whose token is unknown or whose signature (hex HMAC-SHA256 of
 * path and query under the token's secret) is wrong, answers from data/voxel.json, keeps the
 * sessions it opens, serves the static and creative images, and records every signed request.
 */
package com.rallavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoxelApiServer {

  /** Each signed request that was accepted: "METHOD path?query" without the signature. */
  public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /** The campaign that request_ad serves when none is asked for. */
  public static volatile long defaultCampaign;

  private static final Pattern SESSION_PATH = Pattern.compile("/app_sessions/(\\d+)/(update_metric|log_event)");

  private static HttpsServer server;
  private static JSONObject data;
  private static final AtomicLong lastSession = new AtomicLong(5000);
  private static final Map<Long, String> sessionTokens = Collections.synchronizedMap(new HashMap<Long, String>());

  private VoxelApiServer() {
  }

  static void start() throws IOException, JSONException, GeneralSecurityException {
    if (server != null) {
      return;
    }
    data = StandIns.readJson("voxel.json");
    defaultCampaign = data.getLong("default_campaign");
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (JSONException | GeneralSecurityException e) {
        StandIns.reply(exchange, 500, e.toString());
      }
    });
    server.setExecutor(StandIns.THREADS);
    server.start();
  }

  private static void handle(HttpExchange exchange) throws IOException, JSONException, GeneralSecurityException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    if (method.equals("GET") && (path.startsWith("/static/") || path.startsWith("/files/"))) {
      StandIns.serveFile(exchange, path);
      return;
    }

    String query = exchange.getRequestURI().getRawQuery();
    int signatureAt = query == null ? -1 : query.lastIndexOf("&signature=");
    if (signatureAt < 0) {
      StandIns.reply(exchange, 401, "{\"error\":\"unsigned\"}");
      return;
    }
    String unsigned = query.substring(0, signatureAt);
    Map<String, String> params = parse(unsigned);
    String secret = data.getJSONObject("keys").optString(params.get("token"), null);
    if (secret == null || !hmac(secret, path + "?" + unsigned).equals(query.substring(signatureAt + "&signature=".length()))) {
      StandIns.reply(exchange, 401, "{\"error\":\"bad signature\"}");
      return;
    }
    requests.add(method + " " + path + "?" + unsigned);

    JSONObject campaigns = data.getJSONObject("campaigns");
    Matcher session = SESSION_PATH.matcher(path);
    if (path.equals("/api/machines/test_machines")) {
      answer(exchange, data.getJSONObject("test_machines").toString().replace("\"${vm_port}\"", String.valueOf(VmServer.port())));
    } else if (path.equals("/api/machines/check_capacity") || path.equals("/api/machines/register")) {
      answer(exchange, data.getJSONObject(path.substring(path.lastIndexOf('/') + 1)).toString());
    } else if (path.equals("/ad_server/request_ad")) {
      String id = params.containsKey("campaign_id") ? params.get("campaign_id") : String.valueOf(defaultCampaign);
      JSONObject campaign = campaigns.optJSONObject(id);
      StandIns.reply(exchange, campaign == null ? 404 : 200, campaign == null ? "{}" : campaign.toString());
    } else if (path.equals("/ad_server/report")) {
      answer(exchange, "{}");
    } else if (path.equals("/app_sessions.json") && method.equals("POST")) {
      JSONObject campaign = campaigns.optJSONObject(String.valueOf(params.get("campaign_id")));
      if (campaign == null) {
        StandIns.reply(exchange, 404, "{\"error\":\"no such campaign\"}");
        return;
      }
      long id = lastSession.incrementAndGet();
      String token = "session-" + id + "-" + Long.toHexString(System.nanoTime());
      sessionTokens.put(id, token);
      answer(exchange, new JSONObject()
          .put("host", "sdk-host.example")
          .put("start_port", VmServer.port())
          .put("session_id", id)
          .put("session_token", token)
          .put("app", campaign.getJSONObject("app"))
          .put("campaign", campaign).toString());
    } else if (session.matches() && method.equals("PUT")) {
      boolean known = params.get("session_token") != null
          && params.get("session_token").equals(sessionTokens.get(Long.parseLong(session.group(1))));
      StandIns.reply(exchange, known ? 200 : 403, "{}");
    } else {
      StandIns.reply(exchange, 404, "{}");
    }
  }

  private static void answer(HttpExchange exchange, String json) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    StandIns.reply(exchange, 200, json);
  }

  /**
   * The decoded parameters; of a repeated name (a list) the last value.
   */
  private static Map<String, String> parse(String query) {
    Map<String, String> params = new HashMap<String, String>();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private static String hmac(String secret, String message) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
