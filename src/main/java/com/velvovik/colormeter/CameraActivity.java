/*
 * Runs the camera screen, where a CameraState preview sits under a DrawView overlay in the preview
 * frame. Each average colour they report goes through setSampleAverage, which keeps it in
 * currentColor and shows it as hex and RGB text. CameraState also reports its surface bounds,
 * which onBoundsChanged and onReset pass on to the overlay. The camera view joins the screen only
 * once permission is held, is released in onPause and is reopened in onResume while its surface
 * lives. The View handlers act on currentColor or the colors palette that the grid shows.
 */
package com.velvovik.colormeter;

import app.color.ColorInfo;
import app.ui.AboutDialog;
import app.ui.CancelClickListener;
import app.ui.ColorGridAdapter;
import app.ui.DontShowAgainListener;
import app.ui.LayoutCallback;
import app.ui.PaletteExporter;
import app.ui.PermissionUtils;
import app.ui.RateClickListener;
import app.ui.ResetCountListener;
import app.ui.SampleListener;
import app.ui.ToastHelper;
import app.ui.WallpaperClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera screen: measures the colour under the crosshair, live or on a frozen snapshot, and acts
 * on it or on the palette.
 */
public class CameraActivity extends Activity implements SampleListener, LayoutCallback {
  /**
   * Request code for the camera permission; onRequestPermissionsResult ignores results that carry
   * any other code.
   */
  public static final int CAMERA_REQUEST = 1;
  public CameraState cameraView;
  public DrawView drawView;
  public FrameLayout previewFrame;
  public View rootView;
  public TextView hexText, rgbText;
  public Button freezeButton;
  public int currentColor = Color.BLACK;
  /**
   * Palette shared with the grid adapter; after each change, notifyDataSetChanged has to run for
   * the grid to show it.
   */
  public final List<ColorInfo> colors = new ArrayList<ColorInfo>();
  public ColorGridAdapter adapter;
  public ToastHelper toastHelper;
  /**
   * File from the latest save; onSharePalette saves only while this is null.
   */
  public File savedFile;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_activity);
    rootView = findViewById(R.id.camera_root);
    previewFrame = (FrameLayout) findViewById(R.id.preview_frame);
    hexText = (TextView) findViewById(R.id.color_hex);
    rgbText = (TextView) findViewById(R.id.color_rgb);
    freezeButton = (Button) findViewById(R.id.freeze_button);

    drawView = new DrawView(this);
    cameraView = new CameraState(this);
    cameraView.listener = this;
    cameraView.layoutCallback = this;
    drawView.setCameraPreview(cameraView);
    drawView.listener = this;
    // Only the overlay joins the frame here; startCamera later puts the camera view at index 0,
    // beneath it, once permission is held.
    previewFrame.addView(drawView);

    adapter = new ColorGridAdapter(this, colors);
    GridView grid = (GridView) findViewById(R.id.palette_grid);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
      }
    });
    toastHelper = new ToastHelper(this);
    setSampleAverage(0, 0, 0);
    // Reads drawView.settings, so it has to run after the overlay is made above.
    countLaunch();
  }

  /**
   * Asks for the camera while it is missing; once granted, the preview joins the screen and its
   * surface opens the camera.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (PermissionUtils.hasMissingPermissions(this, PermissionUtils.cameraPermissions)) {
      PermissionUtils.requestMissingPermissions(CAMERA_REQUEST, this, PermissionUtils.cameraPermissions);
    } else {
      startCamera();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != CAMERA_REQUEST) {
      return;
    }
    // Checks the permission again rather than reading grantResults; if it is still missing, asks
    // again with a rationale shown on the root view.
    if (PermissionUtils.hasMissingPermissions(this, PermissionUtils.cameraPermissions)) {
      PermissionUtils.requestPermissionsWithRationale(this, PermissionUtils.cameraPermissions, CAMERA_REQUEST, rootView,
            getString(R.string.permission_rationale), getString(R.string.permission_rationale_settings));
    } else {
      startCamera();
    }
  }

  public final void startCamera() {
    // onStart runs on each return to the foreground; without this check the view would be added
    // again, and addView refuses a child that already has a parent.
    if (cameraView.getParent() == null) {
      previewFrame.addView(cameraView, 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A pause that kept the surface released the camera without a new surfaceCreated.
    if (cameraView.surfaceReady && cameraView.camera == null) {
      cameraView.openCamera();
    }
  }

  @Override
  public void onPause() {
    // Frees the camera before the activity pauses; onResume opens it again if the surface outlives
    // the pause.
    cameraView.releaseCamera();
    super.onPause();
  }

  @Override
  public void setSampleAverage(int red, int green, int blue) {
    // Color.rgb sets alpha to 255; for example 239, 15, 15 shows as #EF0F0F and "R 239  G 15  B
    // 15".
    currentColor = Color.rgb(red, green, blue);
    hexText.setText(ColorInfo.formatColorHex(currentColor));
    rgbText.setText("R " + red + "  G " + green + "  B " + blue);
  }

  @Override
  public void onBoundsChanged(Rect r) {
    drawView.setPreviewRect(r);
  }

  /**
   * Without a frame the overlay measures its own bounds again.
   */
  @Override
  public void onReset() {
    drawView.setPreviewRect(new Rect(0, 0, drawView.getWidth(), drawView.getHeight()));
  }

  /**
   * Freezes the last frame for the overlay to measure, or goes back to live.
   */
  public void onFreeze(View view) {
    if (cameraView.previewMode == CameraState.PreviewMode.LIVE) {
      // With no frame received yet there is nothing to freeze, and the button keeps its label.
      if (cameraView.lastFrame == null) {
        return;
      }
      // Converts the last NV21 frame to a bitmap; leaving LIVE mode stops onPreviewFrame from
      // reporting, so only the overlay reports colours while frozen.
      cameraView.previewBitmap = cameraView.frameBitmap();
      cameraView.previewMode = CameraState.PreviewMode.SNAPSHOT;
      drawView.pendingDraw = true;
      freezeButton.setText(R.string.live);
    } else {
      cameraView.previewMode = CameraState.PreviewMode.LIVE;
      cameraView.previewBitmap = null;
      freezeButton.setText(R.string.freeze);
    }
    drawView.invalidate();
  }

  public void onAddColor(View view) {
    // The entry keeps the colour int in index and its hex text as label, and the toast shows that
    // label.
    ColorInfo info = new ColorInfo();
    info.index = currentColor;
    info.label = ColorInfo.formatColorHex(currentColor);
    colors.add(info);
    adapter.notifyDataSetChanged();
    toastHelper.show("Added " + info.label);
  }

  public void onSavePalette(View view) {
    String html = new PaletteExporter(this).buildHtmlReport(this, colors);
    // Names the report by the current time in the yyyyMMdd_HHmmss pattern; Locale.US keeps the
    // digits Western on any device locale.
    savedFile = PaletteExporter.saveHtmlFile(this, html,
          new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
  }

  public void onSharePalette(View view) {
    if (savedFile == null) {
      onSavePalette(view);
    }
    PaletteExporter.shareFile(this, savedFile);
  }

  public void onWallpaper(View view) {
    // Nothing is set unless OK is pressed; its listener gets currentColor split into red, green
    // and blue.
    new AlertDialog.Builder(this)
          .setMessage(R.string.wallpaper_confirm)
          .setPositiveButton(android.R.string.ok, new WallpaperClickListener(this,
                new int[] {Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)}))
          .setNegativeButton(android.R.string.cancel, new CancelClickListener())
          .show();
  }

  public void onAbout(View view) {
    new AboutDialog(this).show();
  }

  /**
   * Counts this launch; from AppConfig.threshold launches on, until the user chooses, asks for a
   * rating.
   */
  public final void countLaunch() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences.getBoolean("dontshowagain", false)) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    // Counts this launch and commits it before any prompt, so a stored 7 becomes 8 on disk.
    long launchCount = preferences.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launchCount);
    editor.commit();
    // The threshold comes from the overlay's settings; the prompt's three buttons share this
    // editor to rate, to reset the count or to stop asking.
    if (launchCount >= drawView.settings.threshold) {
      new AlertDialog.Builder(this)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate, new RateClickListener(this, editor))
            .setNeutralButton(R.string.later, new ResetCountListener(editor))
            .setNegativeButton(R.string.no_thanks, new DontShowAgainListener(editor))
            .show();
    }
  }
}
