/*
 * Wraps one Baidu LocationClient in a lazily built singleton that asks for a single fix at a time
 * and stores each non-null result in SApplication. startLocation sets locating, clear also sets
 * relocating, and the listener callback resets them and picks the broadcast.
 */
package com.privivia.channel.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.privivia.channel.base.SApplication;

/**
 * Locates the device for the screens that need a position (channel lists, on-site sign-in). A fix
 * is saved as the channel location and announced with ACTION_LOCATION, or with ACTION_RELOCATION
 * when it answers a clear().
 */
public class ActivityStackHelper {

	private static ActivityStackHelper instance;

	private LocationClient locationClient;

	/**
	 * Cleared only in onLocation, so while no callback has arrived further startLocation calls do
	 * nothing.
	 */
	private boolean locating;

	private boolean relocating;

	private ActivityStackHelper(Context context) {
		locationClient = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Saved latitude and longitude are in this coordinate system.
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				onLocation(location);
			}
		});
	}

	public static void init(Application application) {
		getInstance(application);
	}

	public static synchronized ActivityStackHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityStackHelper(context);
		}
		return instance;
	}

	/**
	 * Asks for one fix; a request already running is not started twice.
	 */
	public void startLocation() {
		if (!locating) {
			locating = true;
			locationClient.start();
		}
	}

	/**
	 * Forgets the saved position and locates again, so the next distance check uses a fresh fix.
	 */
	public void clear() {
		// Overwrites the stored position with 0, 0 before the new fix arrives.
		SApplication.getInstance().saveChannelLocation(0, 0);
		relocating = true;
		startLocation();
	}

	private void onLocation(BDLocation location) {
		locating = false;
		// Stopping after every callback makes each start deliver one fix.
		locationClient.stop();
		// A null fix keeps relocating set, so the next fix still reports ACTION_RELOCATION.
		if (location != null) {
			SApplication.getInstance().saveChannelLocation(location.getLatitude(),
					location.getLongitude());
			SApplication.getInstance().sendBroadcast(new Intent(relocating
					? "com.privivia.channel.constant.ACTION_RELOCATION" : "com.privivia.channel.constant.ACTION_LOCATION"));
			relocating = false;
		}
	}
}
