/*
 * Passes GLSurfaceView draw and resize calls on to the owning GameView. On every surface creation,
 * it instead has native code restore its GL state. JniApp.initNativeLib must have run before the
 * first surface is created.
 */
package com.telrobex.app;

import android.opengl.GLSurfaceView;

import com.telrobex.JniApp;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

  private GameView view;

  public GameRenderer(GameView view) {
    this.view = view;
  }

  public void onDrawFrame(GL10 gl) {
    view.onDrawFrame(gl);
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    view.onSurfaceChanged(gl, width, height);
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // OpenGL context was created or recreated, always restore it
    JniApp.log("GameRenderer.onSurfaceCreated");
    JniApp.restoreGlContext();
  }
}
