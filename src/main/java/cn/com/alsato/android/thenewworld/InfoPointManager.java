/*
 * Loads the map size and the info points from an XML asset once, into a process-wide singleton
 * that the rest of the app queries. createInstance builds it on the first call. The constructor
 * runs readXml, which passes the map element to readMap and each point element, through
 * readInfoPoints, to readInfoPoint, and then slices the parsed attractions into groups from a
 * resource array. Every point goes into allPoints, and points typed as attractions also go into
 * attractions. So the groups and search(String) see only attractions, while search(int, int), get
 * and getAll see all points. Point types are small ints that also act as bit positions in the type
 * mask of search(int, int).
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 管理从 XML 文件读入的 InfoPoint
 */
public class InfoPointManager {
	
	/** 定义 InfoPointType 景点*/
	public static final int INFOPOINT_TYPE_ATTRACTION = 0;
	/** 定义 InfoPointType 商店*/
	public static final int INFOPOINT_TYPE_STORE = 1;
	/** 定义 InfoPointType 洗手间*/
	public static final int INFOPOINT_TYPE_RESTROOM = 2;
	/** 定义 InfoPointType 广播*/
	public static final int INFOPOINT_TYPE_BROADCAST = 3;
	/** 定义 InfoPointType 咖啡*/
	public static final int INFOPOINT_TYPE_COFFEE = 4;
	/** 定义 InfoPointType 餐厅*/
	public static final int INFOPOINT_TYPE_DINER = 5;
	/** 定义 InfoPointType 急救服务点*/
	public static final int INFOPOINT_TYPE_FIRSTAID = 6;
	/** 定义 InfoPointType 信息中心*/
	public static final int INFOPOINT_TYPE_INFOCENTER = 7;
	/** 定义 InfoPointType 报警服务点*/
	public static final int INFOPOINT_TYPE_POLICE = 8;
	/** 定义 InfoPointType 售票点 */
	public static final int INFOPOINT_TYPE_TICKET = 9;
	/** 定义 InfoPointType 总数 */
	public static final int INFOPOINT_TYPE_COUNT = 10;
	/** 定义 InfoPointType 永久设施 */
	public static final int INFOPOINT_TYPE_PERMANENT = 6;
	

	/** InfoPointManager 单例，通过 {@link #createInstance(Context, String)} 初始化并可通过调用 getInstance() 返回  */
	private static InfoPointManager INSTANCE;
	
	/**
	 * Every parsed point in document order; get(index) indexes into this list, and getAll returns
	 * this same list, so callers share it with the manager.
	 */
	private ArrayList<InfoPoint> allPoints = new ArrayList<InfoPoint>();
	private ArrayList<InfoPoint> attractions = new ArrayList<InfoPoint>();
	/**
	 * Each entry is a subList view over attractions, not a copy, built once in the constructor.
	 */
	private ArrayList<List<InfoPoint>> attractionGroups = new ArrayList<List<InfoPoint>>();
	/**
	 * Original map size taken from the width and height attributes of the map element;
	 * InfoPoint.relocate divides by its width.
	 */
	private AnyView.Size mapSize = new AnyView.Size();
	/**
	 * Running counter that numbers the points that carry an index child element.
	 */
	private int infoPointCount = 0;
	
	/**
	 * 返回单例
	 * @return 创建好的 InfoPointManager 实例，未创建时为 null
	 */
	public static InfoPointManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Only the first call creates the instance; later calls return it and ignore their arguments.
	 */
	public static InfoPointManager createInstance(Context context,
			String xmlFileName) {
		if (INSTANCE == null) {
			INSTANCE = new InfoPointManager(context, xmlFileName);
		}
		return INSTANCE;
	}
	
