/*
 * Lets the user pick an address from a list of points of interest around the map centre and hands
 * it back to the caller as a result. onCreate first centres the map on the last saved coordinates,
 * then starts the location client. Its listener stops the client on the first fix, saves that fix
 * and its city, recentres the map and reverse-geocodes the centre to fill the list. After that,
 * every finished pan or zoom refills the list the same way, while a keyword search fills it with
 * results from the saved city instead. poiInfos and selectPos are shared by these callbacks, the
 * row taps, the adapter and the confirm button, which returns the selected row's position and
 * address.
 */
package com.velnono.jiayou.userside.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every map, search and location callback here runs code that reads and replaces poiInfos and
 * selectPos, and the adapter reads both fields directly.
 */
public class Map2Activity extends BaseActivity implements View.OnClickListener {

    private TextureMapView tmv_content;
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private MyLocationListenner myListener = new MyLocationListenner();
    private EditText et_search;
    private ListView lv_content;

    /**
     * Created on the first showList call and reused after that, so a later fill only needs
     * notifyDataSetChanged.
     */
    private AddressListAdapter adapter;
    private double latitude;
    private double longitude;
    /**
     * Replaced as a whole, never edited in place, by each reverse geocode or search result; the
     * adapter always reads the current reference.
     */
    private ArrayList<PoiInfo> poiInfos = new ArrayList<>();

    /**
     * Index of the checked row in poiInfos; reset to 0 whenever the list is replaced, so the first
     * row is preselected.
     */
    private int selectPos = 0;

    /**
     * Set just before the screen itself recentres the map on a tapped row or a search result, so
     * the map-change callback that follows keeps that list instead of reloading it.
     */
    private boolean keepList = false;

