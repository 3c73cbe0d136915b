/*
 * Validates the packet form, builds a RedPacketRequest from the view and sends it, then handles
 * tagged replies on the main thread. onSuccess branches on the tag: "send" stores and shows the
 * returned orderCode, "order" passes the payment fields to WxPayUtils.pay, and "check" refreshes
 * the view. Every failure, whatever its tag, shows a toast and clears the view. The view must be a
 * RedEditActivity, since the failure toast and submitOrder cast it to one.
 */
package com.privivia.channel.ui.red.presenter;

import android.os.Handler;
import android.widget.Toast;

import com.privivia.channel.R;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.ui.red.model.RedPacketCallback;
import com.privivia.channel.ui.red.model.RedPacketRequest;
import com.privivia.channel.ui.red.model.RedPacketSender;
import com.privivia.channel.ui.red.model.impl.RedPacketSenderImpl;
import com.privivia.channel.ui.red.contract.RedItemActions;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ToastUtils;
import com.privivia.channel.utils.WxPayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RedEditPresenter implements RedPacketCallback {

	private RedItemActions view;
	private RedPacketSender sender;
	private RedPacketRequest request;
	private String orderCode;
	
	
	public RedEditPresenter(RedItemActions view){
		this.view = view;
		sender = new RedPacketSenderImpl(this);
		// Builds the Handler now so posted replies run on the constructing thread's Looper.
		this.getHandler();
	}
	
	public void setRequest(final RedPacketRequest request){
		this.request = request;
	}
	
    private Handler handler;
    private Handler getHandler(){
    	if(handler == null){
    		handler = new Handler();
    	}
    	return handler;
    }
    
	@Override
	public void onSuccess(final String url, final JSONObject response) {
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if("send".equals(url)){
					try{
						// A reply without orderCode throws here and clears the view instead of
						// setting the subtitle.
						String code = response.getString("orderCode");
						orderCode = code;
						view.setSubtitle(code);
					}catch(JSONException e){
						view.clear();
					}
				}else if("order".equals(url)){
					WxPayUtils.pay(response.optString("partnerid"), response.optString("noncestr"), response.optString("timestamp"), response.optString("prepayid"), response.optString("sign"), response.optString("package"));
				}
				else if("check".equals(url)){
					view.refresh();
				}
			}
		});
	}

	@Override
	public void onFailure(final String url, final JSONObject response) {
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText((RedEditActivity)view, "支付失败", Toast.LENGTH_SHORT).show();
				view.clear();
			}
		});
	}
	

	/**
	 * getDescription is read as the amount and getName as the count, as in submitOrder. Most
	 * checks show a toast only when notice is true; an exactly empty description shows one either
	 * way.
	 */
	public boolean validateInput(boolean notice){
		boolean pass = false;
		view.getDescription();
		if(view.getDescription().equals("")){
			ToastUtils.show(R.string.toast_input_redpacket_count);
		}else if(AppUtils.isEmptyString(view.getDescription())){
			if(notice){
				ToastUtils.show(R.string.toast_input_redpacket_money);
			}
		}else if(AppUtils.isEmptyString(view.getName())){
			if(notice){
				ToastUtils.show(R.string.toast_input_redpacket_count);
			}
		}
		else{
			view.getName();
			// Non-integer text fails validation, since only emptiness is checked
			// first.
			int count;
			try{
				count = Integer.parseInt(view.getName());
			}catch(NumberFormatException e){
				if(notice){
					ToastUtils.show(R.string.toast_input_redpacket_count);
				}
				return false;
			}
			if(count < 1){
				if(notice){
					ToastUtils.show(R.string.toast_min_redpacket_count);
				}
			}else if(AppUtils.validateNumericString(view.getDescription()) == 0){
				float total = Float.parseFloat(view.getDescription());
				// Totals below 10 are rejected.
				if(total <= 0 || total < 10.0f){
					if(notice){
						ToastUtils.show(R.string.toast_min_money);
					}
				}else if(((total/count)-1) < 0){
					if(notice){
						ToastUtils.show(R.string.toast_min_redpacket);
					}
				}else{
					pass = true;
				}
			}
		}
		return pass;
	}
	
	/**
	 * setTitle shows the loading view; the orderId carries the channel id.
	 */
	public void submitOrder(final String payType){
		view.setTitle("创建支付订单...");
		RedPacketRequest request = new RedPacketRequest();
		request.setOrderId(view.getChannelId());
		request.setCount(view.getName());
		request.setAmount(view.getDescription());
		request.setMessage(view.getId());
		request.setRpType(view.getCount());
		request.setRemark(((RedEditActivity)view).getRedType());
		request.setExclusive(view.isEnabled());
		request.setPayType(payType);
		// The request is kept before sending, and the reply comes back through onSuccess or
		// onFailure tagged "send".
		setRequest(request);
		sender.sendRedPacket(request);
	}
}
