/*
 * Gets a single Baidu location fix in the background, caches it, and then shuts itself down.
 * onStartCommand builds and starts the location client only if none is running, so repeated starts
 * during a lookup add no second client. The listener stops and clears the client on the first fix,
 * writes coordinates and address parts through SharedPreUtils, and calls stopSelf; onDestroy stops
 * any client still running if the service ends first.
 */
package com.velnono.jiayou.userside.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velnono.jiayou.userside.util.SharedPreUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 后台定位一次：拿到第一次定位结果后保存（与地图页保存的内容相同），然后停止定位并结束服务
 */
public class LocationService extends Service {

    private LocationClient mLocClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLocClient == null) {
            // 定位初始化
            mLocClient = new LocationClient(getApplicationContext());
            mLocClient.registerLocationListener(new MyLocationListenner());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); // 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // Requests a fix every 10000 ms, but the listener stops the client after the first
            // one, so in practice only one result is used.
            option.setScanSpan(10000);
            option.setAddrType("all");//返回的定位结果包含地址信息
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated to retry
        // the lookup.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLocClient != null) {
            mLocClient.stop();
            mLocClient = null;
        }
        super.onDestroy();
    }

    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The client is nulled after the first fix, so any callback delivered after that
            // returns here instead of saving a second result or stopping twice.
            if (mLocClient == null) {
                return;
            }
            mLocClient.stop();
            mLocClient = null;

            // Ten fixed decimals with US symbols always use a dot separator whatever the device
            // locale, e.g. 39.9 becomes "39.9000000000".
            DecimalFormat df = new DecimalFormat("0.0000000000", DecimalFormatSymbols.getInstance(Locale.US));
            SharedPreUtils.putString("share_latitude", df.format(location.getLatitude()));
            SharedPreUtils.putString("share_longitude", df.format(location.getLongitude()));

            // Address parts are saved as the SDK returns them, and may be null when no address
            // could be resolved.
            SharedPreUtils.putString("local_province_name", location.getProvince());
            SharedPreUtils.putString("local_city_name", location.getCity());
            SharedPreUtils.putString("local_area_name", location.getDistrict());
            SharedPreUtils.putString("local_address_total", location.getAddrStr());

            stopSelf();
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
