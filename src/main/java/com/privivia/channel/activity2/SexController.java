/*
 * Changes the user's sex on the server in an AsyncTask, then updates the local user record and
 * broadcasts the change. changeSex reports code 1 at once, and the outcome reaches
 * callback.onResult in onPostExecute unless the presenter is destroyed.
 */
package com.privivia.channel.activity2;

import android.content.Intent;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase2;

import java.util.HashMap;

import org.json.JSONObject;

public class SexController extends ChannelPresenter
{

    public SexController(BaseActivity activity)
    {
        super(activity);
    }

    public void changeSex(int sex)
    {
        callback.onResult(null, 1);
        SexModifyTask task = new SexModifyTask();
        task.execute(sex);
    }

    class SexModifyTask extends AsyncTask<Integer, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            return requestSexChange(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        protected Boolean requestSexChange(Integer... params)
        {
            HashMap<String, String> paramMap = new HashMap<>();
            // params[0] is the value passed to changeSex, sent as a decimal string under "sex".
            paramMap.put("sex", params[0] + "");
            String jsonResult = JsonHttpClient.postStringMap(paramMap, "https://api.service.example/user/sex/modify");

            try
            {
                JSONObject obj = new JSONObject(jsonResult);
                // getBoolean throws when success is absent or not a boolean; the broad catch below
                // turns that, like any other exception, into the server-exception toast and false.
                boolean success = obj.getBoolean("success");
                if (success)
                {
                    String action = "com.privivia.channel.constant.ACTION_MODIFY_MYINFO";
                    Intent intent = new Intent(action);
                    intent.putExtra("sex", params[0]);
                    intent.putExtra("type", 3);
                    // The local store is updated before the broadcast, so receivers of the type 3
                    // ACTION_MODIFY_MYINFO intent run after the stored value has changed.
                    ChannelDatabase2.getInstance().updateSex(params[0]);
                    SApplication.getInstance().sendBroadcast(intent);
                    return true;
                } else
                {
                    SApplication.showToast(R.string.modify_fail);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                SApplication.showToast(R.string.toast_server_exception);
            }
            return false;
        }

        protected void handleResult(Boolean result)
        {

            if (!destroyed)
            {
                // requestSexChange returns only true or false, so a failure is also delivered as
                // code 2 with false, and this task never reaches the code 3 branch.
                if (result != null)
                {
                    callback.onResult(result, 2);
                } else
                {
                    callback.onResult(null, 3);
                }
            }

        }
    }
}
