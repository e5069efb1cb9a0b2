package com.velvovik.colormeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, in Robolectric, follows it from screen to screen, prints
 * each screen's class and visible texts and writes a PNG of it to target/screens. Not a test: it
 * asserts nothing, and `mvn test` doesn't run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    // The launcher intent of the app's own package, as tapping its icon gives.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Each pass follows the activity the previous one started; the walk ends when none was
    // started.
    for (int screen = 1; intent != null && intent.getComponent() != null; screen++) {
      // The gates mask the flags of the app's own ApplicationInfo, which Robolectric's package
      // manager shares; a device's system keeps its own copy, with the package installed.
      RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // setup() takes the activity to resumed and visible, so the decor view is laid out with a
      // size to draw.
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      View root = activity.getWindow().getDecorView();
      StringBuilder texts = new StringBuilder();
      collectTexts(root, texts);
      System.out.println("Screen " + screen + ": " + type.getName() + texts);
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // Named by screen number and class simple name. A rerun overwrites the earlier picture.
      File png = new File("target/screens", screen + "-" + type.getSimpleName() + ".png");
      png.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("  picture: " + png);
      intent = shadowOf(activity).getNextStartedActivity();
    }
  }

  private static void collectTexts(View view, StringBuilder texts) {
    // isShown is false when the view or any parent is hidden, so hidden subtrees add nothing.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof ProgressBar) {
      texts.append("\n  [spinner]");
    }
    // Empty texts are left out. Buttons are TextViews, so their labels count too.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append("\n  \"").append(((TextView) view).getText()).append('"');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
