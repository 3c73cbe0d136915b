/*
 * Loads a packet's records through RedPacketLoaderImpl and, on success, parses them into a
 * RedPacketDetail to fill the view's adapter and sender header. Replies arrive on the loader's
 * thread and are reposted to the Handler made in the constructor.
 */
package com.privivia.channel.ui.red.presenter;

import android.os.Handler;

import com.privivia.channel.ui.red.RedDetailActivity;
import com.privivia.channel.ui.red.model.RedPacketCallback;
import com.privivia.channel.ui.red.model.RedPacketDetail;
import com.privivia.channel.ui.red.model.RedPacketLoader;
import com.privivia.channel.ui.red.model.impl.RedPacketLoaderImpl;
import com.privivia.channel.ui.red.contract.AdapterProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class RedDetailPresenter implements RedPacketCallback{
	private int pageNum = 1;
	/**
	 * Defaults exposed through getters; loadRecords takes its own page values as strings.
	 */
	private int pageSize = 1000;
	private Handler handler;
	
    private Handler getHandler(){
    	if(handler == null){
    		handler = new Handler();
    	}
    	return handler;
    }
    
	private RedPacketLoader loader;
	private AdapterProvider view;
	
	public RedDetailPresenter(AdapterProvider view){
		this.view = view;
		// Created here so the Handler binds to the constructing thread's Looper; built lazily
		// inside onSuccess, it would be made on the loader thread instead.
		this.getHandler();
		loader = new RedPacketLoaderImpl(this);
	}
	
	public int getPageNum() {
		return pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void loadRecords(final String url,final String rpId,final String pageNum,final String pageSize) {
		loader.requestRecords(url, rpId, pageNum, pageSize);
	}

	@Override
	public void onSuccess(final String url, final JSONObject response) {
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Only this URL's reply is handled. A JSONException, such as one from a missing
				// page block, is printed and leaves the view unchanged.
				if("https://api.app.example/redPacket/rpTradeDetail".equals(url)){
					try {
						RedPacketDetail detail = new RedPacketDetail();
						detail.fromJson(response.toString());
						view.getAdapter().setData(detail, detail.getPageInfo().getList());
						((RedDetailActivity)view).showSender(detail.getSendPeopleName(), detail.getSendPeopleIcon());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final String url, final JSONObject response) {
		
	} 
}
