/*
 * Wraps a location client that this object registers itself with, keeps the latest fix, and
 * reports each fix to the host as a message under the request code given at construction. The
 * constructor sets the options: high-accuracy mode, bd09ll coordinates and a scan span of 0. It
 * also reads a debug store; when that store's isLocation flag is set, the coordinate getters
 * return the stored debug strings instead of the fix. Callers run start, receive onReceiveLocation
 * callbacks, and finish with destroy.
 */
package com.telnevia.talk.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import app.database.LocalDb.LocalMapStore;
import app.frame.ActivityHost;

import java.util.List;

/**
 * 定位辅助类
 */
public class LocationHelper implements BDLocationListener {

    private LocationClient locationClient=null;
    private ActivityHost host;
    /**
     * Passed back as the message id in every sendMessage call from onReceiveLocation.
     */
    private int requestCode;
    private BDLocation lastLocation;

    // 调试模式下使用本地配置的坐标
    private boolean debugEnabled;
    private String debugLatitude;
    private String debugLongitude;


    public LocationHelper(ActivityHost host, int requestCode){
        this.host = host;
        this.requestCode = requestCode;
        //声明LocationClient类实例并配置定位参数
        locationClient = new LocationClient(host.getActivity().getApplicationContext());
        // 注册监听函数
        locationClient.registerLocationListener(this);
        // The options are applied right after the listener is registered and before start can run,
        // so the first request already uses them.
        setLocationOptions();

        LocalMapStore lms = new LocalMapStore("debug");
        // The debug values are read once, here; later changes to the store do not reach this
        // instance.
        debugEnabled = lms.getBoolean("isLocation");
        if(debugEnabled){
            // 读取debug坐标
            debugLatitude = lms.getString("latitude");
            debugLongitude = lms.getString("longitude");
            host.showToast("Debug模式开启_维度:" + debugLatitude +"  经度:"+ debugLongitude);
        }
    }

    /**
     * 开始定位
     */
    public void start(){
        if (locationClient != null) {
            locationClient.start();
        }
    }

    /**
     * 停止定位
     */
    public void stop(){
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    /**
     * 设置相关参数
     */
    private void setLocationOptions(){
        LocationClientOption option = new LocationClientOption();
        //设置定位模式：高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置返回经纬度坐标类型：百度经纬度坐标
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.a(false);
        option.b(false);
        option.c(false);
        option.e(false);
        option.g(false);
        option.j(false);
        option.i(false);
        option.k(false);
        locationClient.setLocOption(option);
    }

    public String getLongitude(){
        // Until a first fix arrives this returns "0", even in debug mode; after that, debug mode
        // returns the stored string instead of the fix.
        return lastLocation==null?"0":(debugEnabled?debugLongitude:String.valueOf(lastLocation.getLongitude()));
    }

    public String getLatitude(){
        return lastLocation==null?"0":(debugEnabled?debugLatitude:String.valueOf(lastLocation.getLatitude()));
    }

    /**
     * 定位结果回调
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // 获取最近一次定位信息
        lastLocation = location;
        // The text built here only goes to the host log; the message carries the result type, not
        // these details.
        StringBuffer sb = new StringBuffer(256);
        sb.append("time : ");
        sb.append(location.getTime());
        sb.append("\nerror code : ");
        sb.append(location.getLocType());
        sb.append("\nlatitude : ");
        sb.append(location.getLatitude());
        sb.append("\nlontitude : ");
        sb.append(location.getLongitude());
        sb.append("\nradius : ");
        sb.append(location.getRadius());
        // type becomes 1 for the 167 and 63 failures and 2 for the 62 failure, and stays 0 for the
        // success codes and for any code not listed.
        int type=0;
        // 61: gps定位, 161: 网络定位, 66: 离线定位, 167/63/62: 定位失败
        if (location.getLocType() == 61){
            sb.append("\nspeed : ");
            sb.append(location.getSpeed());
            sb.append("\nsatellite : ");
            sb.append(location.getSatelliteNumber());
            sb.append("\nheight : ");
            sb.append(location.getAltitude());
            sb.append("\ndirection : ");
            sb.append(location.getDirection());
            sb.append("\naddr : ");
            sb.append(location.getAddrStr());
            sb.append("\ndescribe : ");
            sb.append("gps定位成功");

        } else if (location.getLocType() == 161){
            sb.append("\naddr : ");
            sb.append(location.getAddrStr());
            //运营商信息
            sb.append("\noperationers : ");
            sb.append(location.getOperators());
            sb.append("\ndescribe : ");
            sb.append("网络定位成功");
        } else if (location.getLocType() == 66) {
            sb.append("\ndescribe : ");
            sb.append("离线定位成功，离线定位结果也是有效的");
        } else if (location.getLocType() == 167) {
            sb.append("\ndescribe : ");
            sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            type=1;
        } else if (location.getLocType() == 63) {
            sb.append("\ndescribe : ");
            sb.append("网络不同导致定位失败，请检查网络是否通畅");
            type=1;
        } else if (location.getLocType() == 62) {
            sb.append("\ndescribe : ");
            sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            type=2;
        }
        sb.append("\nlocationdescribe : ");
        sb.append(location.getLocationDescribe());
        List<Poi> list = location.getPoiList();
        if (list != null) {
            sb.append("\npoilist size = : ");
            sb.append(list.size());
            for (Poi p : list) {
                sb.append("\npoi= : ");
                sb.append(p.getId() + " " + p.getRank() + " "
                        + p.getName());
            }
        }


        // Sent on every callback, failures included; no coordinates are attached, and they are
        // read through getLatitude and getLongitude.
        host.sendMessage(requestCode, type,  null, 0);
        host.log("BaiduLocationApiDem  >>> " + sb.toString());
    }


    /**
     * 注销监听器
     */
    private void unregisterListener() {
        locationClient.unRegisterLocationListener(this);
    }

    /**
     * 停止定位并注销监听器
     */
    public void destroy(){
        // Stops before unregistering, and clears lastLocation so the getters return "0"
        // afterwards; the client object itself is kept.
        if (locationClient != null) {
            stop();
            unregisterListener();
            lastLocation = null;
        }
    }

}
