/*
 * Asks the server about red packets on raw threads and hands results back through handler.post, so
 * callback.onResult runs on the handler's thread rather than the worker. grabRedPacket claims the
 * packet whose id comes from callback.getParam(-1); queryRedPacketStatus looks up a stored record
 * by the key from callback.getParam(-2) and fetches its current state. Each method sends a start
 * code (1 or 123) before its thread begins and ends with either a bean or a null failure code (3
 * or 124). The destroyed flag is checked once, when the request returns.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.content.Intent;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.RedpackageBean;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketController extends ChannelPresenter
{

    public RedpacketController(Context context)
    {
        super(context);
    }

    public void grabRedPacket()
    {
        // Code 1 is delivered synchronously on the caller's thread, before any network work
        // starts.
        callback.onResult(null, 1);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String rpId = (String) callback.getParam(-1);
                HashMap<String, String> param = new HashMap<>();
                param.put("rpId", rpId);
                String jsonResult = JsonHttpClient.postStringMap(param, "https://api.service.example/redPacket/grabRedPacket");

                // Once destroyed, nothing is broadcast or delivered, not even the failure code.
                if (!destroyed)
                {
                    //广播通知 有了红包
                    SApplication.getInstance()
                            .sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_HAS_REDPACKET"));
                    // The has-redpacket broadcast above goes out for every response that reaches
                    // this point, whatever its content.
                    try
                    {
                        JSONObject jObject = new JSONObject(jsonResult);
                        if (jObject.optBoolean("success", false))
                        {
                            JSONObject data = jObject.optJSONObject("data");
                            if (data != null)
                            {
                                final RedpackageBean redPacket = new RedpackageBean();
                                redPacket.setTotalAmount(data.optString("tradeAmount"));
                                // rpStatus defaults to 2 when the field is missing.
                                redPacket.setRpStatus(data.optInt("rpStatus", 2));

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onResult(redPacket, 2);
                                    }
                                });
                                return;
                            }
                        } else
                        {
                            // The int returned by handleServerError decides between the two
                            // failure paths below.
                            int code = handleServerError(jObject, R.string.toast_get_list_failure);
                            switch (code)
                            {
                                // These five codes count as a finished grab rather than an error:
                                // the caller receives a bean with amount "0.0" and status 3 under
                                // the normal code 2, while any other code falls through to code 3.
                                case 10601:
                                case 10602:
                                case 10603:
                                case 10604:
                                case 10605:
                                    final RedpackageBean redPacket = new RedpackageBean();
                                    redPacket.setTotalAmount("0.0");
                                    redPacket.setRpStatus(3);

                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            callback.onResult(redPacket, 2);
                                        }
                                    });
                                    return;
                            }
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        SApplication.showToast(R.string.toast_server_exception);
                    }

                    // Reached by a success response with no data, an unlisted error code or a
                    // parse failure, and all of them report null with code 3.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onResult(null, 3);
                        }
                    });
                }
            }
        }).start();
    }

    public void queryRedPacketStatus()
    {
        final HashMap<String, String> param = new HashMap<>();

        // The key from getParam(-2) selects a stored record from SApplication.getRedInfo, whose
        // sendRedPacketId becomes the request's rpId.
        String hashString = (String) callback.getParam(-2);

        // "-1" is sent when the stored record cannot be parsed as JSON; if it parses but lacks
        // sendRedPacketId, optString sends an empty string instead.
        param.put("rpId", "-1");

        final String info = SApplication.getInstance().getRedInfo(hashString);
        try
        {
            JSONObject jObject = new JSONObject(info);
            if (jObject != null)
            {
                param.put("rpId", jObject.optString("sendRedPacketId"));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Code 123 marks the start of the query on the caller's thread; param and info are final
        // because the worker thread reads them.
        callback.onResult(null, 123);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String jsonResult = JsonHttpClient.postStringMap(param, "https://api.service.example/redPacket/queryRedPacketStatus");
                LogUtils.logInfo("rpId" + param.get("rpId") + ", info: " + info + ", result:" + jsonResult);

                if (!destroyed)
                {
                    try
                    {
                        JSONObject jObject = new JSONObject(jsonResult);
                        if (jObject.optBoolean("success", false))
                        {
                            JSONObject data = jObject.optJSONObject("data");
                            if (data != null)
                            {
                                final RedpackageBean bean = new RedpackageBean();
                                // The id on the bean is taken from the request, not from the
                                // response.
                                bean.setSendRedPacketId(param.get("rpId"));
                                bean.setRpStatus(data.optInt("rpStatus"));
                                bean.setGrabFlag(data.optInt("grabFlag"));
                                bean.setTotalAmount(data.optString("tradeAmount"));
                                // serverTime arrives as a string and is converted with
                                // AppUtils.parseDateTime before the bean is delivered with code
                                // -3.
                                bean.setServerTime(AppUtils.parseDateTime(data.optString("serverTime")));
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onResult(bean, -3);
                                    }
                                });
                                return;
                            }
                        } else
                        {
                            handleServerError(jObject, R.string.toast_get_list_failure);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        SApplication.showToast(R.string.toast_server_exception);
                    }

                    // Any path that did not return a bean, including a success response with no
                    // data, ends in code 124.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onResult(null, 124);
                        }
                    });
                }
            }
        }).start();

    }

}
