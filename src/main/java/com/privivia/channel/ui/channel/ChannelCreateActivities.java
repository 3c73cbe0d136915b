/*
 * Collects the fields for a new channel activity and hands them to an ActivityPresenter2: name,
 * fee, description, start and end, reminder, repeat, map point, address, images, and three check
 * boxes. The presenter pulls each value through getParam by integer key and reports back through
 * onResult by action code. The image, map, description and address screens return through
 * onActivityResult by request code. Those results write into the fields and labels that getParam
 * reads. The title's right button checks the form in a fixed order, then publishes either directly
 * or after a confirm dialog, depending on the fee and the role extra.
 */
package com.privivia.channel.ui.channel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.PoiInfo;
import com.privivia.channel.R;
import com.privivia.channel.activity2.ActivityPresenter2;
import com.privivia.channel.activity2.ChannelPresenter;
import com.privivia.channel.adapter.ImageGridAdapter;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.base.SwipeBackFragmentActivity;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.map.BaiduMapActivity;
import com.privivia.channel.ui.me.EditActiviteAddrActivity;
import com.privivia.channel.ui.me.EditActiviteDescActivity;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.DateUtils;
import com.privivia.channel.view.wheel.time.TimeWheelDialog;
import com.jzxiang.pickerview.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Form screen for creating a channel activity. The presenter reads each field through getParam by
 * integer key and reports back through onResult by action code.
 */
public class ChannelCreateActivities extends SwipeBackFragmentActivity implements View.OnClickListener {
    /**
     * Id picked in the reminder wheel and returned under key 10; it stays 0 until a reminder is
     * chosen.
     */
    private int remindType;
    private GridView imageGridView;
    private ImageGridAdapter imageAdapter;
    /** 提醒时间 */
    private TextView tvSetHintTime;
    private TextView tvSetAddMap, tvSetRepeat, tvEndTime, tvStartTime;
    /**
     * Chosen start and end as sortable text: the date picker stores yyyy-MM-dd and the date-time
     * picker stores AppUtils.formatMinute output. Both are null until picked, which the publish
     * checks and the end picker test.
     */
    private String beginDate, endDate;
    private LinearLayout llSetHintTime, llSetRepeat,
	    llJoinBefore, llInputDetailAddr, llSceneActive, llSyncChatRoom;
    private EditText edName, edMoney, edLimit;
    private TextView tvDescription, tvDetailAddr;
    private CheckBox cbJoinBefore, cbAsSceneActive, cbSyncChatRoom;
    private TextView tvYuan;
    /**
     * Map point taken from the POI result; 0 means no point was chosen, which the scene-activity
     * check in onClick relies on.
     */
    private double longitude, latitude;
    private ActivityPresenter2 presenter;
    /**
     * dayFormat yields fixed-width, zero-padded text, so String.compareTo on two such strings
     * orders them like the days they stand for.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Image paths shared with the grid adapter and returned under key -5. The selector result
     * appends to this list, and the camera result replaces it.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	setContentView(R.layout.activities_create);
	// Views are looked up before the presenter and listeners are set up, because bindListeners
	// dereferences the view fields at once.
	findViews();
	initPresenter();
	bindListeners();
    }
    
    /**
     * Maps each presenter key to a form value, and unknown keys return null. Text inputs are read
     * fresh on each call, while dates, reminder, coordinates and images come from fields set by
     * pickers and results.
     */
    @Override
	public Object getParam(int key) {
		Object object = null;
		switch (key) {
		case -1:
			object = getIntent().getStringExtra("channel_id");
			break;
		case 1:
			object = edName.getText().toString().trim();
			break;
		case 2:
			String priceText = edMoney.getText().toString().trim();
			// A blank fee becomes 0.0f instead of reaching the parser, so a free activity needs no
			// input.
			object = TextUtils.isEmpty(priceText) ? Float.valueOf(0.0f) : Float.valueOf(priceText);
			break;
		case 3:
			object = tvDescription.getText().toString();
			break;
		case 4:
			object = beginDate;
			break;
		case 6:
			object = endDate;
			break;
		case 8:
			object = tvSetAddMap.getText().toString();
			break;
		case 9:
			object = tvSetRepeat.getText().toString();
			break;
		case 10:
			object = remindType;
			break;
		case 11:
			object = cbJoinBefore.isChecked();
			break;
		case 13:
			object = cbAsSceneActive.isChecked();
			break;
		case 14:
			object = cbSyncChatRoom.isChecked();
			break;
		case 15:
			String limitText = edLimit.getText().toString().trim();
			// A blank limit maps to 0, e.g. "" → 0 and "30" → 30.
			object = AppUtils.isEmptyString(limitText) ? 0 : Integer.parseInt(limitText);
			break;
		case 16:
			object = tvDetailAddr.getText().toString();
			break;
		case 81:
			// Coordinates go out as text by string concatenation, e.g. an unset point is sent as
			// "0.0".
			object = longitude + "";
			break;
		case 82:
			object = latitude + "";
			break;
		case -5:
			object = selectedImages;
			break;
		}
		return object;
	}

