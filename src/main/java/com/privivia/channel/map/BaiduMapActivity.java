/*
 * Lets the user pick a place on a Baidu map and returns it as a POI to the screen that opened it.
 * A location fix, a finished pan of the map, or a keyword search in a city each refills one shared
 * POI list, and the adapter draws that list with one row checked. The reverseGeoEnabled flag links
 * these paths: code that moves the camera itself clears it, so the next camera-finish event skips
 * one reverse geocode. The confirm button sends the checked row back through setResult and closes
 * the screen.
 */
package com.privivia.channel.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapActivity extends SwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MapView mapView = null;
    private LocationClient locationClient;
    public MyLocationListener locationListener;
    private GeoCoder reverseGeoCoder = null;
    private EditText cityEdit;
    private EditText addressEdit;
    private ImageView searchButton;
    private ImageView locateButton;
    private PoiSearch poiSearch;
    private Button confirmButton = null;
    private Handler handler;
    private GeoCoder geoCoder;
    private GeoCodeOption geoCodeOption;
    /**
     * The adapter is built on this same list object, so clearing or refilling it here changes the
     * rows only once the adapter is notified, which setSelectedIndex does.
     */
    private List<PoiInfo> poiList;
    private PoiInfoAdapter poiAdapter;
    private BaiduMap baiduMap;
    private ListView listView;

    /**
     * Starts as an empty placeholder so the non-null check in the reverse-geocode listener passes
     * before any row is tapped; later it points at the tapped element of poiList.
     */
    private PoiInfo selectedPoi = null;
    private TextView refreshView;

    /**
     * When false, the next finished camera move skips its reverse geocode and sets the flag back
     * to true, so a move made by code does not replace the list it was showing.
     */
    private boolean reverseGeoEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Baidu SDK must be initialised before setContentView inflates the MapView in the
        // layout.
        SDKInitializer.initialize(getApplicationContext());

        setContentView(R.layout.activity_baidumap);
        // Order matters: initMap reads mapView found in initViews, and initListeners attaches to
        // poiSearch, baiduMap and reverseGeoCoder created in initMap.
        initViews();
        initMap();
        initListeners();
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    private void initViews() {
        initTitle(R.string.title_baidu_location, true);
        setRightButtonText(R.string.btn_ok);

        handler = new Handler();
        addressEdit = (EditText) findViewById(R.id.edt_address);
        cityEdit = (EditText) findViewById(R.id.edt_city);
        searchButton = (ImageView) findViewById(R.id.iv_search);
        locateButton = (ImageView) findViewById(R.id.bmap_local_myself);
        locateButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.bmap_listview);

        mapView = (MapView) findViewById(R.id.bmap_View);
        confirmButton = (Button) findViewById(R.id.app_title_right_tv);

        refreshView = (TextView) findViewById(R.id.bmap_refresh);
        poiList = new ArrayList<PoiInfo>();
        poiAdapter = new PoiInfoAdapter(this, poiList, R.layout.adapter_baidumap_item);
        listView.setAdapter(poiAdapter);

        selectedPoi = new PoiInfo();
    }

    private void initMap() {
        geoCoder = GeoCoder.newInstance();
        geoCodeOption = new GeoCodeOption();
        locationListener = new MyLocationListener();
        reverseGeoCoder = GeoCoder.newInstance();
        baiduMap = mapView.getMap();
        // Until the first location fix arrives, the camera sits on the application's channel
        // position at zoom 15.
        MapStatusUpdate mapStatus = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(SApplication.getInstance().getChannelLatLng()).zoom(15).build());
        baiduMap.setMapStatus(mapStatus);
        poiSearch = PoiSearch.newInstance();

        mapView.setLongClickable(true);
        // 隐藏地图上的缩放控件
        int childCount = mapView.getChildCount();
        View zoom = null;
        // Because of the break, only the first child that is a ZoomControls or ImageView is
        // hidden.
        for(int i = 0; i < childCount; i++){
            View child = mapView.getChildAt(i);
            if(child instanceof ZoomControls || child instanceof ImageView){
                zoom = child;
                zoom.setVisibility(View.INVISIBLE);
                break;
            }
        }
        mapView.showScaleControl(false);
        // NORMAL mode with direction shown and a null icon, which leaves the SDK's default
        // location marker in place.
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true,null));
        baiduMap.setMyLocationEnabled(true);

        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll gives Baidu latitude/longitude, the same system the map and the geocoders use, so
        // fixes can be drawn without conversion.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        option.setIsNeedLocationPoiList(true);
        option.setAddrType("all");
        locationClient.setLocOption(option);
        // Starting the client leads to calls to MyLocationListener.onReceiveLocation.
        locationClient.start();
    }

    private void initListeners() {
        IntentFilter iFilter = new IntentFilter();
        // These action strings must match the ones compared in BaiduSDKReceiver.onReceive.
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");

        sdkReceiver = new BaiduSDKReceiver();
        registerReceiver(sdkReceiver, iFilter);

        listView.setOnItemClickListener(this);
        searchButton.setOnClickListener(this);
        poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());
        baiduMap.setOnMapStatusChangeListener(new MapStatusListener());
        reverseGeoCoder.setOnGetGeoCodeResultListener(new GeoCodeListener());
    }

    private class MapStatusListener implements BaiduMap.OnMapStatusChangeListener {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }

        /**
         * This also runs at the end of animations started by code. For example, a row tap sets the
         * flag to false and animates; this method then only sets it back to true, and the user's
         * next drag geocodes the new centre.
         */
        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            if(reverseGeoEnabled){
                reverseGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(mapStatus.target));
            }else{
                reverseGeoEnabled = true;
            }
        }
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            if (location != null) {
                // Clearing the overlays first keeps a single position marker on the map.
                baiduMap.clear();
                LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
                // The reverse geocode of the fix fills the POI list. The zoom-17 animation that
                // addMarker starts also ends in onMapStatusChangeFinish, which geocodes the centre
                // again if the flag is still set.
                reverseGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
                addMarker(location.getLatitude(), location.getLongitude());
            }
        }
    }

    /**
     * Drops a draggable marker at the point with z-index 4 and animates the camera to it at zoom
     * 17.
     */
    private void addMarker(double latitude, double longitude){
        LatLng point = new LatLng(latitude, longitude);
        MarkerOptions option = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_yourself_lication)).zIndex(4).draggable(true);
        baiduMap.addOverlay(option);

        MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(point, 17);
        baiduMap.animateMapStatus(mapStatus);
    }

    private void confirmSelection()  {
        // Requiring a non-empty list means the adapter's selected index, reset to 0 on every
        // refill, refers to an existing row.
        if(poiList.size() == 0){
            SApplication.showToastText("请选择您的地址");
        }else{
            PoiInfo poi = poiAdapter.getSelectedItem();
            // The launching intent is reused as the result, so its original extras go back with
            // the "POI" extra.
            Intent data = getIntent();
            data.putExtra("POI", poi);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class GeoCodeListener implements OnGetGeoCoderResultListener {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            // Any failed, empty or suppressed result leaves the list unchanged and sets the flag
            // back to true, so the next pan geocodes again.
            if(!reverseGeoEnabled || selectedPoi == null || reverseGeoCodeResult == null ||
                    reverseGeoCodeResult.getPoiList() == null || reverseGeoCodeResult.getPoiList().size() == 0 ||
                    reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR){
                reverseGeoEnabled = true;
                return;
            }
            // Writes into whatever object selectedPoi currently refers to, either the placeholder
            // or a row of poiList.
            selectedPoi.address = reverseGeoCodeResult.getAddress();
            selectedPoi.location = reverseGeoCodeResult.getLocation();
            selectedPoi.name = "[位置]";

            // setSelectedIndex(0) both checks the first row and notifies the adapter, which shows
            // the new list.
            poiList.clear();
            poiList.addAll(reverseGeoCodeResult.getPoiList());
            poiAdapter.setSelectedIndex(0);
            listView.setSelection(0);
        }
    }

    private class PoiSearchListener implements OnGetPoiSearchResultListener {
        @Override
        public void onGetPoiResult(final PoiResult poiResult) {
            // The handler was created on the UI thread in initViews, so the list and map are
            // changed on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<PoiInfo> list = poiResult.getAllPoi();
                    // An empty result leaves the list cleared by the search, and the flag stays
                    // false until the next camera move ends.
                    if(list == null || list.size() == 0){
                        return;
                    }

                    poiList.clear();
                    poiList.addAll(list);
                    poiAdapter.setSelectedIndex(0);

                    // Centres the map on the first result at zoom 15. The flag set by the search
                    // stops that move from geocoding over the results.
                    MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(list.get(0).location, 15);
                    baiduMap.animateMapStatus(mapStatus);
                    listView.setSelection(0);
                }
            });
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        poiAdapter.setSelectedIndex(position);
        selectedPoi = poiList.get(position);

        // Keeps the animation below from starting a reverse geocode that would replace the list
        // the user is choosing from.
        reverseGeoEnabled = false;
        MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLngZoom(selectedPoi.location, 17);
        baiduMap.animateMapStatus(mapStatus);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.iv_search://搜索
            {
                // The search only runs when AppUtils.isRapidRepeat(1000) returns false; otherwise
                // the tap does nothing.
                if(!AppUtils.isRapidRepeat(1000)){
                    String city = cityEdit.getText().toString().trim();
                    String text = addressEdit.getText().toString().trim();
                    if(AppUtils.isEmptyString(city)){
                        SApplication.showToast(R.string.toast_city_empty);
                        return;
                    }

                    if(AppUtils.isEmptyString(text)){
                        SApplication.showToast(R.string.toast_address_empty);
                        return;
                    }

                    SystemUtils.hideKeyboard(this, v);
                    // The old rows are cleared at once while the search is pending. The flag is
                    // cleared so the camera move that shows the results does not trigger a reverse
                    // geocode.
                    poiList.clear();
                    poiAdapter.notifyDataSetChanged();
                    reverseGeoEnabled = false;
                    poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(text));
                }
                break;
            }
            case R.id.bmap_local_myself://定位
            {
                // Asks for a new fix, which reaches MyLocationListener again and recentres the map
                // with a fresh marker.
                locationClient.requestLocation();
                break;
            }
            case R.id.app_title_left_tv://取消
            {
                finish();
                break;
            }
            // The right title button is the same view held in confirmButton.
            case R.id.app_title_right_tv://确定
                confirmSelection();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is set to null in onDestroy, so these checks skip map calls after that point.
        if (mapView != null) {
            mapView.onResume();
        }
        // Location updates start again when the screen is shown.
        if (locationClient != null) locationClient.start();
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        // Location updates stop while the screen is hidden and resume in onResume.
        if (locationClient != null) locationClient.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Location updates stop before the map view is destroyed; the receiver registered in
        // initListeners is removed before the activity goes away.
        locationClient.stop();
        mapView.onDestroy();
        mapView = null;
        baiduMap.setMyLocationEnabled(false);
        unregisterReceiver(sdkReceiver);
        super.onDestroy();
    }

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class BaiduSDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("permission check error".equals(s)) {
                // Only the key-check failure is reported to the user; the network-error broadcast
                // is received but does nothing.
                SApplication.showToast(R.string.toast_baidu_key_error);
            } else if ("network error".equals(s)) {
            }
        }
    }

    private BaiduSDKReceiver sdkReceiver;
    /**
     * The activity supplies no presenter and returns nothing for the base class's result and
     * parameter hooks.
     */
    @Override
    protected ChannelPresenter getController()
    {
        return null;
    }
    @Override
    public void onResult(Object object, int requestCode)
    {}
    @Override
    public Object getParam(int requestMode)
    {
        return null;
    }
}