    private PoiSearch poiSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // initUI must run first because showLocation and setListener use mBaiduMap, which it
        // assigns.
        initUI();
        showLocation();
        getLocation();
        setListener();
    }

    private void initUI() {
        TextView tv_title=findViewById(R.id.tv_layout_title);
        tv_title.setText("地图");
        ImageView iv_back=findViewById(R.id.iv_layout_title_left);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        TextView tv_ensure=findViewById(R.id.tv_layout_title_right);
        tv_ensure.setText("确定");
        tv_ensure.setVisibility(View.VISIBLE);
        tv_ensure.setOnClickListener(this);

        tmv_content = findViewById(R.id.mv_map_content);
        et_search = findViewById(R.id.et_map_search);
        lv_content = findViewById(R.id.lv_map_content);

        findViewById(R.id.iv_map_search).setOnClickListener(this);
        findViewById(R.id.iv_map_location).setOnClickListener(this);
        mBaiduMap = tmv_content.getMap();
        // Hides the map view's second child only when it is an image or zoom control; any other
        // kind of view at that index is left visible.
        View child = tmv_content.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        //不显示地图上比例尺
        tmv_content.showScaleControl(false);
        //不显示地图上缩放控件（代码控制显示/隐藏）
        tmv_content.showZoomControls(false);
    }


    private void getLocation() {
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix every 10000 ms, but the listener stops the client after its first result,
        // so updates end there.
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
            // The city comes from the last location fix; the fallback is used only when no fix has
            // been saved yet.
            String city = SharedPreUtils.getString("local_city_name", "厦门");
            // Destroys the previous search before a new one is created, so only the latest
            // PoiSearch delivers results to the shared listener.
            if (poiSearch != null) {
                poiSearch.destroy();
            }
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(onGetPoiSearchResultListener);
            PoiCitySearchOption poiCitySearchOption = new PoiCitySearchOption().city(city).keyword(keyword);
            poiSearch.searchInCity(poiCitySearchOption);
            //隐藏软键盘
            hideKeyBoard();
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
    }

    /**
     * 根据反地理编码搜索
     */
    private void searchNearby() {
        // The area searched is the current map centre, not the user's position, so panning changes
        // which places are listed.
        LatLng centerLatLng = mBaiduMap.getMapStatus().target;
        // A new GeoCoder is made for each call and destroyed in its own callback, so overlapping
        // calls do not share one instance.
        final GeoCoder mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                mSearch.destroy();
                if (result != null) {
                    selectPos = 0;
                    // getPoiList may give null when nothing is nearby; showList then swaps in an
                    // empty list, which empties the rows and disables confirm.
                    poiInfos = (ArrayList<PoiInfo>) result.getPoiList();
                    showList();
                }
            }
        });
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(centerLatLng));
    }

    private void setListener() {
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                System.out.println("onMapStatusChangeFinish");
                // Every finished pan or zoom triggers a new reverse geocode and replaces the list,
                // except the recentre on a tapped row or a search result.
                if (keepList) {
                    keepList = false;
                } else {
                    searchNearby();
                }
            }
        });

        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the check mark to the tapped row before the map moves.
                selectPos = position;
                showList();
                PoiInfo poiInfo = poiInfos.get(position);
                MapStatus mMapStatus = new MapStatus.Builder().target(poiInfo.location).build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                // Without this flag, the finish callback for the recentre below would
                // reverse-geocode again, replace the list and reset the selection to row 0.
                keepList = true;
                mBaiduMap.setMapStatus(mMapStatusUpdate);
            }
        });

    }


    /**
     * Receives the location fix from mLocClient, persists it for this and later screens, and
     * refreshes the map and list from it.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping on the first result makes this a single fix per screen despite the
            // 10-second scan span.
            if (mLocClient != null) {
                mLocClient.stop();
            }
            // Stores ten decimals with a point in every locale, e.g. 24.4798 is saved as
            // "24.4798000000", which showLocation parses back.
            DecimalFormat df = new DecimalFormat("0.0000000000", DecimalFormatSymbols.getInstance(Locale.US));
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            SharedPreUtils.putString("share_latitude", df.format(latitude));
            SharedPreUtils.putString("share_longitude", df.format(longitude));

            // The city saved here is the one search() later passes to the city search.
            String provinceName = location.getProvince();
            String cityName = location.getCity();
            String areaName = location.getDistrict();
            String addressTotal = location.getAddrStr();
            SharedPreUtils.putString("local_province_name", provinceName);
            SharedPreUtils.putString("local_city_name", cityName);
            SharedPreUtils.putString("local_area_name", areaName);
            SharedPreUtils.putString("local_address_total", addressTotal);
            // Recentres on the value just saved and then reloads nearby places around the new
            // centre.
            showLocation();
            searchNearby();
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
            // Re-reads the saved fix rather than asking for a new one, because the location client
            // has already been stopped.
            case R.id.iv_map_location:
                //回到保存的定位位置
                showLocation();
                searchNearby();
                break;
            case R.id.iv_layout_title_left:
                finish();
                break;
            case R.id.tv_layout_title_right:
                //提交地址
                if (selectPos>=poiInfos.size()){
                    Toast.makeText(this,"没有可选地址",Toast.LENGTH_SHORT).show();
                    break;
                }
                PoiInfo poiInfo=poiInfos.get(selectPos);
                Intent intent = new Intent();
                // The caller receives the selected place's latitude and longitude as doubles and
                // its address text under these three keys.
                intent.putExtra("latitude", poiInfo.location.latitude);
                intent.putExtra("longitude", poiInfo.location.longitude);
                intent.putExtra("address", poiInfo.address);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // mLocClient is always assigned in onCreate, so it is non-null here; stopping it ends any
        // location request still pending.
        mLocClient.stop();
        if (poiSearch != null) {
            poiSearch.destroy();
        }
        tmv_content.onDestroy();
        super.onDestroy();
    }

    /**
     * Either attaches a new adapter or tells the existing one that poiInfos was replaced; a null
     * list becomes an empty one first.
     */
    private void showList() {
        if (poiInfos == null) {
            selectPos = 0;
            poiInfos = new ArrayList<>();
        }
        if (adapter == null) {
            adapter = new AddressListAdapter();
            lv_content.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    OnGetPoiSearchResultListener onGetPoiSearchResultListener = new OnGetPoiSearchResultListener() {
        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            try {
                // The first result row is preselected, matching the row the map is moved to below.
                selectPos = 0;
                // A null result or a failed cast lands in the empty catch, leaving the previous
                // list on screen.
                poiInfos = (ArrayList<PoiInfo>) poiResult.getAllPoi();
                showList();
                if (poiInfos != null && poiInfos.size() > 0) {
                    MapStatus mMapStatus = new MapStatus.Builder().zoom(16).target(poiInfos.get(0).location).build();
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                    // Keeps these search results from being replaced by a reverse geocode when the
                    // move to the first result finishes.
                    keepList = true;
                    mBaiduMap.setMapStatus(mMapStatusUpdate);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

        }
    };


    /**
     * Renders poiInfos rows straight from the outer fields, so it holds no copy of the data.
     */
    class AddressListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return poiInfos.size();
        }

        @Override
        public PoiInfo getItem(int position) {
            return poiInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates a new row only when no recycled view is offered; otherwise it reuses
                // the tagged holder to skip the findViewById lookups.
                convertView = LayoutInflater.from(Map2Activity.this).inflate(R.layout.item_map_address_list, null);
                holder = new ViewHolder();
                holder.tv_name = convertView.findViewById(R.id.tv_item_map_address_name);
                holder.iv_select = convertView.findViewById(R.id.iv_item_map_address_select);
                holder.tv_street = convertView.findViewById(R.id.tv_item_map_address_street);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PoiInfo poiInfo = getItem(position);
            holder.tv_name.setText(poiInfo.name);
            holder.tv_street.setText(poiInfo.address);
            // Only the row at selectPos shows the tick; INVISIBLE keeps the icon's space so the
            // rows stay the same width.
            if (selectPos == position) {
                holder.iv_select.setVisibility(View.VISIBLE);
            } else {
                holder.iv_select.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView tv_name;
            TextView tv_street;
            ImageView iv_select;
        }
    }


}
