/*
 * Stand-in for the streaming player of Voxel's native library libvxlnative, which can't be had: a
 * Robolectric shadow of PlayerEngine's natives. It is a TCP client of the VM: it sends the
 * connection message, reads the stream size line and reports it, then the first frame; JSON and
 * touch events go to the VM a line each. GL calls draw nothing.
 */
package com.rallavel.standin;

import com.belriza.api.model.CVMEvent;
import com.belriza.sdk.PlayerEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PlayerEngine.class)
public class ShadowPlayerEngine {

  @RealObject
  private PlayerEngine engine;

  private String connectionMessage;
  private Socket socket;
  private Writer out;

  @Implementation
  protected long native_player_init(String nativeParams) {
    // A fixed handle; every other native in this stub ignores nativePointer.
    return 1;
  }

  @Implementation
  protected void native_player_set_connection_message(long nativePointer, String jsonMessage) {
    connectionMessage = jsonMessage;
  }

  @Implementation
  protected void native_player_connect(long nativePointer, String host, int port, String sessionToken) {
    try {
      socket = new Socket(host, port);
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      send(connectionMessage);
      // Blocks the calling thread until the VM sends its first line; if the VM closes the
      // connection first, readLine gives null and onStreamInfoReceived gets that null.
      String streamInfo = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      engine.onStreamInfoReceived(streamInfo);
      engine.onRenderReady();
    } catch (IOException e) {
      engine.onSessionFailed(PlayerEngine.ErrorCode.WEBSOCKET_CONNECT.ordinal(), e.toString());
    }
  }

  @Implementation
  protected void native_send_json(long nativePointer, String jsonMessage) {
    send(jsonMessage);
  }

  @Implementation
  protected void native_send_event(long nativePointer, CVMEvent event, boolean reliable) {
    // The library reads the event's fields directly, as JNI does.
    try {
      JSONArray touches = new JSONArray();
      Object touchEvent = ReflectionHelpers.getField(event, "touchEvent");
      for (Object touch : (List<?>) ReflectionHelpers.getField(touchEvent, "touches")) {
        JSONObject json = new JSONObject();
        for (String field : new String[] {"index", "x", "y", "pressure", "radius", "type"}) {
          json.put(field, ReflectionHelpers.getField(touch, field));
        }
        touches.put(json);
      }
      send(new JSONObject()
          .put("type", (Object) ReflectionHelpers.getField(event, "type"))
          .put("sequence", (Object) ReflectionHelpers.getField(event, "sequence"))
          .put("timestamp", (Object) ReflectionHelpers.getField(event, "timestamp"))
          .put("reliable", reliable)
          .put("touches", touches).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected void native_player_disconnect(long nativePointer) {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }

  @Implementation
  protected void native_player_destroy(long nativePointer) {
  }

  @Implementation
  protected void native_gl_render(long nativePointer) {
  }

  @Implementation
  protected void native_gl_resize(long nativePointer, int width, int height, int marginLeft, int marginTop, int rotation) {
  }

  @Implementation
  protected void native_gl_set_blur_enabled(long nativePointer, boolean enabled) {
  }

  private void send(String line) {
    try {
      out.write(line + "\n");
      out.flush();
    } catch (IOException e) {
      // A failed write is reported to the engine as a disconnect instead of being thrown to the
      // caller.
      engine.onStreamDisconnected();
    }
  }
}
