/*
 * Draws map markers and a pop-up prompt over CityMapView in map coordinates. Each refresh fetches
 * points from PointInfoManager, scales them to the tiles' current size, adds marker views for
 * those inside the visible rect and, if the last selected point is still shown, reopens the
 * prompt. Tapping a marker makes it active and calls centerOn; the map's scroll then re-lays tiles
 * and calls refresh again, which shows the prompt. setMapView must be called before any marker is
 * clicked.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class InfoPointLayer extends AbsoluteLayout {

	private CityMapView mapView;

	public static final int INFOPOINT_WIDTH = 36;
	public static final int INFOPOINT_HEIGHT = 38;
	public static final int PROMPT_UP_WIDTH = 150;
	/**
	 * Width of the last measured prompt, set by showPrompt and read by CityMapView.centerOn.
	 */
	public static int prompt_width = PROMPT_UP_WIDTH;
	public static final int PROMPT_UP_HEIGHT = 36;
	public static final int PROMPT_DOWN_WIDTH = 15;
	public static final int PROMPT_DOWN_HEIGHT = 12;

	private ArrayList<PointInfoDTO> infoPoints = null;
	private PointInfoDTO activePoint = null;// 当前被点击的景点

	private PointInfoDTO playingAudioPoint = null;

	private int currentType = -1;
	private int currentLevel = -1;

	/**
	 * Scratch params and origin reused for each marker and for the prompt.
	 */
	private AbsoluteLayout.LayoutParams params;
	private Point origin;
	private LinearLayout prompt;
	private TextView promptName;
	private ImageView promptDetail;
	private ImageView promptDown;
	
	private View.OnClickListener infoPointClickListener = new OnClickListener() {

		public void onClick(View v) {
			// The tag set in loadInfoPointView carries the point.
			PointInfoDTO p = (PointInfoDTO) v.getTag();
			activePoint = p;
			mapView.centerOn(p);
		}
	};

	private View.OnClickListener promptPauseClickListener = new OnClickListener() {

		public void onClick(View v) {
		     
		}
	};

	private View.OnClickListener promptDetailClickListener = new OnClickListener() {

		public void onClick(View v) {
			// The fourth argument is pointX and pointY joined with no separator.
			StringBuilder builder = new StringBuilder();
			builder.append(String.valueOf(activePoint.pointX)).append(
					String.valueOf(activePoint.pointY));
			Intent intent = MapApplication.createWebIntent(
					activePoint.title, activePoint.url, activePoint.audio,
					builder.toString());
			getContext().startActivity(intent);
		}
	};

	private PointInfoManager manager;

	
	public InfoPointLayer(Context context) {
		super(context);
		manager = PointInfoManager.getInstance();
		origin = new Point();
		initInfoPointLayer(context);
	}

	private void initInfoPointLayer(Context context) {
		// prompt and detail button
		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		prompt = (LinearLayout) factory.inflate(R.layout.prompt, null);
		promptName = (TextView) prompt.findViewById(R.id.prompt_name);
		promptDetail = (ImageView) prompt.findViewById(R.id.prompt_detail);

		promptDetail.setOnClickListener(promptDetailClickListener);

		promptDown = new ImageView(context);
		promptDown.setImageResource(R.drawable.prompt_down);

		prompt.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
		promptDown.setLayoutParams(new AbsoluteLayout.LayoutParams(
				PROMPT_DOWN_WIDTH, PROMPT_DOWN_HEIGHT, 0, 0));
	}

	public void setMapView(CityMapView v) {
		mapView = v;
	}

	public void refresh(int level, int type, AnyView.Size scaledMapSize,
			Rect bounds) {
		// The active point survives only if it is still inside bounds after this rebuild.
		PointInfoDTO lastActive = activePoint;
		
		infoPoints = manager.getCurrentPoints();
		currentLevel = level;
		currentType = type;
		
		// This also removes the prompt, so showPrompt adds it back.
		removeAllViews();
		activePoint = null;
		// Example: scaled width 1000 on a map 2000 wide gives 0.5; curLoc is tested after
		// setScale.
		float scale = (float) scaledMapSize.width
				/ CityMapActivity.getMapSize().width;
		for (PointInfoDTO p : infoPoints) {
			p.setScale(scale);
			if (bounds.contains(p.curLoc.x, p.curLoc.y)) {
				addInfoPoint(p);
				
				if (p == lastActive)
					activePoint = p;
			}
		}
		if (activePoint != null)
			showPrompt();

		// Scrolling to the same rect as the tiles lines markers up with them.
		scrollTo(bounds.left, bounds.top);
		invalidate();
	}

	public void clickInfoPoint(PointInfoDTO p) {
		// Builds the view first so performClick runs the marker listener and centres the map.
		loadInfoPointView(p);
		p.view.performClick();
	}

	public void hidePrompt() {
		// Acts only when the prompt is attached.
		if (prompt.getParent() != null) {
			removeView(promptDown);
			removeView(prompt);

			activePoint = null;
		}
	}

	public void clear() {

		Map<String, PointInfoDTO> all = manager.getMapInfo();
		// Drops the view of every point the manager knows.
		for (String key : all.keySet()) {

			all.get(key).view = null;
		}
	}

	private void addInfoPoint(PointInfoDTO p) {

		loadInfoPointView(p);
		// Places the marker so its bottom centre sits on the point: (200, 300) becomes (182, 262).
		origin.x = p.curLoc.x - INFOPOINT_WIDTH / 2;
		origin.y = p.curLoc.y - INFOPOINT_HEIGHT;

		params = (AbsoluteLayout.LayoutParams) p.view.getLayoutParams();
		params.x = origin.x;
		params.y = origin.y;

		p.view.setLayoutParams(params);
		addView(p.view);
	}

	private void loadInfoPointView(PointInfoDTO p) {

		p.createView(getContext());

		p.view.setOnClickListener(infoPointClickListener);

		p.view.setTag(p);
		p.view.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));

		p.synVisitedStatus();
	}

	private void showPrompt() {
		int x;
		int y;
		TextView view = activePoint.view;
		x = ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).x;
		y = ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).y;

		// The detail button shows only for points with a URL.
		if (TextUtils.isEmpty(activePoint.url))
			promptDetail.setVisibility(View.GONE);
		else
			promptDetail.setVisibility(View.VISIBLE);

		promptName.setText(activePoint.title);

		// Measured first because its width and height decide its position.
		prompt.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		params = (AbsoluteLayout.LayoutParams) promptDown.getLayoutParams();
		// The arrow sits just above the marker: a marker at (182, 262) puts it at (200, 250).
		params.x = x + InfoPointLayer.INFOPOINT_WIDTH / 2;
		params.y = y - InfoPointLayer.PROMPT_DOWN_HEIGHT;
		promptDown.setLayoutParams(params);
		params = (AbsoluteLayout.LayoutParams) prompt.getLayoutParams();
		// The bubble is centred over the marker and clamped at 0 on the left: width 150 at x 182
		// gives 125; it sits above the arrow.
		params.x = (INFOPOINT_WIDTH - prompt.getMeasuredWidth()) / 2 + x;
		if (params.x < 0)
			params.x = 0;
		params.y = y - (prompt.getMeasuredHeight() + PROMPT_DOWN_HEIGHT);
		prompt_width = prompt.getMeasuredWidth();
		prompt.setLayoutParams(params);

		addView(prompt);
		addView(promptDown);
	}

	public void OnPlayback(boolean result){
		
	}
}
