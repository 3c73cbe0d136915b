/*
 * Posts the contact's userId to the detail endpoint on a background thread and writes the returned
 * fields into the activity's contact object in place. onPostExecute then redraws on the main
 * thread. Each field falls back to the contact's current value when the reply leaves it out.
 */
package com.privivia.channel;

import android.os.AsyncTask;

import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes ContactDetailActivity's contact from the user's detail on the server, then redraws
 * the screen. When the request fails the contact from the intent is shown as it is.
 */
class LoadContactTask extends AsyncTask<Void, Void, Void> {
	private ContactDetailActivity activity;

	LoadContactTask(ContactDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Contact contact = activity.contact;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userId", contact.getUserId());
		String result = JsonHttpClient.postStringMap(map, "http://api.app.example/user/detail");
		try {
			JSONObject json = new JSONObject(result);
			// A reply without success true leaves the contact unchanged, but the redraw still
			// runs.
			if (json.optBoolean("success", false)) {
				JSONObject data = json.optJSONObject("data");
				contact.setName(data.optString("nickName", contact.getName()));
				contact.setSignature(data.optString("signature", contact.getSignature()));
				contact.setPraiseCount(data.optInt("praiseNum", contact.getPraiseCount()));
				contact.setTime(data.optString("lastActiveTime", contact.getTime()));
				contact.setVideoUrl(data.optString("vcr", contact.getVideoUrl()));
				// Photos are replaced only when userIcon is present; an empty array leaves an
				// empty list.
				JSONArray icons = data.optJSONArray("userIcon");
				if (icons != null) {
					List<String> photos = new ArrayList<String>();
					for (int i = 0; i < icons.length(); i++) {
						// An entry without iconPath adds an empty string.
						photos.add(icons.optJSONObject(i).optString("iconPath"));
					}
					contact.setPhotos(photos);
				}
			}
		} catch (Exception e) {
			// A reply that is not JSON is printed and ignored, and onPostExecute still redraws.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.refreshView();
	}
}
