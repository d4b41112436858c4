/*
 * Shows a map centred on a fixed landmark point and, when the location button is pressed, the
 * device's position as a second marker, then zooms to fit both. Pressing the button picks the best
 * enabled coarse, low-power provider, shows its last known fix, and starts listening for updates.
 * A progress bar and locatingFlag mark the search as running. The first location update, or a
 * message sent after five seconds from a Timer thread to the UI-thread Handler, clears both. Each
 * new location replaces the single person overlay and refits the view via fitGeoPoints.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.mobclick.android.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PositionMapActivity extends MapActivity {
    /**
     * 主地图视图
     */
    private MapView mapView;
    
    /**
     * 地图控制器：可以用来设置地图的放大比例，视野范围等
     */
    private MapController mapController;
    
    /**
     * 当前位置GeoPoint
     */
    private GeoPoint curGeoPoint = null;
    
    /**
     * 紫禁城位置GeoPiont
     */
    private GeoPoint forbiddenGeoPoint = null;
    
    /**
     * Location service handle; also used in onDestroy to drop the listener.
     */
    private LocationManager lm;
    
    /**
     * True while a location request is pending; while set, the location button does nothing, so
     * repeated taps cannot stack timers or requests.
     */
    private boolean locatingFlag=false;
    
    private ProgressBar waitingBar;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map);
        
        this.mapView = (MapView)findViewById(R.id.google_map_view);
        
        waitingBar=(ProgressBar) findViewById(R.id.locate_waiting);
        waitingBar.setVisibility(View.GONE);
        
        //设置MapView的属性
        this.mapController = mapView.getController();
        mapView.setEnabled(true);
        mapView.setClickable(true);
        //视图上显示放大缩小按钮
        mapView.setBuiltInZoomControls(true);
        //设置初始的缩放比例
        mapController.setZoom(15);
        //指定初始的紫禁城位置，并将视图定位到该位置
        forbiddenGeoPoint = new GeoPoint(31222000,121474000);
        // GeoPoint takes microdegrees, so this point is fixed; both the initial view and
        // ForbiddenCityLocationOverlay read forbiddenGeoPoint.
        mapController.animateTo(forbiddenGeoPoint);
        
        //实例化一个覆盖物实例，并把它加到到地图视图的覆盖物列表中
        List<Overlay> list = mapView.getOverlays();
        ForbiddenCityLocationOverlay forbidden = new ForbiddenCityLocationOverlay();
        list.add(forbidden);
        mapView.postInvalidate();
        
        //获取定位管理器
        lm=(LocationManager) getSystemService(LOCATION_SERVICE);
        
        ImageView locationBtn=(ImageView) findViewById(R.id.location_btn);
        
        locationBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Cleared by either ll.onLocationChanged or the handler message, whichever comes
                // first.
                if(!locatingFlag){
                    // Logs an analytics event for the button press before any location work, so it
                    // is counted even when locating fails.
                    MobclickAgent.onEvent(PositionMapActivity.this, MapApplication.UM_CAMERA);
                    if (lm != null){
                        //根据条件获取最佳的Provider
                        String providerName=lm.getBestProvider(getCriteria(), true);
                        // getBestProvider is called with enabledOnly true, so null means no
                        // enabled provider fits the criteria; the user is then told and sent to
                        // the location settings screen.
                        if (providerName!=null){
                            //获取对应Provider的最后一次定位信息
                            Location location=lm.getLastKnownLocation(providerName);
                            //显示该位置到地图上
                            updateView(location);
                            //设置Provider监听器
                            lm.requestLocationUpdates(providerName, 1000, 8, ll);
                            locatingFlag=true;
                            waitingBar.setVisibility(View.VISIBLE);
                            final Timer timer = new Timer();    
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                    // The single task is done, so the timer's thread ends.
                                    timer.cancel();
                                }
                            };
                            // Five-second fallback: if no fix arrives, the handler still hides the
                            // progress bar and re-enables the button.
                            timer.schedule(task, 5000);
                        }
                        else{
                            String errorTip = MapApplication.appContext.getResources().getString(R.string.google_map_loc_error);
                            Toast t = Toast.makeText(PositionMapActivity.this, errorTip, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        
                            t.show();
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }
                    else{
                        // Reached only when getSystemService returned no LocationManager; the user
                        // is sent to the location settings screen as well.
                        String errorTip = MapApplication.appContext.getResources().getString(R.string.google_map_loc_fault);
                        Toast t = Toast.makeText(PositionMapActivity.this, errorTip, Toast.LENGTH_SHORT);
                    
                        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        t.show();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
            }
        });
    }
    /**
     * Required by MapActivity; false since no route is drawn.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * 当当前位置发生变化时，刷新Mapview；
     */
    LocationListener ll= new LocationListener(){
        // Any fix ends the waiting state, and the pin and view update on every later fix too.
        public void onLocationChanged(Location location){
            waitingBar.setVisibility(View.GONE);
            locatingFlag=false;
            updateView(location); // 更新Mapview
        }
        public void onProviderDisabled(String provider){
        }
        public void onProviderEnabled(String provider){
        }
        // A status change hides the progress bar but leaves locatingFlag set, so the button stays
        // blocked until a fix or the timer message.
        public void onStatusChanged(String provider, int status, Bundle Extras){
            Log.d( "GPS", "status change : " + status );
            waitingBar.setVisibility(View.GONE);
        }
    };
    
    /**
     * Coarse accuracy, no cost, and low power widen the set of providers that can match, such as
     * network-based ones as well as GPS.
     */
    public Criteria getCriteria(){
        Criteria criteria=new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }
    
    
    
    /**
     * Created on the UI thread during construction, so messages from the Timer thread are handled
     * on that thread, where touching views is allowed.
     */
    private Handler handler = new Handler() {    
        @Override
       public void handleMessage(Message msg) {    
            switch(msg.what) {
                // Every message, whatever its what value, ends the waiting state; the timer sends
                // what 1.
                default:
                    waitingBar.setVisibility(View.GONE);
                    locatingFlag=false;
                    super.handleMessage(msg);
                    break;
             }
        }
    };
    
    /**
     * 根据两点的经纬度，调整mapview的范围，使屏幕中心能够显示两个点（解决因两点过远而够不到的问题）
     */
    private void fitGeoPoints(){
        // Bounds start inverted (north at the lowest latitude, west at the highest longitude) so
        // the first real point sets them; all values are microdegrees.
        int NLatitude = -90000000;
        int SLatitude = 90000000;
        int ELongitude = -180000000;
        int WLongitude = 180000000;
        int tempCurLat = -90000000;
        int tempCurLon = 180000000;
        int tempForLat = 90000000;
        int tempForLon = -180000000;
        // With no current fix the view is left as it is; only when both points exist is a fit
        // computed.
        if (curGeoPoint != null){
            tempCurLat = curGeoPoint.getLatitudeE6();
            tempCurLon = curGeoPoint.getLongitudeE6();
            
            NLatitude = Math.max(NLatitude, tempCurLat);
            WLongitude = Math.min(WLongitude, tempCurLon);
            SLatitude = Math.min(SLatitude, tempCurLat);
            ELongitude = Math.max(ELongitude, tempCurLon);
            
            tempForLat = forbiddenGeoPoint.getLatitudeE6();
            tempForLon = forbiddenGeoPoint.getLongitudeE6();
            
            NLatitude = Math.max(NLatitude, tempForLat);
            WLongitude = Math.min(WLongitude, tempForLon);
            SLatitude = Math.min(SLatitude, tempForLat);
            ELongitude = Math.max(ELongitude, tempForLon);
            
            //地图中心点的坐标
            GeoPoint center = new GeoPoint((NLatitude+SLatitude)/2, (ELongitude+WLongitude)/2);
            //南北纬度之间的距离
            int LatDelta = (int)(Math.abs(NLatitude-SLatitude)*1.1);
            //东西经度之间的距离
            int LonDelta = (int)(Math.abs(ELongitude-WLongitude)*1.1);
            //当前视图移动至地图中心点坐标
            mapController.animateTo(center);
            //将地图缩放至合适的倍数，以显示所有覆盖物
            mapController.zoomToSpan(LatDelta,LonDelta);
        }
    }
    
    /**
     * 显示我的位置
     */
    public void updateView(Location location){
        // A null location, such as no last known fix yet, leaves the map and curGeoPoint
        // unchanged.
        if (location!=null){
            double c_lat = location.getLatitude();
            double c_lon = location.getLongitude();
            // Degrees are scaled to microdegrees and truncated toward zero, e.g. 31.2345678
            // becomes 31234567.
            curGeoPoint = new GeoPoint((int)(c_lat*1E6),(int)(c_lon*1E6));
            
            // The overlay draws curGeoPoint at draw time, so a new instance reads the just-updated
            // field.
            PersonLocationOverlay mypos = new PersonLocationOverlay();
            List<Overlay> list = mapView.getOverlays();
            //先要在覆盖物列表中查找是否之前已添加了我的位置的覆盖物
            for (Overlay overlay : list){
                //若已添加，则把它从覆盖物列表中删去
                if (overlay instanceof PersonLocationOverlay){
                    // break ends the loop straight after remove, so the for-each iterator is not
                    // advanced over the changed list; at most one person overlay is kept.
                    list.remove(overlay);
                    break;
                }
            }
            //将我的位置覆盖物添加到覆盖物列表的末尾
            list.add(mypos);
            /**
             * 调用fitGeoPoints()适配地图范围以显示两个覆盖物
             */
            fitGeoPoints();
            return;
        }
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking is paired with onResume.
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates asked for by the location button end with the screen.
        if (lm != null) {
            // removeUpdates with a listener that was never registered has no effect, so this runs
            // whether or not the button was used.
            lm.removeUpdates(ll);
        }
    }
    /**
     * 自定义的覆盖物，在该类中定义覆盖物的绘制方法
     */
    class ForbiddenCityLocationOverlay extends Overlay{
        /**
         * Overlay子类必须要要实现的draw方法，用来绘制覆盖物
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when){
            super.draw(canvas, mapView, shadow, when);
            Paint p = new Paint();
            Point screenPoint = new Point();
            //若紫禁城的GeoPoint不为空，则该覆盖物会绘制在该点
            if (forbiddenGeoPoint!=null){
                //采用投影的方式，将经纬度的地理坐标转换为屏幕上的像素坐标
                mapView.getProjection().toPixels(forbiddenGeoPoint, screenPoint);
                //取得需要绘制在地图上的图片资源，并绘制
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.forbiddenpin);       
                // The bitmap's top-left corner is put 25 px left of and 25 px above the projected
                // screen point.
                canvas.drawBitmap(bmp, screenPoint.x-25, screenPoint.y-25, p);
            }
            // Returning true asks the map to keep redrawing this overlay.
            return true;
        }
    }
    
    /**
     * 自定义的覆盖物，在该类中定义覆盖物的绘制方法
     */
    class PersonLocationOverlay extends Overlay{
        /**
         * Overlay子类必须要要实现的draw方法，用来绘制覆盖物
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when){
            super.draw(canvas, mapView, shadow, when);
            Paint p = new Paint();
            Point screenPoint = new Point();
            //若当前的GeoPoint不为空，则该覆盖物会绘制在该点
            if (curGeoPoint!=null){
                //采用投影的方式，将经纬度的地理坐标转换为屏幕上的像素坐标
                mapView.getProjection().toPixels(curGeoPoint, screenPoint);
                //取得需要绘制在地图上的图片资源，并绘制
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.locationpin);  
                // Offset 10 px left and 25 px up from the projected point, unlike the landmark
                // pin.
                canvas.drawBitmap(bmp, screenPoint.x-10, screenPoint.y-25, p);
            }
            return true;
        }
    }
}
