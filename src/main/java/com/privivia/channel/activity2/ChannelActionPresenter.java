/*
 * Runs the background work for a channel screen: a keyword search returning members and channels,
 * a same-topic channel lookup, and channel creation that first uploads images over a raw socket.
 * Each job is an AsyncTask whose worker method does the blocking HTTP or socket call and parses
 * JSON, then delivers on the main thread through the inherited callback with a numeric result
 * code. Every task has its own cancelled flag and also checks the inherited destroyed flag before
 * delivering, so a stale or torn-down task stays silent. destroy() cancels whichever tasks exist.
 */
package com.privivia.channel.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.privivia.channel.R;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.http.JsonHttpClient;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.LineReader;
import com.privivia.channel.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelActionPresenter extends TouristJoinController {
	
	private UnionSearchTask searchTask;
	private SameTopicTask sameTopicTask;
	private CreateChannelTask createTask;
	
	public ChannelActionPresenter(Context context) {
		super(context);
	}
	
	/**
	 * The superclass is torn down first, then each live task is cancelled so that none of them
	 * calls back into a destroyed screen.
	 */
	@Override
	public void destroy() {
		super.destroy();
		
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		if (sameTopicTask != null) {
			sameTopicTask.cancelTask();
		}
		if (createTask != null) {
			createTask.cancelTask();
		}
	}
	
	/**
	 * Any running search is cancelled even when the new keyword is empty, so an empty keyword
	 * cancels the search and starts nothing, and no result is delivered.
	 */
	public void searchByKeyword(String keyword) {
		if (searchTask != null) {
			searchTask.cancelTask();
		}
		if (!AppUtils.isEmptyString(keyword)) {
			searchTask = new UnionSearchTask();
			searchTask.execute(keyword);
		}
	}
	
	/**
	 * Delivers a two-element list with the member list at index 0 and the channel list at index 1,
	 * or null on any failure.
	 */
	class UnionSearchTask extends AsyncTask<String, Void, ArrayList<Object>> {

		/**
		 * Set by cancelTask; read on both the worker and main threads to drop parsing and
		 * delivery.
		 */
		private boolean cancelled;

		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			return searchUnion(params);
		}

		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			deliverUnionResult(result);
		}

		protected ArrayList<Object> searchUnion(String... params) {
			ArrayList<Object> results = null;
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("keyword", params[0]);
			String jsonStr = JsonHttpClient.postStringMap(paramsMap, "https://api.server.example/user/unionSearch");
			try {
				// The flag is checked only after the HTTP call returns, so a cancelled search
				// still waits for the request to finish but skips the parsing.
				if (!cancelled) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					boolean success = jsonObj.optBoolean("success", false);
					// A success response without a data object leaves results null, which is
					// delivered as code 3 just like a server error.
					if (success) {
						JSONObject dataObj = jsonObj.optJSONObject("data");
						if (dataObj != null) {
							results = new ArrayList<Object>();
							ArrayList<MemberInfoBean> memberList = new ArrayList<MemberInfoBean>();
							ArrayList<ChannelBean> channelList = new ArrayList<ChannelBean>();
							JSONArray channelArray = dataObj.optJSONArray("channelList");
							for (int i = 0; channelArray != null && i < channelArray.length(); i++) {
								JSONObject channelObj = channelArray.optJSONObject(i);
								ChannelBean channel = new ChannelBean();
								channel.setId(channelObj.optString("channelId"));
								channel.setName(channelObj.optString("channelName"));
								channel.setDesc(channelObj.optString("channelDesc"));
								channel.setImageUrl(channelObj.optString("channelImg"));
								channel.setPersonnum(channelObj.optInt("personNum"));
								channel.setMax_num(channelObj.optInt("maxPersonNum"));
								channel.setTwo_code(channelObj.optString("twoCode"));
								channelList.add(channel);
							}
							JSONArray userArray = dataObj.optJSONArray("userList");
							for (int i = 0; userArray != null && i < userArray.length(); i++) {
								JSONObject userObj = userArray.optJSONObject(i);
								MemberInfoBean member = new MemberInfoBean();
								member.setAttentionStatus(userObj.optInt("attentionStatus"));
								member.setBirthday(userObj.optString("birthday"));
								member.setSex(userObj.optInt("sex"));
								member.setUserId(userObj.optString("userId"));
								member.setUserNickName(userObj.optString("nickName"));
								member.setLastActiveTime(userObj.optString("lastActiveTime"));
								member.setRoleType(userObj.optInt("roleType"));
								member.setSignature(userObj.optString("signature"));
								member.setUserIcon(userObj.optString("userIcon"));
								memberList.add(member);
							}
							// Callers depend on this order: members first, then channels.
							results.add(memberList);
							results.add(channelList);
						}
					} else {
						handleServerError(jsonObj, R.string.toast_get_list_failure);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast((Object) R.string.toast_server_exception);
			}
			return results;
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute once cancel() has run, so the
		 * cancelled check here is a second guard; destroyed covers a presenter torn down without
		 * cancelling.
		 */
		protected void deliverUnionResult(ArrayList<Object> results) {
			if (destroyed || cancelled) {
				return;
			}
			if (results != null) {
				callback.onResult(results, 2);
			} else {
				callback.onResult(null, 3);
			}
		}
		
		/**
		 * The flag is set before cancel(true) so that a worker already past the interrupt still
		 * sees it.
		 */
		public void cancelTask() {
			cancelled = true;
			cancel(true);
		}
	}

	@Override
	protected String getChannelId() {
		return (String) callback.getParam(-1);
	}
	
	class SameTopicTask extends AsyncTask<String, Void, ArrayList<ChannelBean>> {

		private boolean cancelled;
		/**
		 * Defaults to false; when true, the server-error and parse-error toasts are suppressed.
		 */
		private boolean silent;
		
		@Override
		protected ArrayList<ChannelBean> doInBackground(String... params) {
			return loadSameTopic(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ChannelBean> result) {
			deliverChannels(result);
		}
		
		public void cancelTask() {
			cancelled = true;
			cancel(true);
		}
		
		protected ArrayList<ChannelBean> loadSameTopic(String... params) {
			ArrayList<ChannelBean> channels = null;
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			// Sends an empty parameter map; the server works out the user on its own side.
			String jsonStr = JsonHttpClient.postStringMap(paramsMap, "https://api.server.example/channel/searchUserSameTopic");
			try {
				if (!cancelled) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					boolean success = jsonObj.optBoolean("success", false);
					if (success) {
						JSONObject dataObj = jsonObj.optJSONObject("data");
						// ready is set once any success response arrives, even when it holds no
						// channel.
						ready = true;
						// On success the list is created before the data check, so a missing data
						// object yields an empty list, not null. That empty list still replaces
						// the stored type-2 channels and is delivered as code 104.
						channels = new ArrayList<ChannelBean>();
						if(dataObj != null){
							ChannelBean channel = new ChannelBean();
							channel.setId(dataObj.optString("channelId"));
							channel.setName(dataObj.optString("channelName"));
							channel.setDesc(dataObj.optString("channelDesc"));
							channel.setImageUrl(dataObj.optString("channelImg"));
							channel.setPersonnum(dataObj.optInt("personNum"));
							channel.setLocationLon(dataObj.optDouble("locationLon"));
							channel.setLocaltionLat(dataObj.optDouble("localtionLat"));
							channels.add(channel);
						}
						ChannelDatabase.getInstance().replaceChannels(channels, 2);
					} else {
						if (!silent) {
							handleServerError(jsonObj, R.string.toast_get_list_failure);
						}
						channels = null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (!silent) {
					SApplication.showToast((Object) R.string.toast_server_exception);
				}
			}
			return channels;
		}
		
		protected void deliverChannels(ArrayList<ChannelBean> channels) {

			if (destroyed || cancelled) {
				return;
			}
			
			if (channels != null) {
				callback.onResult(channels, 104);
			} else {
				callback.onResult(null, 3);
			}
		}
	}
	
	class CreateChannelTask extends AsyncTask<String, Void, ChannelBean> {

		private boolean cancelled;

		@Override
		protected ChannelBean doInBackground(String... params) {
			return createChannel(params);
		}
		
		@Override
		protected void onPostExecute(ChannelBean result) {
			deliverResult(result);
		}
		
		public void cancelTask() {
			cancelled = true;
			cancel(true);
		}
		
		/**
		 * Uploads every image path from callback parameter -10 in order, then creates the channel
		 * using uploadPath. uploadPath holds the server path from the last successful upload and
		 * stays null if none succeeds. Returns null if the presenter is destroyed mid-loop, the
		 * request fails, or the response has no data.
		 */
		protected ChannelBean createChannel(String... params) {

			ChannelBean channel = null;
			ArrayList<String> list = (ArrayList<String>) callback.getParam(-10);
			int uploadCount = 0;
			String uploadPath = null;
			for (String string : list) {
				// Checked before each upload so that teardown stops the loop between files; a file
				// already being uploaded is not interrupted.
				if(destroyed){
					return channel;
				}
				String path = string;
				boolean fileUpload = false;
				// Files under 2 MB (2 * 1024 * 1024 = 2,097,152 bytes) are copied unchanged to the
				// temp path. Larger or missing files are decoded and scaled down to fit 800x800
				// and then saved there instead.
				if(new File(path).exists()&&new File(path).length()<1024*1024*2){
					AppUtils.copyFile(new File(path), new File(AppConstants.TEMP_UPLOAD_IMAGE_PATH));
					path = AppConstants.TEMP_UPLOAD_IMAGE_PATH;
					fileUpload = true;
				}
				if(!fileUpload){
					Bitmap bitmap = AppUtils.decodeBitmapScaled(path, 800, 800);
					if (bitmap != null) {
						boolean f = AppUtils.saveBitmap(bitmap, AppConstants.TEMP_UPLOAD_IMAGE_PATH);
						// If decoding or saving fails, path stays the original file and the upload
						// sends it as is.
						if(f){
							path = AppConstants.TEMP_UPLOAD_IMAGE_PATH;
						}
					}
				}
				JSONObject obj =uploadFile(path, 6);
				// The count rises for failed uploads too, so progress reflects files attempted.
				// With three images and a failure on the second, the posted progress reads 1 of 3,
				// then 3 of 3.
				uploadCount++;
				if(obj==null){
					SApplication.showToast((Object) ("上传失败："+string));
					continue;
				}
				uploadPath = obj.optString("filePath", "");
				if(!AppUtils.isEmptyString(uploadPath)){
					// The temp file is deleted only when it was actually used for this upload, so
					// the next image starts from a fresh copy.
					if(AppConstants.TEMP_UPLOAD_IMAGE_PATH.equals(path)&&new File(AppConstants.TEMP_UPLOAD_IMAGE_PATH).exists()){
						new File(AppConstants.TEMP_UPLOAD_IMAGE_PATH).delete();
					}
					final int uploadfinalCount=uploadCount;
					// Progress goes through the handler because this runs on the worker thread,
					// and the callback is expected on the main thread.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onResult(
									SApplication.getInstance().getResources().getString(R.string.dialog_msg_upload, uploadfinalCount,list.size()),
									146);
						}
					});
				}
			}
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			String channelName=(String) callback.getParam(-2);
			paramsMap.put("channelName", channelName);
			paramsMap.put("provinceName", SApplication.getInstance().getProvince());
			paramsMap.put("cityName", SApplication.getInstance().getCity());
			paramsMap.put("areaName", SApplication.getInstance().getArea());
			paramsMap.put("channelImg", uploadPath);
			paramsMap.put("channelDesc", "123123123123");
			paramsMap.put("locationLon", SApplication.getInstance().getChannelLongitude()+"");
			paramsMap.put("localtionLat",SApplication.getInstance().getChannelLatitude()+"");
			String jsonStr = JsonHttpClient.postStringMap(paramsMap, "https://api.server.example/channel/addSameTopic");
			try {
				if (!cancelled) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					boolean success = jsonObj.optBoolean("success", false);
					if (success) {
						JSONObject dataObj = jsonObj.optJSONObject("data");
						if (dataObj != null) {
							channel = new ChannelBean();
							channel.setId(dataObj.optString("channelId"));
							channel.setName(channelName);
							// The stored channel gets its id from the response and its name and
							// coordinates from local state; the 500 member limit is set here, not
							// read from the server.
							channel.setMax_num(500);
							channel.setLocationLon(SApplication.getInstance().getChannelLongitude());
							channel.setLocaltionLat(SApplication.getInstance().getChannelLatitude());;
							ChannelDatabase.getInstance().saveChannel(channel, 2);
						}
					} else {
						handleServerError(jsonObj, R.string.toast_create_channel_failure);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast((Object) R.string.toast_server_exception);
			}
			return channel;
		}
		
		protected void deliverResult(ChannelBean result) {

			if (destroyed || cancelled) {
				return;
			}
			
			if (result != null) {
				callback.onResult(result, 102);
			} else {
				callback.onResult(null, 3);
			}
		}
	}
	/**
	 * Sends a header line with the file length, a random UUID .png name and the source flag, then
	 * streams the file in 1 KB chunks and reads one line of JSON reply. Returns an object holding
	 * only filePath on success. Returns null on a failure flag, no reply, or any exception.
	 */
	protected JSONObject uploadFile(String path,int sourceFlag) {
		Socket socket = null;
		OutputStream outStream = null;
		PushbackInputStream inStream = null;
		RandomAccessFile fileIn = null;
		int sum = 0;
		File file = new File(path);
		String fileName = UUID.randomUUID() +""+ ".png";
		
		try {
			socket = new Socket("203.0.113.10", 8088);
			outStream = socket.getOutputStream();
			// The 60 second timeout applies to reads, so the wait for the reply line below is
			// bounded.
			socket.setSoTimeout(1000 * 60);
			String head = "";
			// Only flag 6 builds a header; for any other flag an empty header is written.
			switch (sourceFlag) {
			case 6:
				head = "filelength=" + file.length() + ";filename=" + fileName + ";type=1;sourceflag=" + sourceFlag + "\r\n";
				break;
			}
			outStream.write(head.getBytes());
			
			inStream = new PushbackInputStream(socket.getInputStream());
			fileIn = new RandomAccessFile(file, "r");
			int len = 1024;
			byte[] buffer = new byte[len];
			int length = -1;
			while ((length = fileIn.read(buffer)) != -1) {
				sum += length;
				outStream.write(buffer, 0, length);
			}
			
				// The reply is read before output is shut down, so the server has to find the end
				// of the file from the filelength value in the header.
				String response = LineReader.readLine(inStream);
				System.out.println("456"+response);
				if (response != null) {
					JSONObject jo =new JSONObject(response);
					boolean success = jo.optBoolean("success", false);
					if(success){
						JSONObject obj = new JSONObject();
						switch (sourceFlag) {
						case 6:
							obj.put("filePath", jo.optString("filePath"));
							break;
						}
						return obj;
					}
				}
			
			
		} catch (Exception e) {
			LogUtils.logError("发送文件:" + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			// Output is shut down before the streams and socket are closed; each close has its own
			// try so that one failure does not skip the rest.
			if (socket != null) {
				try {
					socket.shutdownOutput();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
