/*
 * Submits reports about a target to the server and loads the list of report types. Both submit
 * methods check the type and target id from the callback, send code 1, do the network work on a
 * new thread, and post code 2 on success or 3 on failure through the handler. The image variant
 * first uploads each picture over a raw socket with uploadFile, then sends the returned file paths
 * with the report. The constructor starts an AsyncTask that delivers the type list as code 101.
 */
package com.privivia.channel.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import com.privivia.channel.R;
import com.privivia.channel.base.BaseActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.ReportBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.network.http.JsonHttpClient;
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

public class ReportPresenter extends ChannelPresenter {

	private LoadReportTypesTask typeTask;

	public ReportPresenter(BaseActivity callback) {
		super(callback);
		// Construction starts the report-type request right away, so the callback gets code 101
		// without a separate call.
		loadReportTypes();
	}

	/**
	 * 获取举报类型
	 */
	public void loadReportTypes() {
		// A repeated call starts another task and overwrites typeTask, but the earlier task still
		// runs and delivers its own result.
		typeTask = new LoadReportTypesTask();
		typeTask.execute();
	}

    /**
     * Returns false after a toast when no type is chosen (-1) or the id is empty. Otherwise it
     * returns true at once while the uploads and the report run on a background thread.
     */
    public boolean submitReportWithImages() {
        // -1：举报类型，-3：举报对象ID，-4：图片列表
        int type = (Integer) callback.getParam(-1);
        if (type == -1) {
            SApplication.showToast(R.string.toast_no_select_item);
            return false;
        }
        final String id = (String) callback.getParam(-3);
		if(AppUtils.isEmptyString(id)) {
			SApplication.showToast(R.string.toast_id_empty);
			return false;
		}
		
		final ArrayList<String> images = (ArrayList<String>) callback.getParam(-4);
        // Code 1 goes out before the first upload, followed by a code-146 progress message built
        // from 1 and the image count.
        callback.onResult(null, 1);
        String msg = SApplication.getInstance().getResources().getString(R.string.dialog_msg_upload,
                1, images.size());
        callback.onResult(msg, 146);
        new Thread(new Runnable() {
			@Override
            public void run() {
				// dynamicType 1 makes uploadFile use a random .png name and rotation 0, while type
				// 2 and channel id "1" go into the socket header.
				DynamicBean bean=new DynamicBean();
				bean.setDynamicType(1);
		        bean.setType(2);
		        bean.setChannelId("1");
		        int i = 0;
		        JSONArray imageIds = new JSONArray();
		        for (String img: images) {
					// Once destroyed, the loop returns without uploading the remaining images,
					// sending the report or posting code 3.
					if(destroyed) return;
					String fileName = img;
					boolean isChangeImage=false;
					if(new File(img).exists() ){
						// Files under 2 MiB (2,097,152 bytes) are copied unchanged to the
						// temporary upload path, so a 1.5 MB photo takes this branch.
						if(new File(img).length() < 1024 * 1024 * 2){
							AppUtils.copyFile(new File(img),new File(AppConstants.CACHE_UPLOAD_FILE_TEMP));
							isChangeImage = true;
							fileName = AppConstants.CACHE_UPLOAD_FILE_TEMP;
						}
					}
					// Larger or missing files are decoded scaled to 800 by 800 and saved to the
					// temporary path. If decoding or saving fails, the original path is uploaded
					// as is.
					if(!isChangeImage){
					  Bitmap bitmap = AppUtils.decodeBitmapScaled(img, 800, 800);
					  if(null!=bitmap && AppUtils.saveBitmap(bitmap, AppConstants.CACHE_UPLOAD_FILE_TEMP)){
						   fileName = AppConstants.CACHE_UPLOAD_FILE_TEMP;
					   }
					}
					JSONObject imageResult = uploadFile(bean,fileName,2);
					i++;
					// A failed upload only shows a toast with the source path, and the report is
					// still sent with the images that succeeded.
					if(imageResult == null) {
						SApplication.showToast("上传失败：" + img);
						continue;
					}
					String ret = imageResult.optString("filePath","");
					if(AppUtils.isEmptyString(ret)) 
						continue;
					imageIds.put(ret);
					// The temporary file is deleted only after an upload that returned a file
					// path. After a failure it stays and is overwritten by the next image.
					if(AppConstants.CACHE_UPLOAD_FILE_TEMP.equals(fileName)) {
					  if(new File(AppConstants.CACHE_UPLOAD_FILE_TEMP).exists())
						  new File(AppConstants.CACHE_UPLOAD_FILE_TEMP).delete();
				   }
					 
					// i counts every attempted upload, failures included, but progress is posted
					// only after a returned path. With three images and the second failing, the
					// messages show 1, then 3.
					final int threadI = i;
					handler.post(new Runnable() {
						@Override
                        public void run() {
							String msg = SApplication.getInstance().getResources().getString(R.string.dialog_msg_upload,
			                        threadI, images.size());
							callback.onResult(msg, 146);
                        }
					});
				}
		        
				// Type and id are read from the callback again here rather than reused from the
				// values checked above.
				int type = (Integer) callback.getParam(-1);
		        String id = (String) callback.getParam(-3);
		        HashMap<String, Object> param = new HashMap<String, Object>();
		        param.put("informType", "" + type);
		        // Image reports always use target type 2, while submitReport takes the target type
		        // from parameter -2.
		        param.put("targetType", "" + 2);
		        param.put("targetId", id);
		        param.put("imgList", imageIds);
		        String result = JsonHttpClient.postObjectMap(param, "https://api.service.example/inform/post");
				// If the inherited loading flag is set, the response is dropped with no toast and
				// no code 2 or 3.
				if (loading) return;
		        try {
			        JSONObject resultJson = new JSONObject(result);
			        boolean success = resultJson.optBoolean("success", false);
			        if (success) {
			            SApplication.showToast(R.string.toast_report_success);
			            // Besides the toast and code 2, a successful image report sends an
			            // app-wide broadcast.
			            SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REPORT_SUCCESS"));
			            handler.post(new Runnable() {
							@Override
                            public void run() {
			                    callback.onResult(null, 2);
                            }
						});
			            return;
			        }
			        
			        handleServerError(resultJson, R.string.toast_report_failure);
		        } catch (JSONException e) {
			        e.printStackTrace();
			        SApplication.showToast(R.string.toast_server_exception);
		        }
		        
		        handler.post(new Runnable() {
					@Override
                    public void run() {
	                    callback.onResult(null, 3);
                    }
				});
            }
        }).start();
		return true;
    }
	
