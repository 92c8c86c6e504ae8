/*
 * Lets the user mark a point on the map and returns its position and title to the caller. A
 * keyword search in the saved city clears the map and adds one marker per result. A long press
 * reverse-geocodes the pressed point and adds a single marker titled with its address. Tapping any
 * marker, or adding the long-press marker, makes it selectMarker and shows its title in an info
 * window, and the confirm button returns that marker's data. The location client only saves the
 * first fix and recentres the map on it; it does not add markers.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class MapActivity extends BaseActivity implements View.OnClickListener {

    private TextureMapView tmv_content;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private MyLocationListenner myListener = new MyLocationListenner();
    private EditText et_search;

    private double latitude;
    private double longitude;
    /**
     * The marker whose position and title confirm returns; null until a marker is tapped or a long
     * press completes, and cleared again by each search.
     */
    private Marker selectMarker;
    /**
     * Holds the most recent long-press marker so the next long press can remove it, which keeps at
     * most one such marker on the map.
     */
    private Overlay mOverlay;

    private PoiSearch poiSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        initUI();
        showLocation();
        getLocation();
        setListener();
    }

    private void initUI() {
        TextView tv_title = findViewById(R.id.tv_layout_title);
        tv_title.setText("地图");
        ImageView iv_back = findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        TextView tv_ensure = findViewById(R.id.tv_layout_title_right);
        tv_ensure.setText("确定");
        tv_ensure.setVisibility(View.VISIBLE);
        tv_ensure.setOnClickListener(this);

        tmv_content = findViewById(R.id.mv_map_content);
        et_search = findViewById(R.id.et_map_search);

        findViewById(R.id.iv_map_search).setOnClickListener(this);
        mBaiduMap = tmv_content.getMap();
    }


    private void getLocation() {
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(10000);
        option.setAddrType("all");//返回的定位结果包含地址信息
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }


    private void showLocation() {
        //读取保存的定位位置
        latitude = Double.parseDouble(SharedPreUtils.getString("share_latitude", "0"));
        longitude = Double.parseDouble(SharedPreUtils.getString("share_longitude", "0"));

        LatLng myLatLng = new LatLng(latitude, longitude);
        MapStatus mMapStatus = new MapStatus.Builder().zoom(15).target(myLatLng).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }


    private void search() {
        String keyword = et_search.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
        } else {
            // This fallback city is searched when no location fix has saved a city name.
            String city = SharedPreUtils.getString("local_city_name", "厦门");
            // Destroys the previous search instance before replacing it, so only the newest one
            // reports to the shared listener.
            if (poiSearch != null) {
                poiSearch.destroy();
            }
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(onGetPoiSearchResultListener);
            PoiCitySearchOption poiCitySearchOption = new PoiCitySearchOption().city(city).keyword(keyword);
            poiSearch.searchInCity(poiCitySearchOption);
            //清除之前marker
            mBaiduMap.clear();
            selectMarker = null;
            //隐藏软键盘
            hideKeyBoard();
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
    }

    /**
     * Adds a fixed marker at point with the given icon and title; callers cast the result to
     * Marker, because a MarkerOptions overlay is added.
     */
    private Overlay addOverLay(LatLng point, BitmapDescriptor bd, String title) {
        OverlayOptions ooA = new MarkerOptions().position(point).icon(bd)
                .zIndex(0).draggable(false).title(title);
        Overlay mMoveMarker = mBaiduMap.addOverlay(ooA);
        return mMoveMarker;
    }

    //在信息窗中显示marker的标题
    private void showMarkerInfo(Marker marker) {
        String title = marker.getTitle();
        TextView locationTextView = new TextView(getApplicationContext());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationTextView.setLayoutParams(param);
        locationTextView.setBackgroundResource(R.drawable.shape_btn_white_frame_3_l);
        locationTextView.setGravity(Gravity.CENTER);
        locationTextView.setPadding(30, 20, 30, 20);
        locationTextView.setText(title);
        locationTextView.setTextColor(Color.parseColor("#423E3E"));
        locationTextView.setTextSize(14);
        locationTextView.setEnabled(false);
        locationTextView.setClickable(false);
        // The -70 is a pixel offset from the marker position, so the label is not drawn over the
        // pin.
        InfoWindow mInfoWindow = new InfoWindow(locationTextView, marker.getPosition(), -70);
        mBaiduMap.showInfoWindow(mInfoWindow);
    }

    private void setListener() {
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Tapping any marker, whether from a search or a long press, makes it the one that
                // confirm will return.
                selectMarker=marker;
                showMarkerInfo(marker);
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map hides the label but keeps selectMarker, so confirm still
                // returns the last chosen marker.
                mBaiduMap.hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
        mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                //长按逆地址编码
                if (mOverlay!=null){
                    // Only the previous long-press marker is removed; markers from a search stay
                    // on the map.
                    mOverlay.remove();
                }
                // The reverse geocode runs asynchronously, so the new marker appears only when
                // this callback fires, not at the moment of the press.
                final GeoCoder mSearch = GeoCoder.newInstance();
                mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult result) {
                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                        mSearch.destroy();
                        // Shown and returned as the title when the reverse geocode gives no
                        // address.
                        String address="未知";
                        if (result!=null && !TextUtils.isEmpty(result.getAddress())){
                            address=result.getAddress();
                        }
                        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map_local_1);
                        // The marker is placed at the pressed point, not at a position from the
                        // geocode result, so the returned coordinates are exactly where the user
                        // pressed.
                        mOverlay = addOverLay(latLng, bd, address);
                        showMarkerInfo((Marker) mOverlay);
                        selectMarker= (Marker) mOverlay;
                    }
                });
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
            }
        });
    }

    /**
     * Receives the fix from mLocClient, saves it along with its place names, and recentres the
     * map.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping on the first result means only one fix is used, even with the 10-second
            // scan span.
            if (mLocClient != null) {
                mLocClient.stop();
            }
            // A point in every locale, so showLocation can parse the saved value back.
            DecimalFormat df = new DecimalFormat("0.0000000000", DecimalFormatSymbols.getInstance(Locale.US));
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            SharedPreUtils.putString("share_latitude", df.format(latitude));
            SharedPreUtils.putString("share_longitude", df.format(longitude));

            String provinceName = location.getProvince();
            String cityName = location.getCity();
            String areaName = location.getDistrict();
            String addressTotal = location.getAddrStr();
            SharedPreUtils.putString("local_province_name", provinceName);
            // search() reads this saved city name as the area for keyword searches.
            SharedPreUtils.putString("local_city_name", cityName);
            SharedPreUtils.putString("local_area_name", areaName);
            SharedPreUtils.putString("local_address_total", addressTotal);
            showLocation();
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_map_search:
                //搜索
                search();
                break;
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.tv_layout_title_right:
                //提交地址
                if (selectMarker==null){
                    Toast.makeText(this,"请先选定位置",Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("latitude", selectMarker.getPosition().latitude);
                intent.putExtra("longitude", selectMarker.getPosition().longitude);
                // The marker's title is returned as the address: a place name for search markers,
                // or the geocoded address or its fallback for a long press.
                intent.putExtra("address", selectMarker.getTitle());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // mLocClient is always assigned in onCreate, so calling stop here is reached with a
        // non-null client.
        mLocClient.stop();
        if (poiSearch != null) {
            poiSearch.destroy();
        }
        tmv_content.onDestroy();
        super.onDestroy();
    }

    OnGetPoiSearchResultListener onGetPoiSearchResultListener = new OnGetPoiSearchResultListener() {
        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            // A null result or list throws here: no markers are added and the user is told.
            try {
                List<PoiInfo> list = poiResult.getAllPoi();
                // Every search marker shares this icon, which differs from the long-press icon;
                // none of them is selected until it is tapped.
                BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map_local_3);
                for (PoiInfo poiInfo : list) {
                    addOverLay(poiInfo.location, bd, poiInfo.name);
                }
                // Centres on the first result at zoom 16; an empty list adds no markers and leaves
                // the map where it was.
                if (list.size() > 0) {
                    MapStatus mMapStatus = new MapStatus.Builder().zoom(16).target(list.get(0).location).build();
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                    mBaiduMap.setMapStatus(mMapStatusUpdate);
                }
            } catch (Exception e) {
                Toast.makeText(MapActivity.this, "没有可选地址", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

        }
    };
}
