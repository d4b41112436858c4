/*
 * Loads map points from the content.xml asset into infoMap, then reads trip.xml and builds one map
 * per trip mode (2, 4 or 6). Each trip map holds copies of the attractions named in that route,
 * numbered in route order, alongside every non-attraction point. One shared instance is built by
 * createInstance, which must run loadInfo before loadTrip because trips look attractions up by
 * title in infoMap. Callers read the trip map chosen by the saved trip-mode preference and filter
 * it by a point-type mask.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PointInfoManager {
	public static final int INFOPOINT_TYPE_ATTRACTION = 0;
	public static final int INFOPOINT_TYPE_STORE = 1;
	public static final int INFOPOINT_TYPE_RESTROOM = 2;
	public static final int INFOPOINT_TYPE_INTRODUCE = 3;
	public static final int INFOPOINT_TYPE_TICKET = 4;
	/**
	 * Stays null until createInstance runs, so getInstance returns null before then.
	 */
	private static PointInfoManager manager = null;	
	private String contentXML = "content.xml";
	private String tripXML = "trip.xml";
	
	/**
	 * Each key is the decimal x followed by the decimal y, so x 120 and y 45 give "12045"; the
	 * trip maps reuse these keys.
	 */
	Map<String,PointInfoDTO> infoMap = new HashMap<String,PointInfoDTO>();
	Map<String,PointInfoDTO> twoTrip = new HashMap<String,PointInfoDTO>();
	Map<String,PointInfoDTO> fourTrip = new HashMap<String,PointInfoDTO>();
	Map<String,PointInfoDTO> sixTrip = new HashMap<String,PointInfoDTO>();

	private PointInfoManager() {
	}
	
	/**
	 * Both assets are loaded only on the first call; later calls ignore ctx and return the same
	 * instance.
	 */
	public static PointInfoManager createInstance(Context ctx) {
		if(manager == null) {
			manager = new PointInfoManager();
			manager.loadInfo(ctx);
			manager.loadTrip(ctx);
		}
		return manager;
	}
	
	public static PointInfoManager getInstance() {
		return manager;
	}
	
	/**
	 * Loading only adds entries, so all four maps are cleared first to drop points that are no
	 * longer in the assets.
	 */
	public void refresh(Context ctx) {
		infoMap.clear();
		twoTrip.clear();
		fourTrip.clear();
		sixTrip.clear();
		loadInfo(ctx);
		loadTrip(ctx);
	}
	
	public Map<String,PointInfoDTO> getMapInfo()
	{
		// A missing preference reads as mode 2, and any value other than 4 or 6 also falls back to
		// the two-trip map.
		int tripMode = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE, 2);
		Map<String,PointInfoDTO> dtoArray = null;
		switch(tripMode)
		{
		case 2:
			dtoArray = twoTrip;
			break;
		case 4:
			dtoArray = fourTrip;
			break;
		case 6:
			dtoArray = sixTrip;
			break;
		default:
			dtoArray = twoTrip;
		} 
		
		return dtoArray;
	}
	public ArrayList<PointInfoDTO> getCurrentPoints() {
		int type = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);
		return getSpecPointsInfo( type );
	}
	
	/**
	 * Reads through the shared instance rather than this one, and the result follows HashMap
	 * iteration order, not file or route order. Introduce and ticket points are added whatever the
	 * mask holds, so type 5 returns attractions, restrooms, introduce and ticket points.
	 */
	public ArrayList<PointInfoDTO> getSpecPointsInfo( int type ) {
		ArrayList<PointInfoDTO> filteredList = new ArrayList<PointInfoDTO>();
		
		Object[] keys = manager.getMapInfo().keySet().toArray();
		PointInfoDTO dto = null;
		// The type argument is a bit mask: 1 = attractions, 2 = stores, 4 = restrooms
		for(Object key : keys ) {
			dto = manager.getMapInfo().get(key);
			if((( type & 1 ) != 0 ) && (dto.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION))
			{
				filteredList.add(dto);
			}
			if((( type & 2 ) != 0 ) && (dto.type == PointInfoManager.INFOPOINT_TYPE_STORE))
			{
				filteredList.add(dto);
			}
			if((( type & 4 ) != 0 ) && (dto.type == PointInfoManager.INFOPOINT_TYPE_RESTROOM))
			{
				filteredList.add(dto);
			}
			if(dto.type == INFOPOINT_TYPE_INTRODUCE) {
				filteredList.add(dto);
			}
			if(dto.type == INFOPOINT_TYPE_TICKET) {
				filteredList.add(dto);
			}
		}
		
		return filteredList;
	}
	
	/**
	 * A point is started at each point start tag, filled in by the child tags that follow and
	 * stored at its end tag. Any exception, such as a child tag before the first point or a
	 * non-numeric x, y or level, stops parsing for the rest of the file but keeps the points
	 * already stored.
	 */
	private void loadInfo(Context ctx) {
		XmlPullParser pullParser= Xml.newPullParser();
		int eventType;
		try (InputStream is = ctx.getAssets().open(contentXML))
		{
			pullParser.setInput(is, "utf-8");
			eventType = pullParser.getEventType();
			
			PointInfoDTO point = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
			    switch (eventType)
    			{
	    		case XmlPullParser.START_TAG:
		    		if("point".equalsIgnoreCase(pullParser.getName()))
			        {
		    			point = new PointInfoDTO();
		    			point.pointX = Integer.parseInt(pullParser.getAttributeValue(null, "x"));
		    			point.pointY = Integer.parseInt(pullParser.getAttributeValue(null, "y"));
			        }
		    		else if("latitude".equalsIgnoreCase(pullParser.getName()))
    				{
		    			point.latitude = pullParser.nextText();
    				}
		    		else if("longitude".equalsIgnoreCase(pullParser.getName()))
    				{
		    			point.longitude = pullParser.nextText();
    				}
		    		else if("title".equalsIgnoreCase(pullParser.getName()))
    				{
		    			point.title = pullParser.nextText();
    				}
		    		else if("keyword".equalsIgnoreCase(pullParser.getName()))
    				{
		    			point.keyWord = pullParser.nextText();
    				}
		    		else if("type".equalsIgnoreCase(pullParser.getName()))
    				{
		    			String res = pullParser.nextText();
		    			// A type text other than these five leaves type at its default 0, which is
		    			// the attraction value.
		    			if( res.equals( "attract" ) )
		    				point.type = INFOPOINT_TYPE_ATTRACTION;
		    			else if( res.equals( "diner" ) )
		    				point.type = INFOPOINT_TYPE_STORE;
		    			else if( res.equals( "restroom" ) )
		    				point.type = INFOPOINT_TYPE_RESTROOM;
		    			else if( res.equals( "introduce" ) )
					point.type = INFOPOINT_TYPE_INTRODUCE;
		    			else if( res.equals( "ticket" ) )
						point.type = INFOPOINT_TYPE_TICKET;
    				}
		    		else if("level".equalsIgnoreCase(pullParser.getName()))
    				{
		    			point.level = Integer.parseInt(pullParser.nextText());
    				}
					else if("url".equalsIgnoreCase(pullParser.getName()))
            		{
                		point.url = pullParser.nextText();
            		}
					else if("audio".equalsIgnoreCase(pullParser.getName()))
            		{
                		point.audio = pullParser.nextText();
            		}
				break;
			    case XmlPullParser.END_TAG:
				if("point".equalsIgnoreCase(pullParser.getName()))
    			{
				    infoMap.put(String.valueOf(point.pointX)+String.valueOf(point.pointY), point);
    			}
				break;
				
	    		}
				
			    eventType = pullParser.next();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For each comma-separated name in the route, in order, every attraction whose title matches
	 * it regardless of case is copied, with an index counting the matches in order, so "A,B,C"
	 * gives A 0, B 1 and C -1. Only the whole string is trimmed, so a space after a comma stays
	 * part of the next name and stops it matching. Attractions not on the route are left out,
	 * while every other point is put in as the same object, not a copy.
	 */
	private void makeTripMap(int mode, String roadMap) {
		String[] road = roadMap.trim().split(",");
		Map<String,PointInfoDTO> curTrip = null;
		switch(mode)
		{
		case 2:
			curTrip = twoTrip;
			break;
		case 4:
			curTrip = fourTrip;
			break;
		case 6:
			curTrip = sixTrip;
			break;
		default:
			curTrip = twoTrip;
		} 
		int leng = road.length;
		int index = 0;
		for(int i = 0; i < leng; i++) {
			for(String key : infoMap.keySet()) {
				PointInfoDTO p = infoMap.get(key);
				if(p.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) {
					if(road[i].equalsIgnoreCase(p.title)) {
						// A match on the last route name gets index -1, which createView draws as
						// the end pin, just as 0 gives the start pin.
						if(i == leng - 1)
							index = -1;
						PointInfoDTO newPoint = new PointInfoDTO();
						newPoint.pointX = p.pointX;
						newPoint.pointY = p.pointY;		
						newPoint.audio = p.audio;
						newPoint.keyWord = p.keyWord;
						newPoint.latitude = p.latitude;
						newPoint.level = p.level;
						newPoint.longitude = p.longitude;
						newPoint.title = p.title;
						newPoint.type = p.type;
						newPoint.visitedFlag = p.visitedFlag;
						newPoint.url = p.url;
						newPoint.index = index;						
						// Uses the same key as infoMap, so a point appears at most once per trip,
						// and a name repeated in the route replaces the earlier copy and its
						// index.
						curTrip.put(key, newPoint);
						index++;
					}
				} else {
					// Non-attractions are put again for every route name, each time the same
					// object under the same key.
					curTrip.put(key, p);
				}
			}
		}
	}
	/**
	 * The text of each trip element, read by nextText, becomes one route passed to makeTripMap
	 * with the element's mode; a mode that is not an integer throws and ends parsing of the trips
	 * after it.
	 */
	private void loadTrip(Context ctx) {
		XmlPullParser pullParser= Xml.newPullParser();
		int eventType;
		try (InputStream is = ctx.getAssets().open(tripXML))
		{
			pullParser.setInput(is, "utf-8");
			eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
			    switch (eventType)
    			{
	    		case XmlPullParser.START_TAG:
		    		if("trip".equalsIgnoreCase(pullParser.getName()))
			        {
		    			String mode = pullParser.getAttributeValue(null, "mode");
		    			
		    			String roadMap = pullParser.nextText();
		    			
		    			makeTripMap( Integer.parseInt(mode), roadMap);
		    			
			        } 
				break;
			    default:
				break;
				
	    		}
				
			    eventType = pullParser.next();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
