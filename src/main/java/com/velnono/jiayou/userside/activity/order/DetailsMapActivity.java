/*
 * Shows the delivery position for one order on a Baidu map and refreshes it every five seconds.
 * onCreate reads the order's list position from the Intent, sets up the map, and posts a Runnable
 * that calls iniLt and then reschedules itself on the same Handler. iniLt fetches page 1 of the
 * user's orders, picks the entry at that position, stores its coordinates in fields and calls
 * iniData to redraw the markers. onDestroy removes the Runnable so polling stops, and the map view
 * receives the activity's resume, pause and destroy calls.
 */
package com.velnono.jiayou.userside.activity.order;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.velnono.jiayou.userside.R;
import com.velnono.jiayou.userside.activity.BaseActivity;
import com.velnono.jiayou.userside.util.HttpClientUtil;
import com.velnono.jiayou.userside.util.SharedPreUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsMapActivity extends BaseActivity implements View.OnClickListener{
	private BaiduMap baiduMap;
	private TextureMapView map;
	
	
	/**
	 * Index into the first page of the order list; -1 if the extra is missing.
	 */
	private int position;
	/**
	 * Kept as strings from the response; iniData rejects empty values and the literal "null"
	 * before parsing.
	 */
	private String strLongitude;
	private String strLatitude;
	
	/**
	 * Second point; if either field is exactly "0.000000", no second marker is drawn.
	 */
	private  String  car_latitude;
	private   String car_longitude;
	/**
	 * Created along with the activity on the main thread, so posted runs execute there and may
	 * touch the map.
	 */
	private Handler handler = new Handler();


	private Runnable r;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details_map);
		position = getIntent().getIntExtra("position", -1);
		iniUI();
		// 每5秒刷新一次位置
		r = new  Runnable() {

			

			@Override
			public void run() {
				 
			  iniLt();

			     handler.postDelayed(this, 5000);
			}
			
		};
		
		// The first run is immediate; later runs follow at 5 s intervals until onDestroy removes
		// r.
		handler.post(r);
		
	
	}
	
	
	private void iniData(){
	    // Both main coordinates must be present and not the text "null"; otherwise the map is left
	    // unchanged.
	    if(!TextUtils.isEmpty(strLatitude) && !"null".equals(strLatitude) 
	    		&& !TextUtils.isEmpty(strLongitude) && !"null".equals(strLongitude)){
	    	try {
	    		// Clearing first keeps each refresh from stacking new markers on top of the old
	    		// ones.
	    		baiduMap.clear();
	    		LatLng latLng = new LatLng(Double.parseDouble(strLatitude),Double.parseDouble(strLongitude));
	    		
	    		// Zoom 18 centred on the order point; this is reapplied on every poll, so any
	    		// panning by the user is undone every five seconds.
	    		MapStatus mMapStatus = new MapStatus.Builder()  
	                    .zoom(18)  
	                    .target(latLng)  
	                    .build();  
	    		
	    		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);  
		  		baiduMap.setMapStatus(mMapStatusUpdate);  
		   		
		   		BitmapDescriptor promark =  BitmapDescriptorFactory.fromResource(R.drawable.map_local_car); 
		   		
		   		OverlayOptions oomarker = new MarkerOptions().position(latLng).icon(promark).zIndex(0).draggable(false);
		   		baiduMap.addOverlay(oomarker);
		   		
		   		// Compares exact strings, so a value such as "0.0" or "0" would still draw a
		   		// marker at that point.
		   		if(!car_longitude.equals("0.000000")&&!car_latitude.equals("0.000000")){
		   			
		   			 LatLng latLngs = new LatLng(Double.parseDouble(car_latitude), Double.parseDouble(car_longitude));
			   		
			   		 BitmapDescriptor promarks =  BitmapDescriptorFactory.fromResource(R.drawable.map_local_4); 
			   		
			   		 OverlayOptions oomarkers = new MarkerOptions().position(latLngs).icon(promarks).zIndex(0).draggable(false);
			   		 baiduMap.addOverlay(oomarkers);
		   		}
		   		
			} catch (Exception e) {
				// A parse error, for example a non-numeric latitude, skips the rest of the redraw
				// after the map has already been cleared.
				e.printStackTrace();
			}
	    }
	}
	
	private void iniUI(){
		((TextView)findViewById(R.id.tv_layout_title)).setText("派送员位置");
		
		ImageView iv_back = (ImageView)findViewById(R.id.iv_layout_title_left);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(this);
		
		map = (TextureMapView)findViewById(R.id.mv_item_order_map);
		baiduMap = map.getMap();
		baiduMap.clear();
	}
	
    protected void iniLt(){
		
		String url = "http://203.0.113.55//index.php?controller=app&action=myorderinfo";
		RequestParams params = new RequestParams();
		// Requests only page 1 of the current user's orders, so position must fall within that
		// page.
		params.put("uid",SharedPreUtils.getString("share_user_id"));
		params.put("page", 1);
		
		HttpClientUtil.getInstance(this).post(this, url, params,
			new AsyncHttpResponseHandler() {

				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String string = new String(responseBody);
					try {
						JSONObject info  = new JSONObject(string);
						int code = info.optInt("code",-1);
						if(code == 0){
							JSONArray result = info.getJSONArray("result");
							if(null != result){
								// getJSONObject throws JSONException when position is out of
								// range, including -1; the catch below then drops this poll.
								JSONObject orderObj = result.getJSONObject(position);
								strLongitude = orderObj.optString("longitude", "");
								strLatitude = orderObj.optString("latitude", "");
								
								car_longitude=orderObj.optString("car_longitude");
								car_latitude=orderObj.optString("car_latitude");
								iniData();
								
								
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Failures are ignored; the next scheduled poll simply tries again.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					
				}
			});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// TextureMapView needs the activity's lifecycle forwarded to it.
		map.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		map.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Removing r stops the polling loop before the map is destroyed.
		 handler.removeCallbacks(r);
		 map.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_layout_title_left:
			finish();
			break;

		default:
			break;
		}
	}


	

}