    @Override
    public void onResult(Object result, int action) {
    // Action 2 shows progress and closes the screen, and action 3 only shows progress. Action 1
    // calls setContentBackground, the same call onClick makes before presenter.publish. Other
    // codes are ignored.
    switch (action) {
    case 2:
	showProgress();
	finish();
	break;
    case 3:
	showProgress();
	break;
    case 1:
	setContentBackground();
	break;
    default:
	break;
    }
    }
    @Override
    protected ChannelPresenter getController() {
        return presenter;
    }

    private void initPresenter() {
	presenter = new ActivityPresenter2(this);
    }

    /**
     * Every clickable row routes to this activity's onClick. The fee field also gets a focus
     * listener that colours the currency label and a watcher that trims input breaking the fee
     * rules.
     */
    private void bindListeners() {
	findViewById(R.id.ll_activities_input_description).setOnClickListener(this);
	tvStartTime.setOnClickListener(this);
	tvSetRepeat.setOnClickListener(this);
	tvEndTime.setOnClickListener(this);
	llSetHintTime.setOnClickListener(this);
	llSetRepeat.setOnClickListener(this);
	llJoinBefore.setOnClickListener(this);
	llSceneActive.setOnClickListener(this);
	llSyncChatRoom.setOnClickListener(this);
	llInputDetailAddr.setOnClickListener(this);
	findViewById(R.id.ll_map).setOnClickListener(this);

	// 添加edittxet焦点变化的监听事件
	edMoney.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		// 有焦点显示的颜色
		if (hasFocus) {
		    // Gaining focus always turns the label orange; losing focus greys it only when the
		    // field is empty, so a filled fee stays orange.
		    tvYuan.setTextColor(getResources()
			    .getColor(R.color.color_ff8400));
		} else {// 失去焦点
		    if (edMoney.getText().length() == 0) {
			// edMoney为空显示灰色
			tvYuan.setTextColor(getResources()
				.getColor(R.color.color_999999));
		    }
		}
	    }
	});
	// On a rule break the watcher rewrites edMoney with its last character dropped and moves the
	// cursor to the end. Because setText fires this watcher again, the checks rerun on the
	// shortened text.
	edMoney.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
        	String money = edMoney.getText().toString();
        
        	tvYuan.setTextColor(getResources().getColor(R.color.color_ff8400));
        	/** 限制用户输入的首位不能为0或"." */
        	if (money != null && !money.equals("")) {
            	if (money.contains(".")) {
	                int index = money.indexOf(".");
	                // Typing "." first gives index 0, and the field is cut back to empty.
	                if (index == 0) {
		                Toast.makeText(ChannelCreateActivities.this,
			                "金额首位不能为“.”",
			                Toast.LENGTH_SHORT).show();
		                edMoney.setText(money.substring(0,
			    			money.length() - 1));
		                edMoney.setSelection(edMoney.getText()
			                .toString().length());
	                } else {
                    	// 小数点后只保留两位，超出范围提示用户
                    	if (money.length() - 1 - index > 2) {
                    		Toast.makeText(ChannelCreateActivities.this,
                    		        "只能精确到小数点后两位",
                    		        Toast.LENGTH_SHORT).show();
                    		edMoney.setText(money.substring(0,
                    		        money.length() - 1));
                    		edMoney.setSelection(edMoney.getText().toString().length());
                    	}
	                }
            	} else if (money.startsWith("0")
            	        && money.length() > 1
            	        && !money.startsWith("0.")) {
                	// A leading zero followed by a digit, e.g. "05", is cut to "0", while "0."
                	// passes through.
                	edMoney.setText(money.substring(0,
                	        money.length() - 1));
                	edMoney.setSelection(edMoney.getText()
            	    		.toString().length());
            	}
            
            	// A trailing dot is left alone because the number is still being typed. Otherwise,
            	// e.g. "100000" parses above 99999 and is cut to "10000".
            	if (!money.endsWith(".")) {
                    if (Double.parseDouble(money) > 99999) {
                        Toast.makeText(ChannelCreateActivities.this,
                                "活动金额不得大于99999元", Toast.LENGTH_SHORT)
                                .show();
                        edMoney.setText(money.substring(0, money.length() - 1));
                        edMoney.setSelection(edMoney.getText().toString().length());
                    }
                }
        	}
	    }
        
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }
        
	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});
    }

    /**
     * Sets up the title bar and the image grid, capped at four images with this activity as its
     * add listener. It also caches every view the other methods read.
     */
    private void findViews() {
	setTitleText(getString(R.string.title_activity));
	setRightButtonText(R.string.btn_complete);
	setDialogCancelable(true);
	imageGridView = (GridView) findView(R.id.gridview);
	imageAdapter = new ImageGridAdapter(this);
	imageAdapter.setMaxCount(4);
	imageAdapter.setAddListener(this);
	imageGridView.setAdapter(imageAdapter);
	tvSetHintTime = (TextView) findView(R.id.tv_acitivties_create_set_hint_time);
	tvSetAddMap = (TextView) findView(R.id.tv_activities_set_add_map);
	tvSetRepeat = (TextView) findView(R.id.tv_acitivties_create_set_repeat);
	llSetHintTime = (LinearLayout) findView(R.id.ll_set_hint_time);
	llSetRepeat = (LinearLayout) findView(R.id.ll_set_repeat);
	llJoinBefore = (LinearLayout) findView(R.id.ll_join_before);
	llSceneActive = (LinearLayout) findView(R.id.ll_scene_active);
	llSyncChatRoom = (LinearLayout) findView(R.id.ll_sync_as_chat_room);
	llInputDetailAddr = (LinearLayout) findView(R.id.ll_activities_input_detail_addr);
	tvStartTime = (TextView) findView(R.id.tv_activities_start_time);
	tvEndTime = (TextView) findView(R.id.tv_activities_end_time);
	edName = (EditText) findView(R.id.activities_ed_name);
	edMoney = (EditText) findView(R.id.ed_activities_input_money);
	tvDescription = (TextView) findView(R.id.ed_activities_input_description);
	edLimit = (EditText) findView(R.id.edt_limit);
	tvYuan = (TextView) findView(R.id.ed_activites_yuan);
	tvDetailAddr = (TextView) findView(R.id.ed_activities_input__detail_addr);
	cbJoinBefore = (CheckBox) findView(R.id.cb_activities_join_before);
	cbAsSceneActive = (CheckBox) findView(R.id.cb_activities_as_scene_active);
	cbSyncChatRoom = (CheckBox) findView(R.id.cb_activities_sync_as_chat_room);
    }

    // 打开图片选择器
    private void openImageSelector() {
	// Asks the selector only for the free slots, e.g. one image in the grid → is_select_num 3.
	// Request code 10 routes the pick back to onActivityResult.
	int urlcount = imageAdapter != null ? imageAdapter.getImageUrlCount()
	        : 0;
	int surplusNum = 4 - urlcount;
	// 跳转到照片选择
	Intent intent = new Intent(this, ImgSelectActivity.class);
	intent.putExtra("is_select_num", surplusNum);
	startActivityForResult(intent, 10);
    }

    @Override
    public String getText() {
    openImageSelector();
	// The image grid's add cell opens the image selector before the base action runs.
	return super.getText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Accepts RESULT_OK or the custom code 100, then dispatches on the request code used when the
    // screen was opened: 10 images, 23 camera, 3 description, 4 detail address, 2 map point.
    if (resultCode == RESULT_OK || resultCode == 100) {// 设置返回的是100
    switch (requestCode) {
    case 10:
	if (data != null) {
	    ArrayList<String> select_Img_List = data.getStringArrayListExtra("select_Img_List");
	    // New picks are added after the earlier ones, and the same list is handed back to the
	    // adapter.
	    selectedImages.addAll(select_Img_List);
	    imageAdapter.setImageUrls(selectedImages);
	}
    break;
    case 23:// 调用相机后返回
	    if (data != null) {
	        ArrayList<String> select_Img_List = data
	                .getStringArrayListExtra("path");
	        // The camera result replaces the whole list rather than adding to it.
	        selectedImages.clear();
	        selectedImages.addAll(select_Img_List);
	        imageAdapter.setImageUrls(selectedImages);
	    }
	    break;
    case 3:// 活动描述
	tvDescription.setText(data.getStringExtra("data"));
	break;
    case 4:// 详细地址
	tvDetailAddr.setText(data.getStringExtra("data"));
	break;
    case 2:// 设置活动地址
    // Fills both coordinates, the map label and the detail address from the returned POI. An
    // exception while reading it is caught and ends this case.
    try {
    PoiInfo poiinfo = data.getParcelableExtra("POI");
    latitude = poiinfo.location.latitude;
    longitude = poiinfo.location.longitude;
    tvSetAddMap.setText(poiinfo.name);
    tvDetailAddr.setText(poiinfo.address);
    } catch (Exception e) {
    }
	    break;
	}
    }
    }

    @Override
    public void onClick(final View v) {
    // Handles the title buttons, the picker rows and the three toggle rows.
    switch (v.getId()) {

    case R.id.app_title_left_tv:
	finish();
	break;
	
    // Publishing stops at the first failed check with a toast, in this order: name, description, a
    // map point if the scene box is checked, start, end, then a fee not ending in ".".
    case R.id.app_title_right_tv:
    	// 检查名字
    	if (AppUtils.isEmptyString(edName.getText().toString().trim())) {
    		SApplication.showToast(R.string.toast_activity_name_empty);
            break;
        }
	    // 检查描述
	    if (AppUtils.isEmptyString(tvDescription.getText().toString())) {
    		SApplication.showToast(R.string.toast_activity_desc_empty);
    	    break;
	    }
	    // 地址
	    if (cbAsSceneActive.isChecked()) {
	        // Both coordinates are tested because 0 is the unset value of the fields.
	        if (longitude == 0 || latitude == 0) {
        		SApplication.showToast(R.string.toast_activite_set_map);
        	    break;
	        }
	    }
    
    	if (TextUtils.isEmpty(beginDate)) {
    		SApplication.showToast(R.string.toast_activite_begin_date);
    	    break;
        }
    if (TextUtils.isEmpty(endDate)) {
     	SApplication.showToast(R.string.toast_activite_end_date);
    	break;
    }
    	// 检查活动金额
    	String moneyText = edMoney.getText().toString();
    	if (moneyText.endsWith(".")) {
    	    SApplication.showToast("报名费用格式不正确");
    	    break;
    	}
    	
    	// An empty or zero fee publishes at once, e.g. "0.00" parses to 0. A positive fee reads
    	// the role extra, default -1: role 4 gets the normal confirm text, and roles 1 to 3 get
    	// the manager text.
    	if (edMoney.getText().length() != 0) {
    	    if (Double.parseDouble(edMoney.getText().toString()) == 0) {
        		setContentBackground();
        	presenter.publish();
    	    } else {
        		int role = getIntent().getIntExtra("role", -1);
        		float price = !AppUtils.isEmptyString(edMoney.getText().toString())
        			? Float.parseFloat(edMoney.getText().toString())
        			: 0;
        		if (role == 4 && price > 0) {
        		    // 弹出提醒框
        		    showPublishConfirm(R.string.dialog_msg_publish_dynamic_normal);
                } else if (role == 1 || role == 2 || role == 3) {
            	    showPublishConfirm(R.string.dialog_msg_publish_dynamic_manager);
        		} else if (price <= 0) {
        		    setContentBackground();
        	    presenter.publish();
        		}
    	    }
    	} else {
    	    setContentBackground();
    	    presenter.publish();
        }
    break;    
    case R.id.ll_map:// 设置活动地址
	// The map screen opens only when AppUtils.isRapidRepeat(500) does not report a repeat.
	if (!AppUtils.isRapidRepeat(500))
	    openMapPicker();
	break;
    case R.id.ll_activities_input_detail_addr:
	openAddrEditor();
	break;
    case R.id.ll_activities_input_description:
	openDescEditor();
	break;
    case R.id.tv_activities_start_time:
	// Both calls pass mode 0, so pickDate's flag is false and the date-and-time picker opens.
	pickTime(0, true, tvStartTime);
	break;
    case R.id.tv_activities_end_time:
	pickTime(0, false, tvEndTime);
	break;
    case R.id.ll_set_hint_time:
	// 设置提醒时间
	TimeWheelDialog timeWheel = new TimeWheelDialog(this,
	        10);
	// The wheel's id is kept for getParam key 10, and its text is shown in the label.
	timeWheel.show(v).setOnSelectListener(new TimeWheelDialog.OnSelectListener() {
	    @Override
	    public void onSelect(int id, String text) {
		remindType = id;
		tvSetHintTime.setText(text);
	    }
	});
	break;
    case R.id.ll_set_repeat:
	TimeWheelDialog dialog = new TimeWheelDialog(this,
	        20);
	// Only the text, with 重复 appended, is kept; getParam key 9 reads it back from this label.
	dialog.show(v).setOnSelectListener(new TimeWheelDialog.OnSelectListener() {
	    @Override
	    public void onSelect(int id, String text) {
		tvSetRepeat.setText(text + "重复");
	    }
	});
	break;
    case R.id.tv_acitivties_create_set_repeat:// 设置重复
	TimeWheelDialog dialog2 = new TimeWheelDialog(this,
	        20);
	// Same repeat wheel, opened from the label itself instead of its row.
	dialog2.show(v).setOnSelectListener(new TimeWheelDialog.OnSelectListener() {
	    @Override
	    public void onSelect(int id, String text) {
		tvSetRepeat.setText(text + "重复");
	    }
	});
	break;
    case R.id.ll_join_before:
	// Each row click flips its check box, so the whole row acts as the toggle.
	cbJoinBefore.setChecked(cbJoinBefore.isChecked() ? false : true);
	break;
    case R.id.ll_scene_active:
	boolean checked = cbAsSceneActive.isChecked() ? false : true;
	cbAsSceneActive.setChecked(checked);
	break;
    case R.id.ll_sync_as_chat_room:
	cbSyncChatRoom.setChecked(cbSyncChatRoom.isChecked() ? false : true);
	break;
    default:
	break;
    }
    }
    
    /**
     * The dialog offers continue and cancel buttons. Only which == 1 calls presenter.publish;
     * other values do nothing here.
     */
    private void showPublishConfirm(int msgId) {
        AppUtils.showDialogWithMessages(ChannelCreateActivities.this,
    		msgId, "继续发布", "取消发布",
    		new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		    switch (which) {
        		    case 1:
        			presenter.publish();
        			break;
        		    }
        		}
    	    });
    }

    /**
     * Opens the address editor preset with the current text; its result comes back under request 4
     * and replaces the label.
     */
    private void openAddrEditor() {
	Intent intent = new Intent(this, EditActiviteAddrActivity.class);
	intent.putExtra("data", tvDetailAddr.getText().toString().trim());
	startActivityWithAnimation(intent, 4);
    }

    /**
     * Opens the description editor preset with the current text; request 3 brings the edited text
     * back into tvDescription.
     */
    private void openDescEditor() {
	Intent intent = new Intent(this, EditActiviteDescActivity.class);
	intent.putExtra("data", tvDescription.getText().toString().trim());
	startActivityWithAnimation(intent, 3);
    }

    /**
     * Request 2 brings back a POI parcel that sets the coordinates and both address labels.
     */
    private void openMapPicker() {
	Intent intent = new Intent(this, BaiduMapActivity.class);
	startActivityWithAnimation(intent, 2);
    }

    /**
     * The end can only be picked once a start exists. The end check in the date-time branch
     * compares against beginDate without a null test, so it relies on this.
     */
    private void pickTime(int mode, final boolean isBegin,
	    final TextView textView) {
	if (isBegin) {
	    pickDate(textView, true, mode == 1);
	} else {
	    if (TextUtils.isEmpty(beginDate)) {
		SApplication.showToast(R.string.toast_activite_begin_date);
	    } else {
		pickDate(textView, false, mode == 1);
	    }
	}
    }

    private void pickDate(final TextView textView, final boolean isBegin,
	    boolean pickDate) {
	String value = isBegin ? beginDate : endDate;
	if (pickDate) {
	    long timeInMillis = System.currentTimeMillis();
	    if (!AppUtils.isEmptyString(value)) {
	        String[] split = value.split("-");
	        // Seeds the picker from a stored yyyy-MM-dd value, with the month minus 1 because
	        // Calendar months start at 0. Any other shape keeps the current time.
	        if (split.length == 3) {
    		    Calendar calendar = Calendar.getInstance();
    		    calendar.clear();
    		    calendar.set(Calendar.YEAR, Integer.parseInt(split[0]));
    		    calendar.set(Calendar.MONTH, Integer.parseInt(split[1]) - 1);
    		    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2]));
    		    calendar.set(Calendar.HOUR_OF_DAY, 0);
    		    calendar.set(Calendar.MINUTE, 0);
    		    timeInMillis = calendar.getTimeInMillis();
    		}
    	    }
        	TimePickerDialog dialog = new TimePickerDialog.a_2()
        		.a(com.jzxiang.pickerview.c.a_2.YEAR_MONTH_DAY)
        		.a(new com.jzxiang.pickerview.d.a_2() {
        		    @Override
        		    public void a(TimePickerDialog timePickerView, long millseconds) {
        			String datetime = dayFormat
        				.format(new Date(millseconds));
        			// Days before today are refused by comparing the zero-padded day strings.
        			if (datetime.compareTo(dayFormat.format(new Date(System.currentTimeMillis()))) < 0) {
        			    SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_today_min));
        			    return;
        			}
        			
        			if (isBegin) {
        			    if (!AppUtils.isEmptyString(endDate)
        				    && datetime.compareTo(endDate) > 0) {
        				SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_start_end));
        				return;
        			    }
        			} else {
        			    if (!AppUtils.isEmptyString(beginDate)
        				    && datetime.compareTo(beginDate) < 0) {
        				SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_end_start));
        				return;
        			    }
        			}
        			if (AppUtils.isWithinOneWeek(beginDate, endDate)) {
    			        SApplication
    					.showToast((Object) Integer.valueOf(R.string.toast_activite_between_start_end));
    			        return;
        			}
        			
        			// The label shows the day in the Chinese format plus the weekday name, while
        			// the field keeps the sortable form.
        			String string = chineseDateFormat.format(new Date(millseconds))
        				+ " " + AppUtils.getWeekdayName(new Date(millseconds));
        			if (isBegin) {
        				beginDate = datetime;
        			} else {
        				endDate = datetime;
        			}
        			textView.setText(string);
        			// The picker is dismissed only after a value is stored, so an error toast
        			// leaves it open for another choice.
        			timePickerView.dismiss();
        		    }
        		})
        		.a(timeInMillis)
        		.b(getResources().getColor(R.color.color_999999))
        		.c(getResources().getColor(R.color.gray)).a(0)
        		.d(15).a();
        	dialog.show(getSupportFragmentManager(), "year_month_day");
    } else {
	TimePickerDialog dialog = new TimePickerDialog.a_2()
		.a(com.jzxiang.pickerview.c.a_2.ALL)
		.a(new com.jzxiang.pickerview.d.a_2() {
		    @Override
		    public void a(TimePickerDialog timePickerView, long millseconds) {
			String minuteValue = AppUtils.formatMinute(millseconds);
			// The chosen minute is compared as text against now in yyyy-MM-dd HH:mm, and earlier
			// times are refused.
			if (minuteValue.compareTo(DateUtils.formatNow("yyyy-MM-dd HH:mm")) < 0) {
			    SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_time_error));
			    return;
			}
			if (isBegin) {
				if (!AppUtils.isEmptyString(endDate)
					&& endDate.compareTo(minuteValue) < 0) {
				    SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_start_end_time));
				    return;
				}
			    } else {
				// beginDate is non-null here because pickTime opens the end picker only after a
				// start exists.
				if (beginDate.compareTo(minuteValue) > 0) {
				    SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_end_start_time));
				    return;
				}
			    }
			    String timeText = chineseDateFormat
					.format(new Date(millseconds))
					+ " "
					+ AppUtils.getWeekdayName(new Date(
					millseconds));
			    // The candidate pair combines the new value with the other stored end, so the
			    // range check sees the result before anything is written.
			    String newBegin = isBegin ? minuteValue : beginDate;
			    String newEnd = isBegin ? endDate : minuteValue;
			    
			    // The range check runs on the new pair before it is stored, so when it fails, both
			    // the date field and its label keep their previous values.
			    if (!AppUtils.isEmptyString(newBegin)
			            && !AppUtils.isEmptyString(newEnd)) {
			        if (!AppUtils.isWithinOneWeek(newBegin, newEnd)) {
			            SApplication.showToast((Object) Integer.valueOf(R.string.toast_activite_between_start_end));
			            return;
			        }
			    }
			    if (isBegin) {
				beginDate = minuteValue;
			    } else {
				endDate = minuteValue;
			    }
			    
			    // Characters 11 and 12 hold the hour in yyyy-MM-dd HH:mm. For example, hour 14
			    // gives 下午 and the label ends in "14:30", while hour 09 gives 上午.
			    String hourStr = Integer.parseInt(minuteValue.substring(
					11, 13)) >= 12 ? "   下午  " : "   上午  ";
			    timeText = timeText + hourStr
					+ minuteValue.substring(11, minuteValue.length());
			    textView.setText(timeText);
			    timePickerView.dismiss();
		    }
		})
		.a(System.currentTimeMillis())
		.b(getResources().getColor(R.color.color_999999))
		.c(getResources().getColor(R.color.gray)).a(0)
		.d(15).a();
	dialog.show(getSupportFragmentManager(), "all");
	}
    }
   
}
