/*
 * Stand-in for the latency tester of Voxel's native library libvxlnative, which can't be had: a
 * Robolectric shadow of ConnectionMonitor's natives. A test times a TCP connect to the test
 * machine and reports the milliseconds (at least 1), or 0 when the connect fails.
 */
package com.rallavel.standin;

import com.belriza.sdk.ConnectionMonitor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ConnectionMonitor.class)
public class ShadowConnectionMonitor {

  private static final int CONNECT_TIMEOUT = 2000;

  // One tester thread, so results reach the monitor one at a time, as the library's callbacks do.
  private static final ExecutorService TESTER = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "vxl-latency-test");
    thread.setDaemon(true);
    return thread;
  });
  private static final AtomicInteger lastId = new AtomicInteger();

  @RealObject
  private ConnectionMonitor monitor;

  @Implementation
  protected int native_cm_latency_test(String datacenter, String host, int port) {
    TESTER.execute(() -> {
      int latency;
      long start = System.nanoTime();
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        latency = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
      } catch (IOException e) {
        latency = 0;
      }
      monitor.onLatencyTestComplete(datacenter, host, latency);
    });
    return lastId.incrementAndGet();
  }

  @Implementation
  protected void native_cm_latency_destroy(int id) {
  }
}
