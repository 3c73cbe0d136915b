// Stand-in for the Baidu map SDK's BaiduMapOptions: the first camera state of a MapView made in code.
package com.baidu.mapapi.map;

public class BaiduMapOptions {

    MapStatus mapStatus;

    public BaiduMapOptions mapStatus(MapStatus status) {
        mapStatus = status;
        return this;
    }
}