	private InfoPointManager(Context context,
			String xmlFileName) {
		// Parse failures are only printed, so the manager is still built with whatever points were
		// read before the error.
		try {
			readXml(context, xmlFileName);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The array holds pairs of inclusive attraction positions; for example 0, 3 gives
		// subList(0, 4), the first four attractions. Each end must lie within attractions or
		// subList throws.
		int[] ranges = context.getResources().getIntArray(
				R.array.attraction_groups_range);
		for (int i = 0; i < ranges.length; i += 2) {
			attractionGroups.add(attractions.subList(ranges[i],
					ranges[i + 1] + 1));
		}
	}

	private void readXml(Context context, String xmlFileName)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		try (InputStream inputStream = context.getAssets().open(xmlFileName)) {
			xpp.setInput(inputStream, null);

			int eventType = xpp.getEventType();
			// Walks every event in the document; readMap and readInfoPoints each consume events up
			// to their own end tag, so the next() here moves past that end tag.
			while (XmlPullParser.END_DOCUMENT != eventType) {
				if (XmlPullParser.START_TAG == eventType) {
					if (xpp.getName().equals("map")) {
						readMap(xpp);
					} else if (xpp.getName().equals("inforpoints")) {
						readInfoPoints(xpp);
					}
				}
				eventType = xpp.next();
			}
		}
	}

