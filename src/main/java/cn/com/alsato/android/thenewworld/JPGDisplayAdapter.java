/*
 * Backs a list or grid widget with a list of bitmaps, one item per bitmap, showing each in the jpg
 * image view of an inflated jpg_adapter layout. The adapter reads the caller's list on every call,
 * so it reflects later changes to that list.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class JPGDisplayAdapter extends BaseAdapter {

	private LayoutInflater curInflater;

	private ArrayList<Bitmap> jpgBMPList;

	public JPGDisplayAdapter(Context context, ArrayList<Bitmap> jpgBMPList) {
		this.curInflater = LayoutInflater.from(context);
		this.jpgBMPList = jpgBMPList;
	}

	@Override
	public int getCount() {
		return this.jpgBMPList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.jpgBMPList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed and inflates only when none is given; the image
		// is set every time because a recycled row still shows its old bitmap.
		if (convertView == null) {
			convertView = curInflater.inflate(R.layout.jpg_adapter, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.jpg);
		imageView.setImageBitmap(this.jpgBMPList.get(position));
		return convertView;
	}

}
