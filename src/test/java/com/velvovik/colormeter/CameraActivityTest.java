/*
 * Drives the camera screen under Robolectric with native graphics. A helper grants the camera
 * permission, builds the activity and fires the surface callbacks by hand. Another helper feeds
 * synthetic NV21 frames through the shadow camera's preview callback. Tests read the hex and RGB
 * labels after live frames, freeze the preview into a snapshot and drag the sample point with
 * synthetic touches, and walk the permission-denial snackbars. One test replaces Camera.open with
 * a throwing shadow to reach the error dialog, and the dialog and snackbar helpers idle the main
 * looper so that posted work has run before the checks.
 */
package com.velvovik.colormeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.android.material.snackbar.SnackbarContentLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

  /** The camera screen with the permission granted and its surface created. */
  static CameraActivity startCameraScreen() {
    // Granting before setup means the activity finds the permission already held, so it attaches
    // the camera view instead of requesting the permission (compare
    // missingPermissionIsRequestedThenExplained).
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.cameraView).getFakeSurfaceHolder();
    // Each callback registered on the fake holder is called here so the activity's surface code
    // runs; the surface-changed call after it passes the view's laid-out size.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(0, activity.cameraView.getWidth(), activity.cameraView.getHeight());
    return activity;
  }

  /** An NV21 frame whose left and right halves have the given luma, with one chroma (u, v). */
  static void showFrame(CameraActivity activity, int leftY, int rightY, int u, int v) {
    int w = activity.cameraView.frameWidth, h = activity.cameraView.frameHeight;
    // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution, so
    // the buffer is 1.5 bytes per pixel: a 640×480 frame needs 307200 luma bytes and 460800 in
    // all.
    byte[] frame = new byte[w * h * 3 / 2];
    for (int i = 0; i < w * h; i++) {
      // Columns left of w / 2 take leftY; with w = 640, columns 0–319 are left and 320–639 are
      // right. The byte cast keeps the low eight bits, so values above 127 are stored as negative
      // bytes.
      frame[i] = (byte) (i % w < w / 2 ? leftY : rightY);
    }
    // NV21 puts V before U in each chroma pair, hence v at the even index and u after it; every
    // pair gets the same chroma, so only luma differs across the frame.
    for (int i = w * h; i < frame.length; i += 2) {
      frame[i] = (byte) v;
      frame[i + 1] = (byte) u;
    }
    // Hands the buffer to the preview callback the activity registered on the camera, as a real
    // frame would arrive.
    shadowOf(activity.cameraView.camera).invokePreviewCallback(frame);
  }

  static void touch(DrawView view, int action, float x, float y) {
    // Down time and meta state are 0; the event time is the current uptime, so successive events
    // stay in order.
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  /** Stands for a camera that another app holds. */
  @Implements(Camera.class)
  public static class ShadowCameraInUse {
    /**
     * With this shadow installed, each Camera.open() call throws, which is what sends the activity
     * to its error dialog.
     */
    @Implementation
    protected static Camera open() {
      throw new RuntimeException("Fail to connect to camera service");
    }
  }

  @Test
  public void liveFrameShowsTheColourUnderTheCrosshair() {
    CameraActivity activity = startCameraScreen();
    showFrame(activity, 82, 82, 90, 240);
    assertEquals("#EF0F0F", activity.hexText.getText().toString());
    assertEquals("R 239  G 15  B 15", activity.rgbText.getText().toString());

    // Neutral chroma (128, 128) makes each half a pure grey; reading 200 (0xC8) shows the live
    // crosshair samples the right half.
    showFrame(activity, 50, 200, 128, 128);
    assertEquals("#C8C8C8", activity.hexText.getText().toString());
  }

  @Test
  public void snapshotPointDragsOntoTheOtherColour() {
    CameraActivity activity = startCameraScreen();
    showFrame(activity, 50, 200, 128, 128);
    // The labels are checked only after the view is drawn into an off-screen bitmap.
    activity.onFreeze(activity.freezeButton);
    assertEquals(CameraState.PreviewMode.SNAPSHOT, activity.cameraView.previewMode);
    DrawView drawView = activity.drawView;
    Bitmap screen = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
    drawView.draw(new Canvas(screen));
    // The frame is scaled to the view's height and cropped from its left, so the centre point
    // (frame x 306 of 640) lies on the left half.
    assertEquals("#323232", activity.hexText.getText().toString());

    // Dragging the point from x to 1.5·x moves it onto the 200-luma half, so the label turns to
    // #C8C8C8 and a magnifier bitmap exists.
    float x = drawView.points.get(0).x, y = drawView.points.get(0).y;
    touch(drawView, MotionEvent.ACTION_DOWN, x, y);
    touch(drawView, MotionEvent.ACTION_MOVE, x * 1.5f, y);
    drawView.draw(new Canvas(screen));
    assertEquals("#C8C8C8", activity.hexText.getText().toString());
    assertTrue(drawView.zoomBitmap != null);

    // A second press leaves snapshot mode and drops the frozen bitmap, so live frames drive the
    // labels again.
    activity.onFreeze(activity.freezeButton);
    assertNull(activity.cameraView.previewBitmap);
    showFrame(activity, 82, 82, 90, 240);
    assertEquals("#EF0F0F", activity.hexText.getText().toString());
  }

  @Test
  public void snapshotDragKeepsToAnOffsetPreviewAndEndsOutsideIt() {
    CameraActivity activity = startCameraScreen();
    showFrame(activity, 50, 200, 128, 128);
    DrawView drawView = activity.drawView;
    // A preview rect starting 100 px in stands for an offset preview; the point is expected to
    // centre on it, not on the whole view.
    Rect bounds = new Rect(100, 0, drawView.getWidth(), drawView.getHeight());
    activity.onBoundsChanged(bounds);
    activity.onFreeze(activity.freezeButton);
    drawView.draw(new Canvas(Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888)));
    // The point starts at the centre of a preview that begins 100 px from the left, and follows
    // the finger into the preview's right strip onto the frame's lighter half.
    PointF point = drawView.points.get(0);
    assertEquals(bounds.exactCenterX(), point.x, 1);

    touch(drawView, MotionEvent.ACTION_DOWN, point.x, point.y);
    touch(drawView, MotionEvent.ACTION_MOVE, bounds.right - 10, point.y);
    assertEquals(bounds.right - 10, drawView.points.get(0).x, 0);
    assertEquals("#C8C8C8", activity.hexText.getText().toString());

    // Lifting the finger left of the preview ends the drag; a later touch away from the point
    // moves nothing.
    touch(drawView, MotionEvent.ACTION_UP, bounds.left / 2, point.y);
    touch(drawView, MotionEvent.ACTION_DOWN, bounds.left + 50, 20);
    touch(drawView, MotionEvent.ACTION_MOVE, bounds.left + 60, 30);
    assertEquals(bounds.right - 10, drawView.points.get(0).x, 0);
  }

  /** Dialog buttons answer through the main looper. */
  static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static SnackbarContentLayout snackbar(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The snackbar is taken to be the last child added to the content view, with its
    // message-and-action layout as that child's first child.
    return (SnackbarContentLayout) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
  }

  @Test
  public void missingPermissionIsRequestedThenExplained() {
    String[] camera = {Manifest.permission.CAMERA};
    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(CameraActivity.CAMERA_REQUEST, request.requestCode);
    assertArrayEquals(camera, request.requestedPermissions);
    // Without the permission the camera view stays detached from the layout.
    assertNull(activity.cameraView.getParent());

    int[] denied = {PackageManager.PERMISSION_DENIED};
    // With no rationale flag set, a denial leads to a snackbar whose action opens the app's
    // details settings page.
    activity.onRequestPermissionsResult(CameraActivity.CAMERA_REQUEST, camera, denied);
    SnackbarContentLayout settings = snackbar(activity);
    assertEquals(activity.getString(R.string.permission_rationale_settings), settings.getMessageView().getText().toString());
    settings.getActionView().performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals("package:com.velvovik.colormeter", intent.getDataString());

    // Once the rationale should be shown, a denial offers a retry whose action makes a fresh
    // permission request.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
    activity.onRequestPermissionsResult(CameraActivity.CAMERA_REQUEST, camera, denied);
    SnackbarContentLayout retry = snackbar(activity);
    assertEquals(activity.getString(R.string.permission_rationale), retry.getMessageView().getText().toString());
    retry.getActionView().performClick();
    assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

    shadowOf(activity.getApplication()).grantPermissions(camera);
    // After a grant the camera view is attached to previewFrame.
    activity.onRequestPermissionsResult(CameraActivity.CAMERA_REQUEST, camera, new int[] {PackageManager.PERMISSION_GRANTED});
    assertSame(activity.previewFrame, activity.cameraView.getParent());
  }

  @Test
  @Config(shadows = ShadowCameraInUse.class)
  public void cameraThatCannotOpenOffersSettingsOrExit() {
    CameraActivity activity = startCameraScreen();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.camera_error), shadowOf(dialog).getMessage().toString());
    // The positive button opens the app's settings; the negative one kills the process, which
    // ShadowProcess records rather than ending the test run.
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
