/*
 * Draws colour-sampling markers over a camera preview and reports the average colour under the
 * first marker to a SampleListener. In snapshot mode onDraw fits the frozen preview bitmap into
 * previewRect as drawAreaBitmap, draws it, draws a ring and ticks for each point, and can show a
 * magnified inset (zoomBitmap) built by setBitmapZoom; otherwise it draws a fixed crosshair at the
 * centre. onTouch moves points either by dragging them directly or by a slowed drag inside the
 * inset, keeping pixel positions and fractional positions in step, and then resamples. Whenever
 * previewRect changes, updateSizes, scalePoints and layoutZoomRect must run in that order, as
 * setPreviewRect and onSizeChanged do.
 */
package com.velvovik.colormeter;

import app.ui.AppConfig;
import app.ui.SampleListener;
import app.error.DisplayUtil;
import imaging.BitmapUtil;
import geometry.Size2D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {
  /**
   * Static, so every instance shares it; the constructor overwrites it with 100dp, and
   * layoutZoomRect uses it to cap the side of the zoom inset.
   */
  public static float rulerMaxLength = 180;
  /**
   * Filled by layoutZoomRect at the bottom-right of previewRect; both the inset drawing and the
   * slow-drag hit test read it.
   */
  public final Rect zoomRect = new Rect();
  public final Paint textPaint;
  public final Paint borderPaint;
  public final Paint shadowPaint;
  public final Paint zoomRingPaint;
  public final Paint crosshairPaint;
  public final Size2D crossSize;
  public final Size2D ringSize;
  public final Size2D tickSize;
  public final Size2D boxSize;
  public final Size2D cornerSize;
  public final float touchRadius;
  public Rect previewRect;
  public final RectF boxRect;
  public final RectF initTextRect = new RectF();
  /**
   * A dragged point is refused any position that DisplayUtil.intersects reports inside one of
   * these rectangles.
   */
  public final ArrayList<RectF> excludedRects = new ArrayList<RectF>();
  public boolean dragging, pendingDraw;
  /**
   * selectedIndex and dragIndex use -1 for no point; sampleHalfWidth and sampleHalfHeight are set
   * by layoutZoomRect and give the crop half-size for the zoom inset.
   */
  public int selectedIndex, dragIndex, viewWidth = 480, sampleHalfWidth, sampleHalfHeight, textSize;
  /**
   * updateSizes first sets these as fractions of the view width and then turns them into pixel
   * values.
   */
  public float innerRadius, zoomRadius, zoomSize;
  public Point centerPoint = new Point();
  public AppConfig settings = null;
  /**
   * points holds view-pixel positions and relativePoints holds the same points as fractions (0..1)
   * of previewRect; index i refers to the same marker in both lists.
   */
  public final ArrayList<PointF> relativePoints, points;
  public boolean zoomTouching = false;
  /**
   * drawAreaBitmap caches the snapshot after it has been fitted to previewRect; lastSnapshot
   * records which snapshot object it came from so that a new snapshot triggers a rebuild.
   */
  public Bitmap drawAreaBitmap, zoomBitmap, lastSnapshot;
  public PointF zoomBasePoint = new PointF();
  public PointF touchStart = new PointF(), touchCurrent = new PointF(), dragStart = new PointF(), dragOrigin = new PointF();
  public final int crosshairStroke = 2;
  /**
   * Magnification factor of the zoom inset, and also the divisor that turns the inset size into a
   * crop size in layoutZoomRect.
   */
  public final int sampleStep = 3;
  public CameraState cameraPreview;
  public SampleListener listener;

  public ViewType getViewId() {
    return ViewType.ROOT;
  }

  /**
   * Returns the live list and not a copy.
   */
  private List<PointF> getPoints() {
    return points;
  }

  public DrawView(Context context) {
    super(context);

    this.previewRect = new Rect(0, 0, 420, 320);
    this.crossSize = new Size2D();
    this.ringSize = new Size2D();
    this.tickSize = new Size2D();
    this.boxSize = new Size2D();
    this.crosshairPaint = new Paint();
    this.cornerSize = new Size2D();
    this.lastSnapshot = null;
    this.drawAreaBitmap = null;
    this.boxRect = new RectF();

    // Shared settings singleton, created on first use
    Context appContext = getContext();
    AppConfig config;
    synchronized (AppConfig.class) {
      if (AppConfig.instance == null) {
        AppConfig.instance = new AppConfig(appContext);
      }
      config = AppConfig.instance;
    }
    this.settings = config;

    points = new ArrayList<PointF>();
    relativePoints = new ArrayList<PointF>();

    selectedIndex = -1;
    dragIndex = -1;

    // One marker starts at the centre (0.5, 0.5); its pixel position (0,0) is only a placeholder
    // until scalePoints runs below.
    this.points.clear();
    this.points.add(new PointF(0, 0));
    this.relativePoints.add(new PointF(0.5f, 0.5f));

    borderPaint = new Paint();
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(Color.WHITE);
    borderPaint.setTextSize(20);
    borderPaint.setAntiAlias(true);
    borderPaint.setDither(true);
    borderPaint.setStrokeWidth(2);

    textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.rulerFontSize));
    textPaint.setAntiAlias(true);
    textPaint.setDither(true);
    textPaint.setFakeBoldText(true);

    shadowPaint = new Paint();
    shadowPaint.setStyle(Paint.Style.FILL);
    shadowPaint.setColor(Color.LTGRAY);
    shadowPaint.setAlpha(70);
    shadowPaint.setAntiAlias(true);
    shadowPaint.setDither(true);
    shadowPaint.setStrokeWidth(2);

    zoomRingPaint = new Paint();
    zoomRingPaint.setStyle(Paint.Style.STROKE);
    zoomRingPaint.setColor(Color.WHITE);
    zoomRingPaint.setAlpha(120);
    zoomRingPaint.setAntiAlias(true);
    zoomRingPaint.setDither(true);
    zoomRingPaint.setStrokeWidth(2);

    setOnTouchListener(this);

    // Until layout sets the real size, previewRect covers the whole display, so the sizes and
    // points computed next are based on it.
    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    viewWidth = display.getWidth();
    int viewHeight = display.getHeight();
    previewRect.set(0, 0, viewWidth, viewHeight);

    updateSizes();
    scalePoints();

    // This is set after updateSizes and scalePoints, which do not read it; layoutZoomRect is the
    // method that uses it.
    rulerMaxLength = DisplayUtil.dpToPx(context, 100);
    touchRadius = DisplayUtil.dpToPx(context, 50);
  }

  /**
   * Derives every marker dimension from previewRect. Example for a width of 1080: innerRadius
   * 21.6, zoomSize 75.6 capped at 30, zoomRadius 97.2 capped at 64.
   */
  public final void updateSizes() {
    // Calculate inner, outer circle and number height from
    // width of the view
    innerRadius = 0.02f; // 0.02
    zoomSize = 0.07f; // 0.07
    zoomRadius = 0.09f;
    textSize = 18; // 18

    int viewWidth = previewRect.width();
    int viewHeight = previewRect.height();

    innerRadius = innerRadius * viewWidth;
    zoomSize = zoomSize * viewWidth;
    zoomRadius = zoomRadius * viewWidth;
    zoomSize = Math.min(30, zoomSize);
    zoomRadius = Math.min(64, zoomRadius);

    if (viewWidth <= 480) {
      textSize = 18;
    }
    if (viewWidth > 480) {
      textSize = 21;
    }

    // The rulerFontSize dimension replaces the width-based value chosen above, so this value is
    // the one textPaint receives.
    textSize = getResources().getDimensionPixelSize(R.dimen.rulerFontSize);

    textPaint.setTextSize(textSize);

    crossSize.width = 5;
    crossSize.height = 5;
    ringSize.width = 10;
    ringSize.height = 10;
    tickSize.width = 5;
    tickSize.height = 5;
    // The base sizes are scaled by 1% of the view height (cross, box, corner) or by 1% of the
    // width and height (ring, tick), so the markers grow with the preview.
    crossSize.scale(viewHeight * 0.01f, viewHeight * 0.01f);
    ringSize.scale(viewWidth * 0.01f, viewHeight * 0.01f);
    tickSize.scale(viewWidth * 0.01f, viewHeight * 0.01f);

    // Integer division, so for an odd width the centre rounds down.
    centerPoint = new Point((previewRect.left + previewRect.right) /
          2, (previewRect.top + previewRect.bottom) / 2);

    boxSize.width = 3;
    boxSize.height = 3;
    boxSize.scale(viewHeight * 0.01f, viewHeight * 0.01f);

    cornerSize.width = 3;
    cornerSize.height = 3;
    cornerSize.scale(viewHeight * 0.01f, viewHeight * 0.01f);
  }

  /**
   * Sample average color.
   *
   * @param sampleRectSize the sample rect size
   */
  public final void sampleAverageColor(int sampleRectSize) {
    // Without a fitted snapshot there are no pixels to read, so nothing is reported.
    if (drawAreaBitmap == null) return;

    // The cast truncates toward zero, so fractional positions round down for positive coordinates.
    int xLeft = (int) (points.get(0).x - previewRect.left) - sampleRectSize / 2;
    int yLeft = (int) (points.get(0).y - previewRect.top) - sampleRectSize / 2;
    int sampleRectWidth = sampleRectSize;
    int sampleRectHeight = sampleRectSize;
    int startX = xLeft;
    int startY = yLeft;

    // Clips the square at the left and top edges by shrinking it by the overhang. Example: size 10
    // at x 3 gives xLeft -2, so startX becomes 0 and the width becomes 8.
    if (xLeft < 0) {
      startX = 0;
      sampleRectWidth += xLeft;
    }
    if (yLeft < 0) {
      startY = 0;
      sampleRectHeight += yLeft;
    }

    // Clips at the right and bottom edges by keeping only the part up to the bitmap edge, measured
    // from the unclipped xLeft or yLeft.
    if (xLeft + sampleRectSize > drawAreaBitmap.getWidth()) {
      sampleRectWidth = drawAreaBitmap.getWidth() - xLeft;
    }
    if (yLeft + sampleRectSize > drawAreaBitmap.getHeight()) {
      sampleRectHeight = drawAreaBitmap.getHeight() - yLeft;
    }
    int[] pixels = new int[sampleRectWidth * sampleRectHeight];

    // If the clipped window still falls outside the bitmap, the method returns without notifying
    // the listener.
    if (startX < 0 || startY < 0 || startX + sampleRectWidth > drawAreaBitmap.getWidth() || startY + sampleRectHeight > drawAreaBitmap.getHeight()) {
      return;
    }
    drawAreaBitmap.getPixels(pixels, 0, sampleRectWidth, startX, startY, sampleRectWidth, sampleRectHeight);
    if (listener != null) {
      int sumR = 0, sumG = 0, sumB = 0;
      int pick = 0;
      int x, y;
      for (y = 0; y < sampleRectHeight; y++) {
        for (x = 0; x < sampleRectWidth; x++) {
          // x and y stay within the loop bounds, so the clamps leave them unchanged and each pixel
          // is read once in row-major order.
          pick = pixels[Math.min(sampleRectHeight, Math.max(0, y)) * sampleRectWidth + Math.min(sampleRectWidth, Math.max(0, x))];
          sumR += Color.red(pick);
          sumG += Color.green(pick);
          sumB += Color.blue(pick);
        }
      }
      // Each channel is an integer mean over pixels.length, which equals the number of pixels
      // summed. Example: 9 pixels with a red sum of 1000 give 111.
      listener.setSampleAverage(
            sumR / pixels.length,
            sumG / pixels.length,
            sumB / pixels.length);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    Paint paint = borderPaint;
    // Snapshot mode: the frozen preview is fitted to the view, then drawn underneath the markers.
    if (cameraPreview != null && cameraPreview.previewMode == CameraState.PreviewMode.SNAPSHOT && cameraPreview.previewBitmap != null) {
      Bitmap snapshot = cameraPreview.previewBitmap;
      // A snapshot object different from the last one makes the cached fitted bitmap stale, so it
      // is freed and rebuilt below.
      if (lastSnapshot != null) {
        if (lastSnapshot != snapshot) {
          if (drawAreaBitmap != null && !drawAreaBitmap.isRecycled()) {
            drawAreaBitmap.recycle();
            drawAreaBitmap = null;
          }
          lastSnapshot = snapshot;
        }
      } else {
        lastSnapshot = snapshot;
      }

      if (drawAreaBitmap == null && snapshot != null) {
        int canvasWidth = previewRect.width();
        int canvasHeight = previewRect.height();
        int snapshotWidth = snapshot.getWidth();
        int snapshotHeight = snapshot.getHeight();

        // Compares aspect ratios as (snapshotW/snapshotH) / (canvasW/canvasH). Example: a
        // 1920x1080 snapshot on a 1080x1920 canvas gives 3686400/1166400 ≈ 3.16, so the
        // scale-by-height branch is taken.
        float ratio = (float) (snapshotWidth * canvasHeight) / (float) (snapshotHeight * canvasWidth);
        float widthRatio = (float) canvasWidth / (float) snapshotWidth;
        float heightRatio = (float) canvasHeight / (float) snapshotHeight;

        // The snapshot is narrower than the canvas: it is scaled by canvas width over snapshot
        // width, then cropped from the top-left corner to the canvas size.
        if (ratio < 1) {
          Bitmap sampledBitmap = BitmapUtil.scale(snapshot, widthRatio);
          drawAreaBitmap = BitmapUtil.crop(
                sampledBitmap, 0,
                0, canvasWidth - 1,
                canvasHeight - 1);

          // The intermediate bitmap is recycled only if it is neither the cropped result nor the
          // snapshot itself; the snapshot belongs to cameraPreview.
          if (drawAreaBitmap != sampledBitmap) {
            if (!sampledBitmap.isRecycled()) {
              if (sampledBitmap != snapshot) {
                sampledBitmap.recycle();
              }
            }
          }
        }
        // The snapshot is wider than the canvas: it is scaled by canvas height over snapshot
        // height and cropped in the same way. In the example above the factor is 1920/1080 ≈ 1.78.
        if (ratio > 1) {
          Bitmap sampledBitmap = BitmapUtil.scale(snapshot, heightRatio);
          drawAreaBitmap = BitmapUtil.crop(
                sampledBitmap,
                0, 0,
                canvasWidth - 1,
                canvasHeight - 1);
          if (drawAreaBitmap != sampledBitmap) {
            if (!sampledBitmap.isRecycled()) {
              if (sampledBitmap != snapshot) {
                sampledBitmap.recycle();
              }
            }
          }
        }
        // The aspect ratios match exactly (float equality), so scaling alone fits the canvas and
        // no crop is needed.
        if (ratio == 1f) {
          drawAreaBitmap = BitmapUtil.scale(snapshot, widthRatio);
        }
      }

      Bitmap scaled = drawAreaBitmap;
      scaled.getWidth();
      scaled.getHeight();
      scaled.getWidth();
      scaled.getHeight();

      if (drawAreaBitmap != null) {
        int bitWidth = drawAreaBitmap.getWidth();
        int bitHeight = drawAreaBitmap.getHeight();
        Rect srcRect = new Rect(0, 0, bitWidth, bitHeight);
        Rect destRect = previewRect;
        if ((srcRect.width() != destRect.width()) || (srcRect.height() != destRect.height())) {
          // do extra processing here if want
        }
        // The fitted bitmap is stretched onto previewRect, so its pixel coordinates match the view
        // minus previewRect's origin, which is what sampleAverageColor assumes.
        canvas.drawBitmap(drawAreaBitmap, srcRect, destRect, paint);

        DisplayUtil.release(previewRect);
        DisplayUtil.release(srcRect);
        DisplayUtil.release(destRect);
      }
    } else if (cameraPreview != null) {
      // Outside snapshot mode the cached bitmap is freed, so the next snapshot is always fitted
      // again.
      if (drawAreaBitmap != null && !drawAreaBitmap.isRecycled()) {
        drawAreaBitmap.recycle();
        drawAreaBitmap = null;
      }
    }

    // For a valid selection the zoom bitmap is rebuilt on every frame from the point's fractional
    // position, and a ring of zoomRadius marks the point.
    if (selectedIndex != -1) {
      if (selectedIndex < relativePoints.size() && selectedIndex >= 0) {
        setBitmapZoom(relativePoints.get(selectedIndex));
        if (cameraPreview != null && cameraPreview.previewMode == CameraState.PreviewMode.SNAPSHOT && cameraPreview.previewBitmap != null && zoomBitmap != null) {

          if (selectedIndex != -1) {
            canvas.drawCircle(
                  points.get(selectedIndex).x,
                  points.get(selectedIndex).y,
                  zoomRadius,
                  zoomRingPaint);
          }
        }
      }
    }

    // The inset bitmap is drawn at its own size, anchored at zoomRect's top-left, then framed and
    // crossed through its centre to show the sampled pixel.
    if (cameraPreview != null && cameraPreview.previewMode == CameraState.PreviewMode.SNAPSHOT && cameraPreview.previewBitmap != null
          && zoomEnabled && zoomBitmap != null) {
      int bitWidth = zoomBitmap.getWidth();
      int bitHeight = zoomBitmap.getHeight();
      Rect srcRect = new Rect(0, 0, bitWidth, bitHeight);
      Rect destRect = new Rect(zoomRect.left, zoomRect.top, zoomBitmap.getWidth() + zoomRect.left, zoomBitmap.getHeight() + zoomRect.top);
      if ((srcRect.width() != destRect.width()) || (srcRect.height() != destRect.height())) {
        // do extra processing here if want
      }
      canvas.drawBitmap(zoomBitmap, srcRect, destRect, paint);
      canvas.drawRect(zoomRect, paint);
      float xStart = (zoomRect.left + zoomRect.right) / 2;
      canvas.drawLine(xStart, zoomRect.top, xStart, zoomRect.bottom, paint);
      float yStart = (zoomRect.top + zoomRect.bottom) / 2;
      canvas.drawLine(zoomRect.left, yStart, zoomRect.right, yStart, paint);

      DisplayUtil.release(zoomRect);
      DisplayUtil.release(srcRect);
      DisplayUtil.release(destRect);
    }

    if (cameraPreview != null && cameraPreview.previewMode == CameraState.PreviewMode.SNAPSHOT && cameraPreview.previewBitmap != null) {
      // Each point gets a shadow disc, an inner ring and a centre ring of radius sampleSize/2+1.
      // Four ticks run outward from that ring by innerRadius/3.
      float offset = innerRadius / 3;
      for (int i = 0; i < points.size(); i++) {
        canvas.drawCircle(points.get(i).x, points.get(i).y, zoomRadius, shadowPaint);
        canvas.drawCircle(points.get(i).x, points.get(i).y, innerRadius, paint);
        canvas.drawCircle(points.get(i).x, points.get(i).y, settings.sampleSize / 2 + 1, paint);
        canvas.drawLine(points.get(i).x - offset - settings.sampleSize / 2 - 1, points.get(i).y, points
              .get(i).x - settings.sampleSize / 2 - 1, points.get(i).y, paint);
        canvas.drawLine(points.get(i).x + settings.sampleSize / 2 + 1, points.get(i).y, points
              .get(i).x + offset + settings.sampleSize / 2 + 1, points.get(i).y, paint);
        canvas.drawLine(points.get(i).x, points.get(i).y
              - offset - settings.sampleSize / 2 - 1,
              points.get(i).x,
              points.get(i).y - settings.sampleSize / 2 - 1,
              paint);
        canvas.drawLine(points.get(i).x, points.get(i).y + settings.sampleSize / 2 + 1, points.get(i).x, points.get(i).y + offset + settings.sampleSize / 2 + 1,
              paint);
      }
    } else {
      // Live mode: a fixed crosshair at centerPoint leaves a gap of ceil(sampleSize/2) around the
      // centre, matching the sample size passed to sampleAverageColor.
      Paint style = crosshairPaint;
      style.reset();
      style.setStyle(Paint.Style.FILL);
      style.setColor(Color.WHITE);
      style.setAntiAlias(true);
      style.setDither(true);
      style.setStrokeWidth(crosshairStroke);
      canvas.drawLine(centerPoint.x - crossSize.width, centerPoint.y, centerPoint.x - (int) Math
            .ceil(settings.sampleSize / 2.0f), centerPoint.y, style);
      canvas.drawLine(centerPoint.x + (int) Math.ceil(settings.sampleSize / 2.0f), centerPoint.y, centerPoint.x + crossSize.width, centerPoint.y, style);
      canvas.drawLine(centerPoint.x, centerPoint.y - crossSize.height, centerPoint.x, centerPoint.y - (int) Math.ceil(settings.sampleSize / 2.0f), style);
      canvas.drawLine(centerPoint.x, centerPoint.y + (int) Math.ceil(settings.sampleSize / 2.0f), centerPoint.x, centerPoint.y + crossSize.height, style);

      // Draw sampling area corners
      // Left top corner
      canvas.drawLine(centerPoint.x - ringSize.width, centerPoint.y - ringSize.height, centerPoint.x - ringSize.width + tickSize.width, centerPoint.y
            - ringSize.height, style);
      canvas.drawLine(centerPoint.x - ringSize.width, centerPoint.y - ringSize.height, centerPoint.x - ringSize.width, centerPoint.y - ringSize.height
            + tickSize.height, style);
      // Right bottom corner
      canvas.drawLine(centerPoint.x + ringSize.width, centerPoint.y + ringSize.height, centerPoint.x + ringSize.width - tickSize.width, centerPoint.y
            + ringSize.height, style);
      canvas.drawLine(centerPoint.x + ringSize.width, centerPoint.y + ringSize.height, centerPoint.x + ringSize.width, centerPoint.y + ringSize.height
            - tickSize.height, style);
      // left bottom corner
      canvas.drawLine(centerPoint.x - ringSize.width, centerPoint.y + ringSize.height, centerPoint.x - ringSize.width + tickSize.width, centerPoint.y
            + ringSize.height, style);
      canvas.drawLine(centerPoint.x - ringSize.width, centerPoint.y + ringSize.height, centerPoint.x - ringSize.width, centerPoint.y + ringSize.height
            - tickSize.height, style);
      // right top corner
      canvas.drawLine(centerPoint.x + ringSize.width, centerPoint.y - ringSize.height, centerPoint.x + ringSize.width - tickSize.width, centerPoint.y
            - ringSize.height, style);
      canvas.drawLine(centerPoint.x + ringSize.width, centerPoint.y - ringSize.height, centerPoint.x + ringSize.width, centerPoint.y - ringSize.height
            + tickSize.height, style);

      // Draw shadow rectangle
      style.setStyle(Paint.Style.FILL);
      style.setColor(Color.LTGRAY);
      style.setAlpha(50);
      style.setAntiAlias(true);
      style.setDither(true);
      style.setStrokeWidth(crosshairStroke);
      boxRect.set(
            centerPoint.x - ringSize.width - boxSize.width,
            centerPoint.y - ringSize.height - boxSize.height,
            centerPoint.x + ringSize.width + boxSize.width,
            centerPoint.y + ringSize.height + boxSize.height);
      canvas.drawRoundRect(
            boxRect, cornerSize.width, cornerSize.height, style);

      // Draw inner crosshair rectangle
      style.reset();
      style.setStyle(Paint.Style.STROKE);
      style.setColor(Color.WHITE);
      style.setAntiAlias(true);
      style.setDither(true);
      style.setStrokeWidth(crosshairStroke);

      // The square sits one pixel outside the crosshair gap, so it frames the sample area without
      // covering it.
      canvas.drawRect(centerPoint.x - (int) Math
            .ceil(settings.sampleSize / 2.0f) - 1, centerPoint.y - (int) Math
            .ceil(settings.sampleSize / 2.0f) - 1, centerPoint.x + (int) Math
            .ceil(settings.sampleSize / 2.0f) + 1, centerPoint.y + (int) Math
            .ceil(settings.sampleSize / 2.0f) + 1, style);
    }

    // A pending sample waits until a fitted bitmap exists; the flag stays set until a frame can
    // actually sample.
    if (pendingDraw) {
      if (drawAreaBitmap != null) {
        sampleAverageColor(settings.sampleSize);
        pendingDraw = false;
      }
    }

    super.onDraw(canvas);

  }

  @Override
  public final boolean onTouch(View view, MotionEvent e) {
    PointF touch = new PointF();
    touch.x = e.getX();
    touch.y = e.getY();
    // Touches outside the preview area are consumed and ignored, except a lift, which ends a drag.
    if (!previewRect.contains((int) touch.x, (int) touch.y) && e.getAction() != MotionEvent.ACTION_UP) {
      return true;
    }
    int index = selectedIndex;
    ArrayList<PointF> points = this.points;
    Rect destRect = zoomRect;
    // The inset gesture starts only with a selected point, an existing inset, no point drag in
    // progress and zoom enabled. zoomBasePoint keeps the PointF object from touch-down; moves
    // replace list entries with new objects, so this position stays fixed for the gesture.
    if (index != -1) {
      if (zoomBitmap != null) {
        if (!dragging) {
          if (zoomEnabled) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
              if (touch.x > destRect.left && touch.x < destRect.right) {
                if (touch.y > destRect.top && touch.y < destRect.bottom) {
                  zoomTouching = true;
                  touchStart = touch;
                  zoomBasePoint = points.get(selectedIndex);
                }
              }
            }
            if (e.getAction() == MotionEvent.ACTION_MOVE) {
              if (zoomTouching) {
                // touchCurrent is updated here, before the move handling below, so the slow drag
                // uses this event's position.
                touchCurrent = touch;
              }
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
              zoomTouching = false;
              touchStart.set(0, 0);
            }
          }
        }
      }
    }

    // Any lift ends a direct drag; this check also sees lifts outside previewRect, thanks to the
    // early-return rule above.
    if (e.getAction() == MotionEvent.ACTION_UP) {
      dragging = false;
      dragIndex = -1;
      dragStart.set(0, 0);
    }

    if (e.getAction() == MotionEvent.ACTION_MOVE) {
      int width = previewRect.width();
      int height = previewRect.height();
      int left = previewRect.left;
      int top = previewRect.top;
      // Drag point
      if (dragIndex != -1) {
        if (dragIndex < points.size() && dragIndex >= 0) {
          // The strict inequalities ignore touches exactly on the preview border.
          if (touch.x > left && touch.x < left + width && touch.y > top && touch.y < top + height) {
            PointF origin = dragOrigin;
            PointF start = dragStart;
            // The new position is the point's touch-down position plus the finger's displacement
            // since touch-down. Example: origin (110,205), start (100,200), touch (130,190) gives
            // (140,195).
            PointF displacement = new PointF(
                  touch.x - start.x,
                  touch.y - start.y);
            PointF newPos = new PointF(
                  origin.x + displacement.x,
                  origin.y + displacement.y);
            // Keeps the point inside previewRect before the exclusion check.
            if (newPos.x < left)
              newPos.x = left;
            if (newPos.x > left + width)
              newPos.x = left + width - 1;
            if (newPos.y < top)
              newPos.y = top;
            if (newPos.y > top + height)
              newPos.y = top + height - 1;

            // The move is refused if the position falls inside any excluded rectangle; the point
            // then keeps its last accepted position.
            boolean positionAvailable = true;
            for (RectF rect : excludedRects) {
              positionAvailable &= !DisplayUtil.intersects(newPos, rect);
            }

            if (positionAvailable) {
              points.set(dragIndex, newPos);
              // The fractional position is updated too, so scalePoints can restore the point after
              // a resize. Example: left 0, width 1080 and x 540 give 0.5.
              relativePoints
                    .get(dragIndex)
                    .set((newPos.x - left) / width,
                          (newPos.y - top) / height);
              setBitmapZoom(relativePoints.get(dragIndex));
              sampleAverageColor(settings.sampleSize);
            }
          }
        }
      }

      // Slow drag inside the inset: the point moves a fifth of the finger's travel from its
      // position at touch-down, so a 50 px swipe moves it 10 px. It runs only while the finger
      // stays inside zoomRect.
      if (selectedIndex != -1) {
        if (zoomEnabled) {
          if (!dragging) {
            if (selectedIndex < points.size() && selectedIndex >= 0) {
              if (touch.x > destRect.left && touch.x < destRect.right) {
                if (touch.y > destRect.top && touch.y < destRect.bottom) {
                  if (zoomTouching) {
                    PointF origin = zoomBasePoint;
                    PointF dragVector = new PointF(touchCurrent.x - touchStart.x, touchCurrent.y
                          - touchStart.y);
                    PointF slowDrag = new PointF(dragVector.x * 0.2f,
                          dragVector.y * 0.2f);
                    PointF newPos = new PointF(
                          origin.x + slowDrag.x,
                          origin.y + slowDrag.y);
                    if (newPos.x < left)
                      newPos.x = left;
                    if (newPos.x > left + width)
                      newPos.x = left + width - 1;
                    if (newPos.y < top)
                      newPos.y = top;
                    if (newPos.y > top + height)
                      newPos.y = top + height - 1;

                    boolean positionAvailable = true;
                    for (RectF rect : excludedRects) {
                      positionAvailable &= !DisplayUtil.intersects(newPos, rect);
                    }

                    if (positionAvailable) {
                      points.set(selectedIndex, newPos);
                      relativePoints
                            .get(selectedIndex)
                            .set((newPos.x - left) / width,
                                  (newPos.y - top) / height);
                      setBitmapZoom(relativePoints.get(selectedIndex));
                      sampleAverageColor(settings.sampleSize);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Hit test on touch-down: the first point in list order within touchRadius becomes both
    // dragged and selected, because the dragIndex check skips every later match.
    if (e.getAction() == MotionEvent.ACTION_DOWN) {
      for (int i = 0; i < points.size(); i++) {
        PointF p = this.points.get(i);
        float dx = touch.x - p.x;
        float dy = touch.y - p.y;
        Double distance = Math.sqrt(dy * dy + dx * dx);
        if (distance.floatValue() < touchRadius) {
          if (dragIndex == -1) {
            dragIndex = i;
            selectedIndex = i;
            dragStart = touch;
            dragOrigin = points.get(i);
            dragging = true;

            setBitmapZoom(relativePoints.get(i));
          }
        }
      }
    }

    // Every event triggers a redraw, and returning true consumes it so that later moves and the
    // lift reach this listener.
    invalidate();
    return true;
  }

  /**
   * Rebuilds the magnified inset around a point given as fractions of the view. The old inset is
   * freed first, so zoomBitmap stays null unless snapshot mode, zoom and a fitted bitmap are all
   * present.
   */
  public void setBitmapZoom(PointF relativePoint) {
    if (zoomBitmap != null) {
      zoomBitmap.recycle();
      zoomBitmap = null;
    }
    if (cameraPreview == null) {
      return;
    }
    if (cameraPreview.previewMode == CameraState.PreviewMode.SNAPSHOT && cameraPreview.previewBitmap != null && zoomEnabled) {
      if (drawAreaBitmap != null) {
        Bitmap bitmap = drawAreaBitmap;
        // Example: half-size 43 and a point at 0.5 of a 1080-wide bitmap give x = 540 and a crop
        // from 497 to 583, which is then scaled by sampleStep.
        int pointX = (int) (drawAreaBitmap.getWidth() * relativePoint.x);
        int pointY = (int) (drawAreaBitmap.getHeight() * relativePoint.y);
        int x1 = pointX - sampleHalfWidth;
        int y1 = pointY - sampleHalfHeight;
        int x2 = pointX + sampleHalfWidth;
        int y2 = pointY + sampleHalfHeight;
        Bitmap cropped = BitmapUtil.crop(bitmap, x1, y1, x2, y2);
        Bitmap zoomed = BitmapUtil.scale(cropped, sampleStep);
        // The crop is recycled only if it is neither the scaled result nor drawAreaBitmap, since
        // drawAreaBitmap is still needed for drawing and sampling.
        if (zoomed != cropped) {
          if (!cropped.isRecycled()) {
            if (cropped != bitmap) {
              cropped.recycle();
            }
          }
        }
        zoomBitmap = zoomed;
      }
    }
  }

  /**
   * Recomputes pixel positions from the fractional ones: x = left + fraction × width. Example: 0.5
   * of 1080 at left 0 gives 540.
   */
  public final void scalePoints() {
    int viewWidth = previewRect.width();
    int viewHeight = previewRect.height();
    for (int i = 0; i < this.points.size(); i++) {
      this.points.set(i, new PointF(previewRect.left + relativePoints.get(i).x * viewWidth,
            previewRect.top + relativePoints.get(i).y * viewHeight));
    }
  }

  public final void layoutZoomRect() {
    int viewWidth = previewRect.width();
    int viewHeight = previewRect.height();
    int left = previewRect.left;
    int top = previewRect.top;
    float radius;
    int x1, y1, x2, y2;
    radius = 0.02f;
    radius = radius * viewHeight;

    // The inset side is 30% of the height, capped at rulerMaxLength, and the inset sits 2% of the
    // height in from the bottom-right corner.
    float rulerLength = viewHeight * 0.3f;
    x1 = (int) (left + viewWidth - Math.min(rulerLength, rulerMaxLength));
    y1 = (int) (top + viewHeight - Math.min(rulerLength, rulerMaxLength));
    radius = 0.02f;
    radius = radius * viewHeight;
    x2 = (int) (left + viewWidth - radius);
    y2 = (int) (top + viewHeight - radius);

    zoomRect.set(x1, y1, x2, y2);

    // The crop half-size is the inset side divided by the magnification and then halved. Example:
    // right 1041 and left 780 give 261/3/2 = 43.
    sampleHalfWidth = (zoomRect.width() / sampleStep) / 2;
    sampleHalfHeight = (zoomRect.height() / sampleStep) / 2;

    // 2·half+1 source pixels keep a centre pixel, and multiplying by sampleStep gives the drawn
    // size. Example: 87·3 = 261, so the inset is re-anchored with left 781 and right 1041.
    int w = (sampleHalfWidth * 2) + 1;
    int h = (sampleHalfHeight * 2) + 1;
    w = w * sampleStep;
    h = h * sampleStep;

    zoomRect.set(zoomRect.right - w + 1, zoomRect.bottom - h + 1, zoomRect.right, zoomRect.bottom);
  }

  public Bitmap getDrawAreaBitmap() {
    return drawAreaBitmap;
  }

  public Rect getPreviewRect() {
    return previewRect;
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    this.viewWidth = w;
    updateSizes();
    scalePoints();
    layoutZoomRect();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  public void setCameraPreview(CameraState cameraPreview) {
    this.cameraPreview = cameraPreview;
  }

  /**
   * Controls both whether setBitmapZoom builds an inset and whether the inset touch gestures
   * respond.
   */
  public boolean zoomEnabled = true;

  public void setFlagZoomEnabled(boolean enabled) {
    this.zoomEnabled = enabled;
  }

  public void setInitTextRect(RectF initTextRect) {
    // Copies the values into this view's own rectangle.
    this.initTextRect.set(initTextRect);
  }

  public void setPreviewRect(Rect previewRect) {
    // Keeps the caller's Rect object itself, then recomputes sizes, point positions and inset
    // layout for the new area.
    this.previewRect = previewRect;
    updateSizes();
    scalePoints();
    layoutZoomRect();
  }

  public enum ViewType {
    ROOT, COLOR_FINDER;
  }
}
