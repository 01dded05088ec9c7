/*
 * Starts the stand-in servers of this machine (see README): the ad web server on 127.0.0.2, ports 80
 * and 443 (bidder, tracker, ad files and URLs), the Voxel API on 127.0.0.1:443 and the Voxel VM.
 * Host names reach them through the run's JVM hosts file. Their data lies in stubs/host/data.
 */
package com.rallavel.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandIns {

  static final File DATA = new File("stubs/host/data");

  static final ExecutorService THREADS = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "stand-in");
    thread.setDaemon(true);
    return thread;
  });

  private StandIns() {
  }

  public static synchronized void start() {
    try {
      VmServer.start();
      AdWebServer.start();
      VoxelApiServer.start();
    } catch (IOException | JSONException | GeneralSecurityException e) {
      throw new IllegalStateException("stand-in servers did not start", e);
    }
  }

  /**
   * The run's test certificate, which names every fixed host of the app.
   */
  static SSLContext tls() throws IOException, GeneralSecurityException {
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    return tls;
  }

  static JSONObject readJson(String name) throws IOException, JSONException {
    return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Answers a GET for a file under data/www, or 404.
   */
  static void serveFile(HttpExchange exchange, String path) throws IOException {
    File file = new File(new File(DATA, "www"), path);
    if (!path.contains("..") && file.isFile()) {
      reply(exchange, 200, Files.readAllBytes(file.toPath()));
    } else {
      reply(exchange, 404, "");
    }
  }

  static String readBody(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }
}
