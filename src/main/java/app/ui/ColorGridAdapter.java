/*
 * Adapts a list of ColorInfo items to a grid of ColorSwatchView cells, one per item, using each
 * item's index field as the swatch color. Views handed back for reuse are rebound rather than
 * rebuilt, and selectedPosition marks at most one cell with an outline.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import app.color.ColorInfo;

import com.velvovik.colormeter.R;

import java.util.List;

public final class ColorGridAdapter extends ArrayAdapter {
	public final List<ColorInfo> items;
	public final Context context;
	/**
	 * -1 matches no position, since positions start at 0, so no cell is outlined until a caller
	 * sets it.
	 */
	public int selectedPosition = -1;

	public ColorGridAdapter(Context context, List items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes every recycled view came from this adapter; only new views get size and
		// padding from the dimension resources.
		ColorSwatchView view = (ColorSwatchView) convertView;

		if (convertView == null) {
			int color = items.get(position).index;
			view = new ColorSwatchView(context, color);
			convertView = view;
			int col_w = context.getResources().getDimensionPixelSize(R.dimen.gridview_col_width);   
			int col_h = context.getResources().getDimensionPixelSize(R.dimen.gridview_col_height);   
			int p = context.getResources().getDimensionPixelSize(R.dimen.gridview_col_padding);
			convertView.setLayoutParams(new AbsListView.LayoutParams(col_w,col_h));
			convertView.setPadding(p, p, p, p);
		}
		view.setColor(items.get(position).index);
		view.setFlagSelected(position == selectedPosition);
		view.invalidate();
		return convertView;
	}
}
