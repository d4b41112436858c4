/*
 * Holds one map point read from content.xml, its position scaled to the current zoom, and the
 * TextView pin that shows it, whose background and text follow the point's type, route index and
 * visited state.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.TextView;

public class PointInfoDTO {
	public int pointX;
	public int pointY;
	public String keyWord;
	public String title;
	public String latitude;
	public String longitude;
	public int level;
	public int type;
	public int index;
	public String url;
	public String audio;
	public TextView view;
	public Point curLoc = new Point();
	public boolean visitedFlag = false;
	@Override
	public String toString() {
		
		return title;
	}
	public void setScale(float scaleFactor)
	{
		// Each scaled coordinate is rounded, so pointX 101 at scale 0.5 gives 50.5 and curLoc.x
		// 51.
		curLoc.x = Math.round(pointX * scaleFactor);
		curLoc.y = Math.round(pointY * scaleFactor);
	}
	
	private int getImageResource(int type)
	{
		// Indexed by the PointInfoManager type constants 0 to 4, so a type outside that range
		// throws.
		int [] res = {R.drawable.poinormalbg,R.drawable.poistorebg,R.drawable.poitoiletbg, R.drawable.history, R.drawable.ticket};
		
		return res[type];
	}
	
	public void createView(Context ctx)
	{
		LayoutInflater inflater =  (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (TextView)inflater.inflate(R.layout.map_pin_point, null);
		// Index 0 and -1 mark the route's start and end pins and show no number; other attractions
		// show their index.
		if(type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) {
			if(index == 0) {
				view.setBackgroundResource(R.drawable.poistartbg);
				view.setText("");
			} else if(index == -1) {
				view.setBackgroundResource(R.drawable.poiendbg);
				view.setText("");
			} else {
				view.setBackgroundResource(getImageResource(type));
				setVisited(visitedFlag);
				view.setText( String.format( "%d", index) );
			}
		} else {
			view.setText( "" );
			view.setBackgroundResource(getImageResource(type));
		}
	}
	public void synVisitedStatus() {
		setVisited(visitedFlag);
	}
	/**
	 * createView must run first, since this writes to view; start, end and non-attraction points
	 * are left unchanged.
	 */
	public void setVisited(boolean flag) {
		if(type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION && index != -1 && index != 0) {
			visitedFlag = flag;
			if(!flag) {
				view.setBackgroundResource(R.drawable.poinormalbg);
			} else {
				view.setBackgroundResource(R.drawable.poivisitedbg);
			}
		}
	}
}
