package com.velvovik.colormeter;

import app.ui.AppConfig;
import app.ui.KillProcessClickListener;
import app.ui.LayoutCallback;
import app.ui.OpenSettingsClickListener;
import app.ui.SampleListener;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview. It opens the camera when its surface is there, reports the average colour of the
 * centre sample of each live preview frame (NV21) and keeps the last frame for a snapshot.
 */
public class CameraState extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
  public enum PreviewMode {
    LIVE, SNAPSHOT;
  }

  public final Context context;
  public PreviewMode previewMode = PreviewMode.LIVE;
  public Bitmap previewBitmap;
  public Camera camera;
  public boolean surfaceReady;
  public byte[] lastFrame;
  public int frameWidth, frameHeight;
  public SampleListener listener;
  public LayoutCallback layoutCallback;

  public CameraState(Context context) {
    super(context);
    this.context = context;
    getHolder().addCallback(this);
  }

  public Rect getFrameRect() {
    return new Rect(0, 0, getWidth(), getHeight());
  }

  /**
   * Starts the preview; a camera that can't be opened (Camera.open() gives null when there is no
   * back camera) leads to a dialog offering the app's settings or exit.
   */
  public void openCamera() {
    try {
      camera = Camera.open();
      Camera.Size size = camera.getParameters().getPreviewSize();
      // The frame size must be known before the first frame, since onPreviewFrame and pixel index
      // by it.
      frameWidth = size.width;
      frameHeight = size.height;
      camera.setPreviewDisplay(getHolder());
      // The callback is set before startPreview so that the first frame is already reported.
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (IOException | RuntimeException e) {
      // Frees a camera opened before the failure, so a later open does not find it taken.
      releaseCamera();
      new AlertDialog.Builder(context)
            .setMessage(R.string.camera_error)
            .setPositiveButton(R.string.settings, new OpenSettingsClickListener(this))
            .setNegativeButton(R.string.exit, new KillProcessClickListener())
            .show();
    }
  }

  public void releaseCamera() {
    if (camera != null) {
      // Clearing the callback first stops frames from arriving for a released camera. camera =
      // null is what onResume tests.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    openCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    layoutCallback.onBoundsChanged(getFrameRect());
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    releaseCamera();
    layoutCallback.onReset();
  }

  /**
   * Live frames report the average of the centre square, AppConfig.sampleSize pixels wide (the
   * AppConfig that DrawView made).
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Stored even when not live, so lastFrame is always the newest frame.
    lastFrame = data;
    if (previewMode != PreviewMode.LIVE || listener == null) {
      return;
    }
    // sampleSize must run from 1 to the frame's smaller side; 0 divides by zero below. Example:
    // 640x480 with size 10 samples x 315..324 and y 235..244.
    int size = AppConfig.instance.sampleSize;
    int left = frameWidth / 2 - size / 2;
    int top = frameHeight / 2 - size / 2;
    int sumR = 0, sumG = 0, sumB = 0;
    for (int y = top; y < top + size; y++) {
      for (int x = left; x < left + size; x++) {
        int pixel = pixel(data, x, y);
        sumR += Color.red(pixel);
        sumG += Color.green(pixel);
        sumB += Color.blue(pixel);
      }
    }
    // Integer division truncates each average.
    listener.setSampleAverage(sumR / (size * size), sumG / (size * size), sumB / (size * size));
  }

  /**
   * The last frame as an ARGB bitmap.
   */
  public Bitmap frameBitmap() {
    int[] pixels = new int[frameWidth * frameHeight];
    for (int y = 0; y < frameHeight; y++) {
      for (int x = 0; x < frameWidth; x++) {
        pixels[y * frameWidth + x] = pixel(lastFrame, x, y);
      }
    }
    return Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
  }

  /**
   * One NV21 pixel as ARGB: the luma plane, then V and U interleaved for each 2x2 block.
   */
  public final int pixel(byte[] nv21, int x, int y) {
    int luma = nv21[y * frameWidth + x] & 0xFF;
    // The chroma plane follows the width*height luma bytes. One chroma row serves two luma rows,
    // and x & ~1 picks the pair's even column: V there, U after it. Example: width 4, height 2,
    // pixel (3, 1) gives luma at 7, V at 10, U at 11.
    int chroma = frameWidth * frameHeight + (y / 2) * frameWidth + (x & ~1);
    int v = (nv21[chroma] & 0xFF) - 128;
    int u = (nv21[chroma + 1] & 0xFF) - 128;
    // Full-range YCbCr to RGB. Example: Y 82, U 90, V 240 gives (239, 15, 15), #EF0F0F.
    return Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344136f * u - 0.714136f * v), clamp(luma + 1.772f * u));
  }

  private static int clamp(float value) {
    // Rounds before clamping: 255.6 becomes 256, then 255, and -0.4 becomes 0.
    return Math.max(0, Math.min(255, Math.round(value)));
  }
}
