/*
 * Stand-in for the popup ad servers, on 127.0.0.2, HTTP on port 80 and HTTPS on 443: the bidder
 * (tordetec-bidder.manage.com/2/bid) answers the ad of the POSTed zone from data/bids.json, the
 * error status it names, or an empty body; the tracker (t.dev02.manage.com) records each event;
 * the ad's own URLs serve its images, record win hits and redirect clicks to a landing page. It
 * notes which requests came over HTTPS.
 */
package com.rallavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdWebServer {

  public static final String BIDDER = "tordetec-bidder.manage.com";
  public static final String TRACKER = "t.dev02.manage.com";

  /** The bid requests' bodies, as received. */
  public static final List<String> bids = Collections.synchronizedList(new ArrayList<String>());
  /** The tracker's and the win URL's requests, path and query. */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  public static final List<String> wins = Collections.synchronizedList(new ArrayList<String>());
  /** The requests that came over HTTPS, host, path and query. */
  public static final List<String> secure = Collections.synchronizedList(new ArrayList<String>());

  private static HttpServer server;
  private static HttpsServer tlsServer;
  private static JSONObject zones;

  private AdWebServer() {
  }

  static void start() throws IOException, JSONException, GeneralSecurityException {
    if (server != null) {
      return;
    }
    zones = StandIns.readJson("bids.json").getJSONObject("zones");
    server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
    server.createContext("/", AdWebServer::handle);
    server.setExecutor(StandIns.THREADS);
    server.start();
    tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
    tlsServer.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
    tlsServer.createContext("/", AdWebServer::handle);
    tlsServer.setExecutor(StandIns.THREADS);
    tlsServer.start();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String uri = exchange.getRequestURI().toString();
    if (exchange instanceof HttpsExchange) {
      secure.add(host + uri);
    }
    if (TRACKER.equals(host)) {
      events.add(uri);
      StandIns.reply(exchange, 200, "");
    } else if (path.equals("/2/bid") && exchange.getRequestMethod().equals("POST")) {
      String body = StandIns.readBody(exchange);
      bids.add(body);
      JSONObject ad;
      try {
        ad = zones.optJSONObject(new JSONObject(body).optString("zid"));
      } catch (JSONException e) {
        StandIns.reply(exchange, 400, "");
        return;
      }
      if (ad != null && ad.has("status")) {
        StandIns.reply(exchange, ad.optInt("status"), "");
        return;
      }
      StandIns.reply(exchange, 200, ad == null ? "" : ad.toString());
    } else if (path.equals("/win")) {
      wins.add(uri);
      StandIns.reply(exchange, 200, "ok");
    } else if (path.equals("/click")) {
      exchange.getResponseHeaders().add("Location", "http://" + BIDDER + "/landing?" + query);
      StandIns.reply(exchange, 302, "");
    } else if (path.equals("/landing")) {
      StandIns.reply(exchange, 200, "<html><body>landing</body></html>");
    } else {
      StandIns.serveFile(exchange, path);
    }
  }
}
