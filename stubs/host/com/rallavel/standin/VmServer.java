/*
 * Stand-in for a Voxel VM's stream endpoint, a TCP server on 127.0.0.1: it reads the player's
 * start message, answers the stream size from data/voxel.json and records each line (JSON and
 * touch events) it gets until the player closes. A connection that sends nothing is a latency test.
 */
package com.rallavel.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public final class VmServer {

  /** The start messages, one a session. */
  public static final List<String> starts = Collections.synchronizedList(new ArrayList<String>());
  /** Every later line, in order. */
  public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

  private static ServerSocket serverSocket;
  private static String streamSize;

  private VmServer() {
  }

  public static int port() {
    return serverSocket.getLocalPort();
  }

  static void start() throws IOException, JSONException {
    if (serverSocket != null) {
      return;
    }
    streamSize = StandIns.readJson("voxel.json").getJSONObject("stream").toString();
    serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    StandIns.THREADS.execute(() -> {
      while (true) {
        try {
          Socket socket = serverSocket.accept();
          StandIns.THREADS.execute(() -> serve(socket));
        } catch (IOException e) {
          return;
        }
      }
    });
  }

  private static void serve(Socket socket) {
    try (Socket s = socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String start = in.readLine();
      if (start == null) {
        return;
      }
      starts.add(start);
      OutputStream out = s.getOutputStream();
      out.write((streamSize + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        received.add(line);
      }
    } catch (IOException e) {
      // the player went away
    }
  }
}