	/**
	 * 提交举报信息
	 * @return
	 */
	public boolean submitReport() {
		int type = (Integer) callback.getParam(-1);
		if (type == -1) {
			SApplication.showToast(R.string.toast_no_select_item);
			return false;
		}
		String id = (String) callback.getParam(-3);
		if(AppUtils.isEmptyString(id)) {
			SApplication.showToast(R.string.toast_id_empty);
			return false;
		}
		
		callback.onResult(null, 1);
		new Thread(new Runnable() {
			@Override
            public void run() {
	            sendReport();
            }
		}).start();
		
		return true;
	}
	
	/**
	 * 通过网络把举报信息提交到服务器
	 */
	private void sendReport() {
		int type = (Integer) callback.getParam(-1);
		// -2：举报对象类型
		int targetType = (Integer) callback.getParam(-2);
		String id = (String) callback.getParam(-3);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("informType", "" + type);
		params.put("targetType", "" + targetType);
		params.put("targetId", id);
		
		String result = JsonHttpClient.postStringMap(params, "https://api.service.example/inform/post");
		if (loading) return;
		try {
			JSONObject json = new JSONObject(result);
			boolean success = json.optBoolean("success", false);
			if (success) {
				SApplication.showToast(R.string.toast_report_success);
				handler.post(new Runnable() {
					@Override
                    public void run() {
	                    callback.onResult(null, 2);
                    }
				});
				return;
			}
			
			handleServerError(json, R.string.toast_report_failure);

		} catch (JSONException e) {
			e.printStackTrace();
			SApplication.showToast(R.string.toast_server_exception);
		}
		
		// Reached after a server error or a JSON parse failure, so both failures end with code 3.
		handler.post(new Runnable() {
			@Override
            public void run() {
	            callback.onResult(null, 3);
            }
		});
	}
	
	/**
	 * 异步获取举报类型的任务
	 * 
	 */
	class LoadReportTypesTask extends AsyncTask<Void, Void, ArrayList<ReportBean>> {

		@Override
		protected ArrayList<ReportBean> doInBackground(Void... params) {
			String result = JsonHttpClient.postStringMap(new HashMap<String, String>(),  "https://api.service.example/inform/typeList");
			ArrayList<ReportBean> types = new ArrayList<ReportBean>();
			
			try {
				JSONObject resultJson = new JSONObject(result);
				boolean success = resultJson.optBoolean("success", false);
				if (success) {
					// A missing "data" array leaves the list empty. Absent fields fall back to the
					// optInt and optString defaults of 0 and "".
					JSONArray dataArray = resultJson.optJSONArray("data");
					if (dataArray != null)  {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject json = dataArray.optJSONObject(i);
							ReportBean bean = new ReportBean();
							bean.setInformTypeId(json.optInt("informTypeId"));
							bean.setTypeName(json.optString("typeName"));
							types.add(bean);
						}
					}
					
				} else {
					handleServerError(resultJson, R.string.toast_get_list_failure);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				SApplication.showToast(R.string.toast_server_exception);
			}
			
			// The list is never null, so failures reach the callback as an empty list with code
			// 101 rather than 102.
			return types;
		}

		@Override
		protected void onPostExecute(ArrayList<ReportBean> result) {
			deliverReportTypes(result);
		}
		
