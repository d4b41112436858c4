/*
 * Builds a vertical menu panel whose item area can be shown and hidden, with each item starting a
 * different activity. There are two ways to create it. The button constructor inflates the menu
 * layout into itself, and the XML constructor relies on the framework to do that. Both then reach
 * onFinishInflate, which finds the child views and attaches the click listeners. Item listeners
 * collapse the panel before launching their activity by name through MapApplication.createIntent.
 * The shared content field is only set in onFinishInflate, so every toggle, item and close call
 * depends on that having run first.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobclick.android.MobclickAgent;

public class SlidingMenu extends LinearLayout {

	private ImageView button;

	private View content;

	private ImageView close_btn;

	private Context context;

	private static final int MENU_CONTENT_HEIGHT = 210;

	private static final int ANIM_DURATION = 1000;

	/**
	 * Any visibility other than GONE takes the hide branch. So an INVISIBLE panel gets collapsed
	 * to GONE rather than shown, and a GONE panel becomes VISIBLE.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (content.getVisibility() == View.GONE) {
				showMenuContent();
			} else {
				hideMenuContent();
			}
		}
	};

	/**
	 * Collapses first, so the panel is already hidden if the user returns to the screen holding
	 * this menu.
	 */
	private View.OnClickListener settingListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("SettingActivity");
			context.startActivity(intent);
		}
	};

	private View.OnClickListener transportListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("MetroInfoActivity");
			context.startActivity(intent);
		}
	};

	private View.OnClickListener guideListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("AboutActivity");
			context.startActivity(intent);
		}
	};

	/**
	 * Records the point-list analytics event before launching, so the event is counted even if the
	 * launch fails.
	 */
	private View.OnClickListener poiListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			MobclickAgent.onEvent(context, MapApplication.UM_POINTLIST);
			Intent intent = MapApplication
					.createIntent("PointListActivity");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener moreListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("MoreInfoActivity");
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener helpListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("HelpInfoActivity");
			context.startActivity(intent);
		}
	};

	private View.OnClickListener weiboItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideMenuContent();
			Intent intent = MapApplication
					.createIntent("WeiboActivity");
			context.startActivity(intent);
		}
	};

	/**
	 * The button passed in lives outside this view and becomes the toggle for the item panel.
	 */
	public SlidingMenu(Context context, ImageView btn) {
		super(context);

		this.context = context;

		setOrientation(LinearLayout.VERTICAL);

		button = btn;
		button.setOnClickListener(buttonListener);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this layout makes the menu's children direct descendants of this view, so
		// the findViewById calls in onFinishInflate can reach them.
		inflater.inflate(R.layout.menu, this, true);
		// Inflating into an existing view does not call onFinishInflate.
		onFinishInflate();
	}

	/**
	 * Used when the menu is declared in XML; the framework inflates the children and then calls
	 * onFinishInflate itself.
	 */
	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only the button constructor has a button; a menu declared in XML has none.
		if (button != null) {
			button.setOnClickListener(buttonListener);
		}

		// The panel starts collapsed. Each lookup below expects the layout to contain that id; a
		// missing one makes the following setOnClickListener throw.
		content = findViewById(R.id.menuContent);
		content.setVisibility(View.GONE);

		View setting = findViewById(R.id.menuSettingItem);
		setting.setOnClickListener(settingListener);
		
		 View guide = findViewById(R.id.menuGuideItem);
		 guide.setOnClickListener(guideListener);
		 
		 View poi = findViewById(R.id.menuPoiItem);
		 poi.setOnClickListener(poiListener);
		 
		 View help = findViewById(R.id.menuHelpItem);
		 help.setOnClickListener(helpListener);
		 
		 close_btn = (ImageView) findViewById(R.id.close_icon);
		 close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideMenuContent();
			}
		});
		 
		 findViewById(R.id.menuMoreItem).setOnClickListener(moreListener);
		 findViewById(R.id.menuTransportItem).setOnClickListener(transportListener);

		 View weibo = findViewById(R.id.weiboItem);
		 weibo.setOnClickListener(this.weiboItemListener);
		 
		 View aboutUs = findViewById(R.id.menuAboutItem);
		 // Unlike the other items, this one does not collapse the panel before launching its
		 // activity.
		 aboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent infoIntent = MapApplication
						.createIntent("InfoCenterActivity");
				context.startActivity(infoIntent);
				
			}
		});
	}
	
	/**
	 * Lets outside code collapse the panel, for example when the hosting screen is leaving.
	 */
	public void close() {
		this.content.setVisibility(View.GONE);
	}
	
	private void showMenuContent() {
		content.setVisibility(View.VISIBLE);
	}

	private void hideMenuContent() {
		this.close();
	}
}
