package kr.co.cytevik.util;

import android.content.Context;
import android.location.Location;

/**
 * 단말의 마지막 위치 (GPS 또는 기지국). 위치가 없거나 권한이 없으면 null.
 * 메인 스레드 밖에서 호출되므로 새 위치를 기다리지 않는다.
 */
public class GpsTracker {
    private final Context mContext;

    public GpsTracker(Context context) {
        this.mContext = context;
    }

    public Location getLocation() {
        return CommonUtil.getLocationWithCheckNetworkAndGPS(mContext);
    }
}
