/*
 * Reacts to the "version.update.notify" broadcast by clearing the application's channel flag and
 * starting an UpdateTask for the UpdateInfo carried in the intent.
 */
package com.privivia.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.UpdateInfo;
import com.privivia.channel.utils.UpdateTask;

public class AlarmBroadcastReciver  extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent) {
			if("version.update.notify".equals(intent.getAction())){//检测更新
				SApplication.getInstance().setChannelFlag(false);
				// The sender must attach an UpdateInfo under "UpdateInfo", because its URL is read
				// directly on the next line.
				UpdateInfo updateInfo=(UpdateInfo) intent.getSerializableExtra("UpdateInfo");
				new UpdateTask(context, updateInfo.getUrl(), "", updateInfo).execute();
			}
	}

}
