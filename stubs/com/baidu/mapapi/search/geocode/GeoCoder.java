// Stand-in for the Baidu search SDK's GeoCoder (device/host SDK, not served by Maven Central). No geocoding
// service or map data is reachable from here, so a reverse lookup is answered from its input alone, on the
// main thread as the SDK does: the address is the position written out (latitude and longitude), and the
// place list holds that one place at that position.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng position = option.location;
        final ReverseGeoCodeResult result;
        if (position == null) {
            result = new ReverseGeoCodeResult(null, null, null);
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            String address = String.format(Locale.US, "%s%.5f° %s%.5f°",
                    position.latitude >= 0 ? "北纬" : "南纬", Math.abs(position.latitude),
                    position.longitude >= 0 ? "东经" : "西经", Math.abs(position.longitude));
            PoiInfo place = new PoiInfo();
            place.name = address;
            place.address = address;
            place.location = position;
            List<PoiInfo> places = new ArrayList<PoiInfo>();
            places.add(place);
            result = new ReverseGeoCodeResult(address, position, places);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }
}
