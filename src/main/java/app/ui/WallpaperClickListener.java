/*
 * Dialog button listener that sets the wallpaper to one solid color, sized to the camera frame
 * rectangle.
 */
package app.ui;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Toast;

import com.velvovik.colormeter.CameraActivity;

import java.io.IOException;

public final class WallpaperClickListener implements DialogInterface.OnClickListener {
	public final CameraActivity   activity;
	public final int[]  pixels;
	
	public WallpaperClickListener(CameraActivity activity, int[] pixels){
		this.activity = activity;
		this.pixels   = pixels;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Rect r = activity.cameraView.getFrameRect();
		int w = r.width();
		int h = r.height();
		// One int per pixel in row-major order, at index y * w + x.
		int[] colors = new int[w * h];// save new array
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = 0xFF000000;
				// The first three entries are packed as red, green and blue bytes under an opaque
				// alpha; {255, 128, 0} gives 0xFFFF8000 for every pixel.
				c |= (pixels[0] << 16);
				c |= (pixels[1] << 8);
				c |= pixels[2];
				colors[y * w + x] = c;
			}
		Bitmap bm = Bitmap.createBitmap(colors, w, h,
				Bitmap.Config.ARGB_8888);
		// Success or failure of setBitmap is reported only by a toast.
		if (bm != null) {
			WallpaperManager manager = WallpaperManager.getInstance(activity);
			try {
				manager.setBitmap(bm);
				Toast.makeText(activity, "Set as wallpaper",	Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Toast.makeText(activity, "Can't set the wallpaper", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		bm.recycle();
	}

}