		protected void deliverReportTypes(ArrayList<ReportBean> result) {
			if (destroyed) return;
			if (result != null)
			    callback.onResult(result, 101);
			else
				callback.onResult(null, 102);
		}
	}
	
	
	/**
	 * Sends one file to the upload server over a plain TCP socket. Returns the stored paths as
	 * JSON, or null when no reply line arrives, the server reports failure, or any exception
	 * occurs.
	 */
	protected JSONObject uploadFile(final DynamicBean upload,final String filePath,int sourceFlag ) {
		File file = new File(filePath);
		String fileName = file.getName();
		// Rotation defaults to 90 and stays there for a video whose metadata cannot be read, while
		// images and other types use 0.
		double rotate = 90;
		if(upload.getDynamicType() == 1){//图片
			 fileName = UUID.randomUUID() + ".png";
			 rotate = 0; 
	    }
		else if(upload.getDynamicType() == 2){//视频
			// Video rotation is read only on API 17 and up. An angle of "270" parses to 270.0,
			// which the header writes as "rotate=270.0".
			if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();   
				 try{
				      retriever.setDataSource (filePath);      
				      String angle=retriever.extractMetadata(MediaMetadataRetriever. METADATA_KEY_VIDEO_ROTATION );
				      if(!AppUtils.isEmptyString(angle)){
				    	  try{
				    	     	rotate=Double.parseDouble(angle.toString());
				        	  
				           } catch (Exception e) {
						    e.printStackTrace();
				           }
				        }
			      
			       }catch(Exception e){
			          e.printStackTrace();
			        }
			}
			LogUtils.logInfo("旋转角度：" + rotate);
		}
		else {
			rotate = 0;
		}
		Socket socket = null;
		OutputStream os = null;
		PushbackInputStream rs = null;
		RandomAccessFile fileOutputStream = null;
		JSONObject result = null;
		try {
			String host = "203.0.113.10";
			int port = 8088;
			socket = new Socket(host, port);
			os = socket.getOutputStream();//得到向服务器发送数据的通道流
			// Waiting for the reply line times out after 60 seconds, which ends in the catch with
			// a null result.
			socket.setSoTimeout(60*1000);
			/**
			 * 首先把文件长度、文件名等参数封装成一行消息头发送到服务器，格式为 KEY=value;...\r\n
			 */
			String head = "";
			// Flag 4 sends only the length, a fresh random .png name and sourceflag=4. Any other
			// flag sends name, type, rotation and channel id with sourceflag=2, e.g.
			// "filelength=5000;filename=<uuid>.png;type=2;sourceflag=2;rotate=0.0;channelid=1".
			switch (sourceFlag){
			  case 4:
				  head = "filelength="+file.length()+";filename="+UUID.randomUUID()+".png" + ";sourceflag=4\r\n";
				 break;
				default:
				  head = "filelength="+file.length()+";filename="+fileName+";type="+upload.getType() + ";sourceflag=2;rotate="+rotate+";channelid="+upload.getChannelId()+"\r\n";
			}
			
			os.write(head.getBytes());
			rs = new PushbackInputStream(socket.getInputStream()); //建立一个输入流对象
			fileOutputStream = new RandomAccessFile(file,"r");

			byte[] buffer = new byte[1024*1];
			
			int len;
			long length = file.length();
			int position = 0;
			
			// The raw bytes follow the header with no separator, so filelength is the only length
			// marker sent.
			while ((len = fileOutputStream.read(buffer)) != -1) {//循环读取本地文件的数据并写入到服务器当中
				position += len;
				os.write(buffer, 0, len);
			}
			
			// A null line means the connection closed without a reply, which returns null.
			String response = LineReader.readLine(rs);//读取服务器回传的一行字符串
			LogUtils.logInfo(upload.getType()+" =动态提交结果："+response);
			
			JSONObject jsonObject = null;
			if(null==response){
				return null;
			}
			jsonObject = new JSONObject(response);
			// For flag 4 the thumbnail path is returned under imgPath. Otherwise thumbnailPath and
			// filePath are both copied, and the caller here reads filePath.
			if(jsonObject.optBoolean("success",false)){
				result = new JSONObject();
				switch (sourceFlag){
				  case 4:
					  result.put("imgPath",jsonObject.optString("thumbnailPath"));
					 break;
					default:
					  result.put("thumbnailPath",jsonObject.optString("thumbnailPath"));
					  result.put("filePath",jsonObject.optString("filePath"));
				}
				System.out.println(result);
			}else{
				return null;
			}
			return result;
		} catch (Exception e) {
			LogUtils.logError("发送文件:"+e.getMessage());
			return null;
		} finally{
			// Output is shut down first, then each stream and the socket are closed in their own
			// try, so one failing close does not skip the rest.
			try {
				if(socket != null)
				    socket.shutdownOutput();
			} catch (IOException e1) {
				e1.printStackTrace();
			} //告诉服务器端输出完毕了
				try {
					if(fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(rs != null)
						rs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(os != null)
						os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if(socket != null)
					   socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
