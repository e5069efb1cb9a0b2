/*
 * A rounded, translucent color swatch that shows the color's hex code as centered bold white text.
 * The fill color is applied again in onDraw, so callers change the color with setColor and then
 * invalidate, as the grid adapter does.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public final class ColorSwatchView extends AppCompatTextView {
	public int color = 0;
	public final Paint strokePaint = new Paint();
	public final Paint fillPaint   = new Paint();
	public final RectF rect        = new RectF();
	public boolean selected;
	public  final int strokeColor = 0xFFFFFFFF;
	public String  name = "EMPTY";// this is our color name

	public ColorSwatchView(Context context, int color) {
		super(context, null);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setAlpha(0xB4);
		strokePaint.setAntiAlias(true);
		
		fillPaint.setColor(this.color);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(0);
		fillPaint.setAlpha(0xB4);
		fillPaint.setAntiAlias(true);
		setName(name);
		setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);// Centered			
		this.color = color;
		// The mask drops the alpha byte before formatting, so 0xFF336699 prints as #336699.
		setText(String.format("#%06X", 0x00FFFFFF & color));
		setTextColor(0xFFFFFFFF);
	}

	public void setColor(int color) {
		this.color = color;
		final int c = 0x00FFFFFF & (color);
		setText(String.format("#%06X", c));
		setTypeface(null, Typeface.BOLD);
		 setShadowLayer(1,0.5f,1.2f,0xFF000000);// small text shadow
	}

	public void setFlagSelected(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
        this.name = name;
        this.setText(name);
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		// Paint.setColor replaces the alpha as well, so the fill takes the swatch color's own
		// alpha, while the stroke gets its 0xB4 alpha again after its color is set.
		fillPaint.setColor(color);
		strokePaint.setColor(strokeColor);
		strokePaint.setAlpha(0xB4);
		int m = 6;
		// The fill is inset 6 pixels and the selection outline 3, so the outline sits just outside
		// the fill; a 100-pixel-wide view fills 6 to 94 and strokes 3 to 97.
		rect.set(m, m, getMeasuredWidth() - m, getMeasuredHeight() - m);
		canvas.drawRoundRect(rect, 10, 10, fillPaint);
		if (selected) {
			int p = 3;// selection outline around the swatch
			rect.set(p, p, getMeasuredWidth() - p, getMeasuredHeight() - p);
			canvas.drawRoundRect(rect, 10, 10, strokePaint);
		}
		super.onDraw(canvas);// draws the text
	}

}
