/*
 * Edits one channel's profile and manages its gallery of up to 24 icons. The channel bean arrives
 * as the "channelMessage" extra and the form is filled from it. Icons are fetched from the server
 * into imageList, and the first entry is treated as the cover. Saving validates the name, sends
 * the edited fields and returns the updated bean with result 10; leaving by the back button or a
 * key press returns it with result 11. New images go through the picker, compression, a Qiniu
 * upload and server registration, deletions arrive by broadcast, and a long press can make an icon
 * the cover.
 */
package com.privivia.channel.ui.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ImageGridAdapter;
import com.privivia.channel.addressSelect.AreaSelectActivity;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackActivity;
import com.privivia.channel.bean.ChannelDetailBean;
import com.privivia.channel.bean.ImageIconBean;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.network.http.HttpCallbacks;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.upload.ImageCompressor;
import com.privivia.channel.network.upload.QiniuUploader;
import com.privivia.channel.popup.AvatarPopup;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.view.NoScrollGridView;
import com.qiniu.android.http.ResponseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelMessageModifyActivity extends SwipeBackActivity implements View.OnClickListener {

	private EditText nameEdit;
	private EditText phoneEdit;
	private TextView addressText;
	private EditText introEdit;


	private EditText detailAddressEdit;
	/**
	 * Channel id from the "channel_id" extra. Every icon, save and cover request is sent for this
	 * id.
	 */
	public String channelId;
	private NoScrollGridView imageGrid;
	/**
	 * Icon URLs in display order, copied into the adapter after every change. Its size also sets
	 * how many images the picker may still add.
	 */
	private List<String> imageList;
	/**
	 * Shared by upload and delete batches. Each batch resets it to zero before counting its own
	 * successes.
	 */
	private int uploadCount = 0;                // 已完成的请求数
	private LinearLayout selectAddressLayout;

	/**
	 * Province of the current address, passed to the area picker as "city". It is refreshed after
	 * each pick.
	 */
	private String provinceName = "";
	private LinearLayout mainLayout;

	/**
	 * Bean from the launching intent. Address picks and successful saves write into it, and it is
	 * sent back as the activity result.
	 */
	private ChannelDetailBean channel;

	private String coverUrl; //封面图片

	private ImageGridAdapter imageAdapter;
	private ArrayList<ImageIconBean> iconList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_message_modify);
		initViews();
		setupUi();
		bindAdapterListeners();
	}


	private void initViews() {
		imageList = new ArrayList<>();
		mainLayout = (LinearLayout) findViewById(R.id.channel_message_main);
		imageGrid = (NoScrollGridView) findViewById(R.id.my_info_image_list);
		nameEdit = (EditText) findViewById(R.id.channel_name);
		phoneEdit = (EditText) findViewById(R.id.channel_phone);
		addressText = (TextView) findViewById(R.id.channel_address);
		introEdit = (EditText) findViewById(R.id.channel_introduction);
		selectAddressLayout = (LinearLayout) findViewById(R.id.select_address_ll);
		detailAddressEdit = (EditText) findViewById(R.id.detailed_address);
		// The bean is read here before anything else uses it. provinceName is seeded from it, so
		// the first area pick sends the stored province.
		channel = (ChannelDetailBean) getIntent().getSerializableExtra("channelMessage");
		channelId = getIntent().getStringExtra("channel_id");
		provinceName = channel.getProvinceName();
	}

	private void setupUi() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_delete_channel_icon");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(deleteIconReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(deleteIconReceiver, filter);
		}


		setLeftButtonImage(R.drawable.back);
		setTitleTextWithBack("频道信息", true);
		setRightText(R.string.channel_setting_sava);

		// Icons are requested before the adapter is built. The callback fills the adapter when the
		// response arrives.
		loadIcons();

		imageAdapter = new ImageGridAdapter(this);
		// Must stay in step with the 24 in getText.
		imageAdapter.setMaxCount(24);
		imageAdapter.setAddListener(this);
		imageAdapter.setSourceType(0);
		imageGrid.setAdapter(imageAdapter);


		nameEdit.setText(channel.getChannelName());
		phoneEdit.setText(channel.getChTelphone());

		// An empty city shows a fixed "not set" text instead of joining blank parts with spaces.
		if (AppUtils.isEmptyString(channel.getCityName())) {
			addressText.setText("商户地址未设置");
		} else {
			addressText.setText(channel.getProvinceName() + " " + channel.getCityName() + " " + channel.getAreaName());
		}

		detailAddressEdit.setText(channel.getChannelAddress());
		introEdit.setText(channel.getChannelDesc());

	}

	/**
	 * Rebuilds imageList from the server's icon list and takes the first icon as the cover. A null
	 * result or a failure leaves the list as it was. An empty list clears it without changing
	 * coverUrl.
	 */
	private void loadIcons() {

		PindaoApi.getChannelIcons(channelId, new HttpCallbacks.ResponseListener() {
			@Override
			public void onSuccess(Object result) {
				iconList = (ArrayList<ImageIconBean>) result;
				if (iconList != null) {
					if (iconList.size() > 0) {
						coverUrl = iconList.get(0).getIconPath();
					}
					imageList.clear();
					for (ImageIconBean icon : iconList) {
						imageList.add(icon.getIconPath());
					}
					imageAdapter.setImageUrls(imageList);
					imageAdapter.setIconList(iconList);
				}
			}

			@Override
			public void onFailure(Object error) {

			}
		});

	}

	private void bindAdapterListeners() {
		// A long press opens the avatar menu for that image. Confirming sends its URL as
		// channelImg, and on success moves it to the front so it becomes the cover. The entry
		// removed is the one at the index the menu reports, so [a, b, c] with index 2 and url c
		// gives [c, a, b].
		imageAdapter.setOnImageLongClickListener(new ImageGridAdapter.OnImageLongClickListener() {

			@Override
			public void onClick(final int position, final String url) {
				AvatarPopup.showAvatarMenu(ChannelMessageModifyActivity.this, mainLayout,
						position, url, new AvatarPopup.AvatarSelectListener() {

							@Override
							public void onAvatarSelected(final int index, String path) {
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("channelId", channelId);
								param.put("channelImg", url);

								PindaoApi.modifyChannelInfo(param, new HttpCallbacks.ResponseListener() {

									@Override
									public void onSuccess(Object result) {
										coverUrl = url;

										imageList.remove(index);
										imageList.add(0, url);
										imageAdapter.setImageUrls(imageList);
										SApplication.showToastText("设置成功");

									}

									@Override
									public void onFailure(Object error) {

									}
								});
							}
						});
			}
		});


		selectAddressLayout.setOnClickListener(this);

	}

	/**
	 * The name must be non-empty and at most 18 characters after trimming. Phone, address and
	 * intro are sent as typed. Province, city and area are sent only when the bean has them.
	 */
	private void saveChannel() {

		final String name = nameEdit.getText().toString().trim();
		final String phone = phoneEdit.getText().toString().trim();
		addressText.getText().toString().trim();
		final String intro = introEdit.getText().toString().trim();

		final String channelAddress = detailAddressEdit.getText().toString().trim();

		if (AppUtils.isEmptyString(name)) {
			SApplication.showToastText("频道名称不能为空");
			return;
		} else if (name.length() < 1 || name.length() > 18) {
			SApplication.showToastText("频道名称应在1~18个字符之间");
			return;
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("channelId", channelId);
		param.put("channelName", name);
		param.put("chTelphone", phone);
		param.put("channelAddress", channelAddress);
		param.put("channelDesc", intro);

		if (!AppUtils.isEmptyString(channel.getProvinceName())) {
			param.put("provinceName", channel.getProvinceName());
		}

		if (!AppUtils.isEmptyString(channel.getCityName())) {
			param.put("cityName", channel.getCityName());
		}
		if (!AppUtils.isEmptyString(channel.getAreaName())) {
			param.put("areaName", channel.getAreaName());
		}

		PindaoApi.modifyChannelInfo(param, new HttpCallbacks.ResponseListener() {

			@Override
			public void onSuccess(Object data) {
				Intent intent = new Intent();
				channel.setChannelName(name);
				if (!AppUtils.isEmptyString(phone)) {
					channel.setChTelphone(phone);
				}
				if (!AppUtils.isEmptyString(channelAddress)) {
					channel.setChannelAddress(channelAddress);
				}
				if (!AppUtils.isEmptyString(coverUrl)) {
					channel.setChannelImg(coverUrl);
				}
				if (!AppUtils.isEmptyString(intro)) {
					channel.setChannelDesc(intro);
				}

				intent.putExtra("channelMessage", channel);
				setResult(10, intent);
				SApplication.showToastText("保存成功");
				finish();
			}

			@Override
			public void onFailure(Object error) {
				SApplication.showToastText("保存失败");
			}
		});
	}


	@Override
	public Object getParam(int resId) {
		return null;
	}


	@Override
	public void onResult(Object result, int taskId) {
		switch (taskId) {
			default:
				break;
		}
	}

	@Override
	protected ChannelPresenter getController() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_title_left_tv:
				Intent intent = new Intent();
				if (!AppUtils.isEmptyString(coverUrl)) {
					channel.setChannelImg(coverUrl);
				}
				intent.putExtra("channelMessage", channel);
				setResult(11, intent);
				finish();
				break;
			case R.id.app_title_right_tv:
				if (isValid()) {
					saveChannel();
				}
				break;
			case R.id.select_address_ll:
				Intent intentAddress = new Intent(ChannelMessageModifyActivity.this, AreaSelectActivity.class);
				if (null != channel) {
					intentAddress.putExtra("city", provinceName);
				}
				startActivityForResult(intentAddress, 100);
				break;
			default:
				break;
		}

	}

	private boolean isValid() {
		return true;
	}

	@Override
	public String getText() {
		Intent intent = new Intent(this, ImgSelectActivity.class);
		intent.putExtra("is_select_num", 24 - imageList.size());
		startActivityForResult(intent, 10);
		return super.getText();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 uploads the picked files, and 23 replaces the list with the returned paths.
		// Request 100 applies a province, city and district choice only on RESULT_OK, using an
		// empty string for any missing part.
		switch (requestCode) {
			case 10:
				if (data != null) {
					ArrayList<String> list = data.getStringArrayListExtra("select_Img_List");
					uploadIcons(list);
				}
				break;
			case 23:
				if (data != null) {
					ArrayList<String> paths = data.getStringArrayListExtra("path");
					data.getStringArrayListExtra("url");
					imageList.clear();
					imageList.addAll(paths);
					imageAdapter.setImageUrls(imageList);

				}
				break;
			case 100://选择省市区
				if (resultCode == RESULT_OK && null != data) {
					Map addressInfo = (Map) data.getSerializableExtra("addressInfo");
					channel.setProvinceName(AppUtils.getStringFromMap(addressInfo, "provName", ""));
					channel.setCityName(AppUtils.getStringFromMap(addressInfo, "cityName", ""));
					channel.setAreaName(AppUtils.getStringFromMap(addressInfo, "districtName", ""));
					// Joins the three parts with spaces, the same format setupUi uses for the
					// stored address.
					String addressStr = String.format("%s %s %s", channel.getProvinceName(), channel.getCityName(), channel.getAreaName());
					addressText.setText(addressStr);

					provinceName = channel.getProvinceName();
				}
				break;
		}
	}

	/**
	 * Sends one delete request per URL. uploadCount is reset and counts successes, and loading is
	 * hidden once it reaches the number of URLs. Each success replaces the list with the paths
	 * from the broadcast, while any failure hides loading at once.
	 */
	private void deleteIcons(final ArrayList<String> urls, final ArrayList<String> paths) {


		showLoading();


		uploadCount = 0;

		for (final String url : urls) {
			PindaoApi.deleteChannelIcon(channelId, url, new HttpCallbacks.ResponseListener() {
				@Override
				public void onSuccess(Object data) {
					uploadCount++;
					if (uploadCount == urls.size()) {
						dismissLoading();
					}
					imageList.clear();
					imageList.addAll(paths);
					imageAdapter.setImageUrls(imageList);
					SApplication.showToastText("删除成功");
				}

				@Override
				public void onFailure(Object error) {
					SApplication.showToastText("删除失败");
					dismissLoading();
				}
			});
		}
	}

	/**
	 * Starts a delete batch for the "url" list and uses "path" as the list to show afterwards. The
	 * "url" extra must be present, and an empty list does nothing.
	 */
	BroadcastReceiver deleteIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_delete_channel_icon".equals(intent.getAction())) {
				ArrayList<String> list = intent.getStringArrayListExtra("path");
				ArrayList<String> urls = intent.getStringArrayListExtra("url");


				if (urls.size() > 0) {
					deleteIcons(urls, list);
				}


			}
		}
	};

	/**
	 * Each picked file is compressed, uploaded with the bucket and token stored in preferences,
	 * then registered with the server. Success appends the URL and counts toward hiding loading at
	 * paths.size(), then reloads icons so the list ends as the server reports it. A failure at
	 * either step shows a toast and hides loading.
	 */
	private void uploadIcons(final ArrayList<String> paths) {
		showLoading();
		uploadCount = 0;

		String bucket = SApplication.prefs.getString("common_bucket", "");
		String token = SApplication.prefs.getString("common_token", "");

		for (String path : paths) {
			String compressPath = ImageCompressor.compressImagePath(path);
			QiniuUploader.getInstance().upload(token, bucket, compressPath, new QiniuUploader.UploadCallback() {
				@Override
				public void onSuccess(final String url) {
					PindaoApi.addChannelIcon(channelId, url, new HttpCallbacks.ResponseListener() {
						@Override
						public void onSuccess(Object result) {

							imageList.add(url);

							imageAdapter.setImageUrls(imageList);

							uploadCount++;
							if (paths.size() == uploadCount) {
								dismissLoading();
							}

							SApplication.showToastText("上传成功");

							loadIcons();
						}

						@Override
						public void onFailure(Object error) {
							SApplication.showToastText("上传失败");
							dismissLoading();
						}
					});
				}

				@Override
				public void onError(ResponseInfo info) {
					SApplication.showToastText("上传失败");
					dismissLoading();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Intent intent = new Intent();
		if (!AppUtils.isEmptyString(coverUrl)) {
			channel.setChannelImg(coverUrl);
		}
		intent.putExtra("channelMessage", channel);
		setResult(11, intent);

		return super.onKeyDown(keyCode, event);


	}

	@Override
	protected void onDestroy() {

		// Unregistered before super.onDestroy, pairing with the registration in setupUi.
		unregisterReceiver(deleteIconReceiver);

		super.onDestroy();
	}

}
