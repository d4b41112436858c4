/*
 * Measures a ListView by laying out every adapter row itself. onMeasure lets ListView settle the
 * width first, then gets each row from getView and measures it with _measureChild at the list's
 * width. It sets the total of the row heights as the measured height.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose measured height is the sum of all its rows, the dividers between them and the
 * list padding, so every row shows without the list scrolling itself.
 */
public class NonScrollListView 
extends ListView {

	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int iHeight = 0;
		// Measuring once with an unspecified height settles the width that setMeasuredDimension
		// reuses below.
		super.onMeasure(widthMeasureSpec, 
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		ListAdapter listAdapter = getAdapter();
		final int iTotalCount = (listAdapter == null) ? 
				0 : listAdapter.getCount();

		for (int i = 0; i < iTotalCount; i++) {

			final View listItem = listAdapter.getView(i, null, this);
			this._measureChild(listItem, widthMeasureSpec);
			iHeight += listItem.getMeasuredHeight();

		}

		// A divider stands between each two rows.
		iHeight += this.getDividerHeight() * Math.max(iTotalCount - 1, 0);

		// For example, three rows of 40 px with a 2 px divider and 5 px padding top and bottom
		// give 120 + 4 + 10 = 134.
		iHeight = this.getListPaddingTop() + 
			this.getListPaddingBottom() + iHeight;

		this.setMeasuredDimension(this.getMeasuredWidth(), iHeight);

	}

	private void _measureChild(View oView, int iParentWidthSpec) {

		AbsListView.LayoutParams layoutParams = 
			(AbsListView.LayoutParams) oView.getLayoutParams();

		// Rows that come without layout params get full width and wrapped height, and the height
		// check below treats wrapped height as unspecified.
		if (layoutParams == null) {

			layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					0 );

			oView.setLayoutParams(layoutParams);
		}

		// The list's left and right padding is taken from the available width before the row's own
		// width rule is applied.
		int iWidthSpec = ViewGroup.getChildMeasureSpec(
				iParentWidthSpec, 
				this.getListPaddingLeft() + this.getListPaddingRight(), 
				layoutParams.width );

		// Only a positive fixed height is imposed; wrap-content and fill-parent are negative
		// constants, so those rows measure at their natural height.
		int iHeightSpec = layoutParams.height > 0 ? 
			MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY) : 
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		oView.measure(iWidthSpec, iHeightSpec);

	}

}
