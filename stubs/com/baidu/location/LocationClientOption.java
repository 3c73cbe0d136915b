// Stand-in for the Baidu location SDK's LocationClientOption: how locations would be requested.
package com.baidu.location;

/**
 * LocationClient in this stub never reads these settings; in the Baidu SDK they decide how and how
 * often it locates.
 */
public class LocationClientOption {

    private boolean openGps;
    private String coorType;
    private boolean needAddress;
    private boolean needLocationPoiList;
    private String addrType;
    private int scanSpan;
    private LocationMode locationMode;

    public enum LocationMode {
        Battery_Saving
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationPoiList(boolean needLocationPoiList) {
        this.needLocationPoiList = needLocationPoiList;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }
}
