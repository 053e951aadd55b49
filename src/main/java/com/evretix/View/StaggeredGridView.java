package com.evretix.View;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 商品网格: a two-column grid built on ListView. Each list row holds two cells of the adapter's
 * items, so header and footer views take whole rows and the AbsListView scroll callbacks,
 * getCount and getLastVisiblePosition count rows. A tap on a cell reaches the
 * OnItemClickListener with the item's adapter position and id (headers not counted).
 */
public class StaggeredGridView extends ListView {
	private static final int COLUMNS = 2;
	private ListAdapter mItems;

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mItems = adapter;
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	/** The footer is not a clickable item; adding it again keeps one copy. */
	@Override
	public void addFooterView(View v) {
		removeFooterView(v);
		super.addFooterView(v, null, false);
	}

	private final OnClickListener mCellClick = new OnClickListener() {
		@Override
		public void onClick(View cell) {
			int position = (Integer) cell.getTag();
			performItemClick(((ViewGroup) cell).getChildAt(0), position, mItems.getItemId(position));
		}
	};

	/**
	 * One row of COLUMNS cells. The cells fill the row and take all its taps; an empty cell past
	 * the last item takes them and does nothing.
	 */
	private class RowAdapter extends BaseAdapter {
		// Its own adapter, so that the list unregisters from the one it registered with.
		private final ListAdapter mItems;

		RowAdapter(ListAdapter items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return (mItems.getCount() + COLUMNS - 1) / COLUMNS;
		}

		@Override
		public Object getItem(int row) {
			return null;
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mItems.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mItems.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LinearLayout line = (LinearLayout) convertView;
			if (line == null) {
				line = new LinearLayout(getContext());
				line.setOrientation(LinearLayout.HORIZONTAL);
				for (int c = 0; c < COLUMNS; c++) {
					FrameLayout cell = new FrameLayout(getContext());
					cell.setOnClickListener(mCellClick);
					line.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				}
			}
			for (int c = 0; c < COLUMNS; c++) {
				FrameLayout cell = (FrameLayout) line.getChildAt(c);
				int position = row * COLUMNS + c;
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				cell.setEnabled(position < mItems.getCount());
				if (!cell.isEnabled()) {
					if (old != null) {
						old.setVisibility(View.INVISIBLE);
					}
					continue;
				}
				cell.setTag(position);
				// The cell's item view is handed back as convertView.
				View item = mItems.getView(position, old, cell);
				item.setVisibility(View.VISIBLE);
				if (item != old) {
					cell.removeAllViews();
					cell.addView(item);
				}
			}
			return line;
		}
	}
}
