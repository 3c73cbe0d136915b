/*
 * Joins the current user to a channel as a tourist, using the channel id a subclass supplies
 * through getChannelId. join checks the local channel database first and answers code 108 without
 * any request if the channel is already joined; otherwise it starts an AsyncTask that posts the id
 * and reports 110 or 109. Cancellation is a flag on the task: a superseded or destroyed task still
 * finishes its request, but its result is dropped.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseFragment;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.network.http.FileLogger;
import com.privivia.channel.unread.ChannelDatabase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TouristJoinController extends ChannelPresenter
{

    private TouristJoinTask joinTask;

    public TouristJoinController(Context context)
    {
        super(context);
    }

    public TouristJoinController(BaseFragment fragment)
    {
        super(fragment);
    }

    @Override
    public void destroy()
    {
        super.destroy();
        if (joinTask != null)
        {
            joinTask.markCancelled();
        }
    }

    protected abstract String getChannelId();

    public void join()
    {
        // Already-joined channels return false with code 108, and no start code is sent in that
        // case.
        if (ChannelDatabase.getInstance().isChannelJoined(getChannelId()))
        {
            callback.onResult(false, 108);
        } else
        {
            if (joinTask != null)
            {
                // Marking the previous task hands the callback to the new one; the old request
                // keeps running but its result is ignored.
                joinTask.markCancelled();
            }
            callback.onResult(null, 1);
            joinTask = new TouristJoinTask();
            joinTask.execute();
        }
    }

    class TouristJoinTask extends AsyncTask<Void, Void, Boolean>
    {

        private boolean cancelled;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return requestJoin(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        protected Boolean requestJoin(Void... params)
        {
            HashMap<String, String> param = new HashMap<>();
            param.put("channelId", getChannelId());
            String jsonResult = JsonHttpClient.postStringMap(param, "https://api.service.example/channelUser/tourist/join");

            // A cancelled task skips parsing, so it shows no toast and writes no log for a
            // response that will be dropped.
            if (cancelled)
            {
                return false;
            }

            try
            {
                JSONObject jObject = new JSONObject(jsonResult);
                if (jObject.optBoolean("success", false))
                {
                    return true;
                } else
                {
                    handleServerError(jObject, R.string.toast_join_failure);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
                FileLogger.getInstance().logException(e, "服务忙，请稍后再连接https://api.service.example/channelUser/tourist/join");
            }

            return false;
        }

        protected void handleResult(Boolean result)
        {
            // Both flags are needed: destroyed covers the presenter's teardown, and cancelled
            // covers replacement by a newer join call.
            if (!destroyed && !cancelled)
            {
                if (result)
                {
                    callback.onResult(result, 110);
                } else
                {
                    callback.onResult(null, 109);
                }
            }
        }

        /**
         * Only sets the flag; unlike AsyncTask.cancel, it neither stops the request nor prevents
         * onPostExecute.
         */
        public void markCancelled()
        {
            cancelled = true;
        }
    }
}
