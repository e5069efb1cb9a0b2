/*
 * Robolectric tests that press the camera screen's buttons by their label text and check the
 * results: palette swatches and selection, the saved HTML report, the share chooser, the
 * wallpaper, the about heading and the rating prompt. Screens come from startCameraScreen and
 * colours from showFrame, both in CameraActivityTest. twoColours adds a red and then a grey, which
 * the asserts read as 239,15,15 and 50,50,50. The wallpaper test swaps WallpaperManager.setBitmap
 * for a shadow that keeps a copy to inspect.
 */
package com.velvovik.colormeter;

import static com.velvovik.colormeter.CameraActivityTest.click;
import static com.velvovik.colormeter.CameraActivityTest.showFrame;
import static com.velvovik.colormeter.CameraActivityTest.startCameraScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.ui.ColorSwatchView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives bitmaps real pixels, which the wallpaper test reads with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActionsTest {

  /** Keeps a copy of the wallpaper, which the app recycles once it is set. */
  @Implements(WallpaperManager.class)
  public static class ShadowWallpaperCopy {
    /**
     * Static so the test can read what the app set; the wallpaper test clears it first, so only a
     * value set during that test counts.
     */
    static Bitmap wallpaper;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
      wallpaper = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      return 1;
    }
  }

  /** Presses the camera screen's button that bears the text. */
  static void press(Activity activity, int text) {
    ArrayList<View> found = new ArrayList<View>();
    // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the first
    // match is clicked, and no match throws IndexOutOfBoundsException.
    activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  /** The camera screen with red, then grey, in its palette. */
  static CameraActivity twoColours() {
    CameraActivity activity = startCameraScreen();
    showFrame(activity, 82, 82, 90, 240);
    press(activity, R.string.add);
    showFrame(activity, 50, 50, 128, 128);
    press(activity, R.string.add);
    return activity;
  }

  static String read(InputStream in) throws Exception {
    try (InputStream stream = in) {
      // Reads the whole asset in the platform charset and closes it.
      return new String(stream.readAllBytes());
    }
  }

  @Test
  public void addedColoursShowAsSwatchesAndOneIsSelected() {
    CameraActivity activity = twoColours();
    // The latest toast comes from the second add, the grey one.
    assertEquals("Added #323232", ShadowToast.getTextOfLatestToast());
    GridView grid = activity.findViewById(R.id.palette_grid);
    // Runs queued main-thread work so the grid has laid out its children before getChildAt.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("#EF0F0F", ((ColorSwatchView) grid.getChildAt(0)).getText().toString());
    assertEquals(Color.rgb(50, 50, 50), ((ColorSwatchView) grid.getChildAt(1)).color);

    // Reaches the activity's item listener, which stores position 1 on the adapter and refreshes
    // it.
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.adapter.selectedPosition);
    assertFalse(((ColorSwatchView) grid.getChildAt(0)).selected);
    assertTrue(((ColorSwatchView) grid.getChildAt(1)).selected);
  }

  @Test
  public void savedPageHoldsACardPerColourBetweenHeaderAndFooter() throws Exception {
    CameraActivity activity = startCameraScreen();
    String header = read(activity.getAssets().open("palette_header.html"));
    String footer = read(activity.getAssets().open("palette_footer.html"));
    press(activity, R.string.save);
    // With an empty palette the report is only the header and the footer.
    assertEquals(header + footer, new String(Files.readAllBytes(activity.savedFile.toPath())));
    assertTrue(activity.savedFile.delete());

    activity = twoColours();
    press(activity, R.string.save);
    String template = activity.getString(R.string.palette_report_template);
    // Reports go to ColorMeter/data under the app's external files directory.
    assertEquals(new File(activity.getExternalFilesDir(null), "ColorMeter/data"), activity.savedFile.getParentFile());
    // Each colour adds one card: the template gets the hex twice, then red, green and blue as
    // decimal text.
    assertEquals(header + String.format(template, "#EF0F0F", "#EF0F0F", "239", "15", "15")
          + String.format(template, "#323232", "#323232", "50", "50", "50") + footer,
          new String(Files.readAllBytes(activity.savedFile.toPath())));
  }

  @Test
  public void shareSavesThenOffersTheFileThroughTheProvider() {
    CameraActivity activity = twoColours();
    press(activity, R.string.share);
    // Share saves first, then starts a chooser that wraps an ACTION_SEND intent.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream is a content URI under the provider's palettes path, ending in the saved file's
    // name.
    assertEquals("content://com.velvovik.colormeter.provider/palettes/" + activity.savedFile.getName(), file.toString());
  }

  @Test
  @Config(shadows = ShadowWallpaperCopy.class)
  public void wallpaperIsTheColourAtTheFrameSizeOnlyOnOk() {
    ShadowWallpaperCopy.wallpaper = null;
    CameraActivity activity = startCameraScreen();
    showFrame(activity, 82, 82, 90, 240);
    press(activity, R.string.wallpaper);
    // Cancel sets nothing.
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertNull(ShadowWallpaperCopy.wallpaper);

    press(activity, R.string.wallpaper);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    Bitmap wallpaper = ShadowWallpaperCopy.wallpaper;
    // After OK, the wallpaper has the camera view's size and the red colour, checked at two
    // opposite corners.
    assertEquals(activity.cameraView.getWidth(), wallpaper.getWidth());
    assertEquals(activity.cameraView.getHeight(), wallpaper.getHeight());
    assertEquals(Color.rgb(239, 15, 15), wallpaper.getPixel(0, 0));
    assertEquals(Color.rgb(239, 15, 15), wallpaper.getPixel(wallpaper.getWidth() - 1, wallpaper.getHeight() - 1));
  }

  @Test
  public void aboutShowsTheHeadingAndVersion() {
    CameraActivity activity = startCameraScreen();
    press(activity, R.string.about);
    TextView head = ShadowDialog.getLatestDialog().findViewById(R.id.AboutMessageHead);
    assertEquals("Color Meter\nVersion 1.0\n", head.getText().toString());
  }

  @Test
  public void ratePromptComesAtTheThresholdLaunchUntilAnswered() {
    SharedPreferences preferences = RuntimeEnvironment.getApplication()
          .getSharedPreferences("CameraActivity", Context.MODE_PRIVATE);
    // Stored 7 becomes 8 on this launch with no prompt; the next launch makes 9 and prompts, so
    // here the prompt first comes at 9.
    preferences.edit().putLong("launch_count", 7).commit();
    Robolectric.buildActivity(CameraActivity.class).setup();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    // Later (the neutral button) resets the stored count to 0.
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals(0, preferences.getLong("launch_count", -1));

    // Stored 8 becomes 9, which prompts; no thanks sets the dontshowagain flag.
    preferences.edit().putLong("launch_count", 8).commit();
    Robolectric.buildActivity(CameraActivity.class).setup();
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(preferences.getBoolean("dontshowagain", false));

    // Clearing drops the flag, so the prompt comes back for the rate button.
    preferences.edit().clear().putLong("launch_count", 8).commit();
    activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
    AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
    click(rate, DialogInterface.BUTTON_POSITIVE);
    // Rate opens the store page for the package id and also sets the flag.
    assertEquals("market://details?id=com.velvovik.colormeter", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(preferences.getBoolean("dontshowagain", false));
    // With the old dialog forgotten, the null check shows that this launch raised none.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(CameraActivity.class).setup();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