	private void readMap(XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		mapSize.width = Integer.parseInt(xpp.getAttributeValue(null, "width"));
		mapSize.height = Integer
				.parseInt(xpp.getAttributeValue(null, "height"));
		// Skips everything inside map up to its end tag; only the two attributes are used.
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equals("map")) {
			eventType = xpp.next();
		}
	}

	private void readInfoPoints(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equals("inforpoints")) {
			if (eventType == XmlPullParser.START_TAG
					&& xpp.getName().equals("point")) {
				readInfoPoint(xpp);
			}
			eventType = xpp.next();
		}
	}

	private void readInfoPoint(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		InfoPoint infoPoint = new InfoPoint();
		
		infoPoint.origLoc.x = Integer
				.parseInt(xpp.getAttributeValue(null, "x"));
		infoPoint.origLoc.y = Integer
				.parseInt(xpp.getAttributeValue(null, "y"));

		// Each child's text is read with nextText, which leaves the parser on that child's end
		// tag, so the loop stops only at the point's own end tag.
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equals("point")) {
			if (eventType == XmlPullParser.START_TAG) {
				String prop = xpp.getName();
				String value = xpp.nextText();
				if (prop.equals("index")) {
					// The element's text is ignored. The index is the number of index elements
					// seen in earlier points, so it matches the point's position in allPoints only
					// when every point has one.
					infoPoint.index = infoPointCount++;
				} else if (prop.equals("name")) {
					infoPoint.name = value;
				} else if (prop.equals("keyword")) {
					infoPoint.keyword = value;
				} else if (prop.equals("level")) {
					infoPoint.level = Integer.parseInt(value);
				} else if (prop.equals("desc")) {
					infoPoint.desc = value;
				} else if (prop.equals("audio")) {
					infoPoint.audio = FilterAudio(value);
				} else if (prop.equals("type")) {
					// An unknown type string, or a point without a type element, keeps the int
					// default 0, which is INFOPOINT_TYPE_ATTRACTION.
					if (value.equals("attract")) {
						infoPoint.type = INFOPOINT_TYPE_ATTRACTION;
					} else if (value.equals("broadcast")) {
						infoPoint.type = INFOPOINT_TYPE_BROADCAST;
					} else if (value.equals("coffee")) {
						infoPoint.type = INFOPOINT_TYPE_COFFEE;
					} else if (value.equals("diner")) {
						infoPoint.type = INFOPOINT_TYPE_DINER;
					} else if (value.equals("firstaid")) {
						infoPoint.type = INFOPOINT_TYPE_FIRSTAID;
					} else if (value.equals("infor")) {
						infoPoint.type = INFOPOINT_TYPE_INFOCENTER;
					} else if (value.equals("police")) {
						infoPoint.type = INFOPOINT_TYPE_POLICE;
					} else if (value.equals("restroom")) {
						infoPoint.type = INFOPOINT_TYPE_RESTROOM;
					} else if (value.equals("store")) {
						infoPoint.type = INFOPOINT_TYPE_STORE;
					} else if (value.equals("ticket")) {
						infoPoint.type = INFOPOINT_TYPE_TICKET;
					}
				}
			}
			eventType = xpp.next();
		}

		allPoints.add(infoPoint);
		if (infoPoint.type == INFOPOINT_TYPE_ATTRACTION) {
			attractions.add(infoPoint);
		}
	}

	private String FilterAudio(String raw) {
		return raw;
	}
	
	public AnyView.Size getMapSize() {
		return mapSize;
	}
	
	public ArrayList<InfoPoint> getAll() {
		return allPoints;
	}
	
	
	/**
	 * The array is indexed directly by pinType, in the order of the INFOPOINT_TYPE constants. Values
	 * outside 0..9 throw ArrayIndexOutOfBoundsException.
	 */
	public static int getImageResource(int pinType) {
		final int[] resIds = {
			R.drawable.infor_attract,
			R.drawable.infor_store,
			R.drawable.infor_restroom,
			R.drawable.infor_broadcast,
			R.drawable.infor_coffee,
			R.drawable.infor_diner,
			R.drawable.infor_firstaid,
			R.drawable.infor_infocenter,
			R.drawable.infor_police,
			R.drawable.infor_ticket,
		};
		return resIds[pinType];
	}

	/**
	 * A point holds its XML position in origLoc and its position on the currently displayed map in
	 * curLoc, which relocate sets.
	 */
	class InfoPoint {
		Point curLoc = new Point();
		Point origLoc = new Point();
		ImageView view = null;
		String name;
		int type;
		int index;
		int level;
		String audio;
		String keyword;
		String desc;
		@Override
		public String toString() {
			return name;
		}

		public void relocate(AnyView.Size mapSize) {
			// Both axes use the width ratio. For example, an original width of 2000 shown at 1000
			// gives 0.5, so origLoc (400, 300) becomes curLoc (200, 150).
			float xScale = (float) mapSize.width / InfoPointManager.this.mapSize.width;
			this.curLoc.x = Math.round(this.origLoc.x * xScale);
			this.curLoc.y = Math.round(this.origLoc.y * xScale);
		}

	}

	public ArrayList<InfoPoint> search(String keyword) {
		ArrayList<InfoPoint> result = new ArrayList<InfoPoint>();
		// A null or empty keyword returns the attractions list itself rather than a copy, so
		// changes to the result change the manager.
		if (keyword == null || keyword.equals("")) {
			return attractions;
		}

		// Matching is a case-insensitive substring test on keyword or name, so every attraction
		// needs both fields set.
		keyword = keyword.toLowerCase();
		for (InfoPoint p : attractions) {
			if (p.keyword.toLowerCase().contains(keyword) || p.name.toLowerCase().contains(keyword)) {
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * type is a bit mask with bit n for type n, not a single type constant. A point is kept if its
	 * level is at most level and its type bit is set in the mask or is the store or restroom bit.
	 */
	public ArrayList<InfoPoint> search(int level, int type) {
		ArrayList<InfoPoint> result = new ArrayList<InfoPoint>();
		// stores (bit 1) and restrooms (bit 2) are always included
		int focused = type | INFOPOINT_TYPE_PERMANENT;

		for (InfoPoint p : allPoints) {
			// Example: type 16 (the coffee bit) gives focused 22. A diner point, type 5, tests 32
			// & 22 = 0 and is skipped. A store, type 1, tests 2 & 22 = 2 and is kept if its level
			// allows.
			if (p.level <= level && (((1 << p.type) & focused) != 0)) {
				result.add(p);
			}
		}

		return result;
	}

	public InfoPoint get(int index) {
		return allPoints.get(index);
	}

	/**
	 * Returns a live view over attractions built from the resource ranges; index must be below the
	 * number of pairs.
	 */
	public List<InfoPoint> attractionGroup(int index) {
		return attractionGroups.get(index);
	}
}
