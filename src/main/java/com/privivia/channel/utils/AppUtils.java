/*
 * Static helpers used across the app: parsing and formatting times, decoding, rotating, rounding
 * and saving bitmaps, marking keywords and emoticons in text, measuring map distances, checking
 * installed apps and network state, building two-button dialogs, and moving files over HTTP or a
 * raw socket. Most methods reach resources and system services through SApplication.getInstance(),
 * so the application object must exist first. The only mutable shared state is lastClickTime, used
 * by both rapid-click checks; the static SimpleDateFormat fields are shared by several formatters.
 * Network methods block the calling thread and report through Handler messages, so
 * showUpdateDialog runs downloadApk on its own thread.
 */
package com.privivia.channel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ConstBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.utils.dialog.BottomTwoButtonPopup;
import com.privivia.channel.utils.dialog.FlaggedProgressDialog;
import com.privivia.channel.utils.dialog.TwoButtonDialog2;
import com.privivia.channel.view.swipemenulistview.SwipeMenu;
import com.privivia.channel.view.swipemenulistview.SwipeMenuCreator;
import com.privivia.channel.view.swipemenulistview.SwipeMenuItem;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All members are static and the class is used without instances; the formatters and lastClickTime
 * below are the only values kept between calls.
 */
public class AppUtils {

	/**
	 * Time in milliseconds of the last click that was let through, shared by isRapidRepeat and
	 * isRapidClick, so a click accepted by one also starts the window the other measures from.
	 * Starting at 0 makes the first check see a huge gap and accept it.
	 */
	private static long lastClickTime = 0L;

	/**
	 * Built once with the default locale and shared by parseDateTime, parseDateTimeSafe,
	 * formatDate, formatDateShort and formatRelativeDay, so every caller sees the same pattern.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	private static final SimpleDateFormat minuteFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	private static final SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat(
			"yyyy/MM/dd HHmmss");

	private static final long ONE_MINUTE = 60L * 1000;
	private static final long ONE_HOUR = 60L * 60 * 1000;
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;
	private static final long SIX_DAY = 6L * 24 * 60 * 60 * 1000;
	private static final long SEVEN_DAY = 7L * 24 * 60 * 60 * 1000;
	/**
	 * A "month" here is four weeks, or 28 days, so formatRelativeTime's month and year counts use
	 * 28-day and 336-day units rather than calendar months and years.
	 */
	private static final long ONE_MONTH = 4L * 7 * 24 * 60 * 60 * 1000;

	/**
	 * 地球半径，单位为千米
	 */
	private static double EARTH_RADIUS = 6378.137;

	/**
	 * 判断是否是同一天的 两个时间之间是否相差24小时
	 * 
	 * @return
	 */
	public static boolean isSameDay(long time1, long time2) {
		// Two checks must both pass: the times are less than 24 hours apart in either order, and
		// both map to the same local epoch day. Example: 23:00 and 01:00 of the next day are 2
		// hours apart but give different day numbers, so the result is false.
		long diff = time1 - time2;
		// 相差几个小时
		if (diff < ONE_DAY && diff > -ONE_DAY) {
			if (toEpochDay(time1) == toEpochDay(time2)) {
				return true;// 如果相差的时间在24小时之内， 调用toEpochDay 方法返回纪元日，如果两个时间的日相同，则返回true
			}
		}
		return false;
	}

	/**
	 * Adds the default zone's offset at that instant before dividing by one day, so the number
	 * changes at local midnight instead of UTC midnight. Example: at UTC+8, an instant of 20:00
	 * UTC becomes 04:00 local and counts toward the next day number.
	 */
	private static long toEpochDay(long time) {
		long rs = 0;
		TimeZone tz = TimeZone.getDefault();

		// 当前时区在该时刻相对GMT的偏移量
		rs = tz.getOffset(time);
		// 按天取整
		long millis = (time + rs) / (ONE_DAY);
		return millis;
	}

	/**
	 * 将bitmap转换成inputstream
	 * 
	 * @param bm
	 * 
	 * @return
	 */
	public static final InputStream bitmapToInputStream(Bitmap bm)
	{
		// PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held
		// in memory and the returned stream reads from that byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		return is;
	}

	/**
	 * 通过系统资源获取状态栏高度
	 * 
	 * @return
	 */
	public static int getStatusBarHeight() {
		// Asks the platform for its "status_bar_height" dimension by name; getIdentifier returns 0
		// when no such resource exists, and then the height stays 0.
		int result = 0;

		int resourceId = SApplication.getInstance().getResources()
				.getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			result = SApplication.getInstance().getResources()
					.getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * 设置状态栏半透明
	 * 
	 * @param activity
	 */
	public static final void setStatusBarTranslucent(Activity activity) {
		// Does nothing below KitKat or when the layout lacks the v_stausbar placeholder view, and
		// any exception inside is only printed, so a failure leaves the window unchanged from that
		// point on.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View viewStatusBar = activity.findViewById(R.id.v_stausbar);
				if (viewStatusBar != null) {
					StatusBarHelper.init(activity);

					// With a translucent status bar the content draws under the bar, which is why
					// the placeholder is then given exactly the bar's height to push the real
					// content down.
					activity.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

					// 状态栏占位视图的高度设为状态栏高度
					ViewGroup.LayoutParams lp = viewStatusBar.getLayoutParams();
					lp.height = getStatusBarHeight();
					viewStatusBar.setLayoutParams(lp);

					// Below Marshmallow the placeholder is filled with color_31000000; from
					// Marshmallow on the window instead asks for a light-status-bar appearance and
					// a transparent bar color, with the layout extended under it.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						viewStatusBar.setBackgroundColor(activity
								.getResources()
								.getColor(R.color.color_31000000));
					} else {
						// 在安卓6.0 及以上的版本 通过设置API开放的接口
						activity.getWindow()
								.getDecorView()
								.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE
												| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
												| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

						activity.getWindow().setStatusBarColor(
								Color.TRANSPARENT);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 键盘弹出时整页上移，使底部的view不被遮挡
	 * 
	 * @param at
	 * @param view
	 *            需要保持可见的view
	 */
	public static void scrollOnKeyboardShow(Activity at, final View view) {
		final View content = at.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		// The listener is added on each call and stays attached to the content view, so it keeps
		// reacting to every layout pass of this activity.
		content.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private boolean firstLayout = true; // 每次键盘弹出只滚动一次

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						// 取得当前窗口可视域
						content.getWindowVisibleDisplayFrame(r);
						// 获取屏幕根部试图高度
						int root = content.getRootView().getHeight();

						// 根视图高度与可视区域底部之差超过100视为键盘弹出
						int SH = root - r.bottom;
						// The keyboard counts as shown when the root view is more than 100 px
						// taller than the visible area's bottom. Example: root height 1920 and
						// visible bottom 1200 give 720, so the keyboard is treated as open.
						if (SH > 100)
						{
							// Layout passes repeat while the keyboard stays up; the flag limits
							// the scroll to the first of them, and it is reset only when the
							// keyboard is seen as hidden.
							if (firstLayout) {
								firstLayout = false;

								int[] location = new int[2];
								view.getLocationInWindow(location);

								// Scrolls so the view's bottom edge sits 10 px above the visible
								// bottom. Example: a view bottom at 1500 in window coordinates
								// with visible bottom 1200 scrolls the content by 1500 - 1200 + 10
								// = 310 px.
								int ViewY = location[1] + view.getHeight();
								content.scrollTo(0, ViewY - r.bottom + 10);
							}
						} else {
							// A gap of 100 px or less means the keyboard is hidden: the content
							// returns to its unscrolled position and the next show may scroll
							// again.
							content.scrollTo(0, 0);
							firstLayout = true;
						}
					}
				});
	}

	/**
	 * 通过出生年份/日期计算年龄
	 * 
	 * @param birthdayYear
	 * @return
	 */
	public static int getAge(String birthdayYear) {
		// 获取系统当前时间
		Calendar calendar = Calendar.getInstance();
		int currPlayformYear = calendar.get(Calendar.YEAR);
		// Counts a nominal age as current year minus birth year plus one, ignoring month and day:
		// born in year Y and now in year Y+20 gives 21. The string must be only the year's digits,
		// since Integer.parseInt throws NumberFormatException on anything else.
		int age = currPlayformYear - Integer.parseInt(birthdayYear) + 1;
		return age;
	}

	/**
	 * 格式化相对时间
	 * 
	 * @param createTime
	 */
	public static final String formatRelativeTime(long createTime) {

		Resources res = SApplication.getInstance().getResources();
		// A time of 0 means no value and yields an empty string; every other value is placed in
		// one of the buckets below by its distance from the current clock.
		if (createTime == 0) {
			return "";
		} else {
			long cur = System.currentTimeMillis();

			// Any gap under one minute, including a negative gap from a time in the future, shows
			// as 1 minute.
			if (cur - createTime < ONE_MINUTE) {
				return res.getString(R.string.tv_min_pre, 1);
			} else if (cur - createTime < ONE_HOUR) {
				int minute = (int) ((cur - createTime) / ONE_MINUTE);
				minute = (minute > 0 ? minute : 1);
				return res.getString(R.string.tv_min_pre, minute);
			} else if (cur - createTime < ONE_DAY) {
				int hour = (int) ((cur - createTime) / ONE_HOUR);
				hour = (hour > 0 ? hour : 1);
				return res.getString(R.string.tv_hour_pre, hour);
			} else if (cur - createTime < SIX_DAY) {
				int day = (int) ((cur - createTime) / ONE_DAY);
				day = (day > 0 ? day : 1);
				return res.getString(R.string.tv_day_pre, day);
			} else if (cur - createTime < ONE_MONTH) {
				// The week bucket covers 6 to 28 days; a gap of 6.5 days divides by 7 days to 0,
				// which the clamp turns into 1. In the other buckets the lower bound already makes
				// the quotient at least 1.
				int week = (int) ((cur - createTime) / SEVEN_DAY);
				week = (week > 0 ? week : 1);
				return res.getString(R.string.tv_week_pre, week);
			} else if (cur - createTime < ONE_MONTH * 12) {
				int month = (int) ((cur - createTime) / ONE_MONTH);
				month = (month > 0 ? month : 1);
				return res.getString(R.string.tv_month_pre, month);
			} else if (cur - createTime < ONE_MONTH * 12 * 99) {
				int year = (int) ((cur - createTime) / (ONE_MONTH * 12));
				year = (year > 0 ? year : 1);
				return res.getString(R.string.tv_year_pre, year);
			} else {
				return formatRelativeDay(createTime);
			}
		}
	}

	/**
	 * 格式化聊天时间
	 * 
	 * @param createTime
	 */
	public static final String formatChatTime(final long createTime) {

		String ret = "";
		if (createTime == 0) {
			ret = "";
		} else {

			// The 14-digit yyyyMMddHHmmss text is sliced by position: characters 0-4 are the year,
			// 4-6 the month, 6-8 the day and 8-12 the hour and minute.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String nowTime = formatter.format(curDate);
			String startTime = formatter.format(createTime);

			String nowTimeHHmm = nowTime.substring(8, 12);
			String nowTimeyyyyMMdd = nowTime.substring(0, 8);
			String createTimeHHmm = startTime.substring(8, 12);
			String createTimeyyyyMMdd = startTime.substring(0, 8);

			// Both strings are eight characters long, so endsWith acts as equality here: a message
			// from today shows only as HH:mm, for example 0905 becomes 09:05.
			if (nowTimeyyyyMMdd.endsWith(createTimeyyyyMMdd)) {
				ret = createTimeHHmm.substring(0, 2) + ":"
						+ createTimeHHmm.substring(2, 4);
			} else {
				// 获取月
				String monthChat;
				// "0".endsWith(c) is true only when the single character c is "0", so a leading
				// zero is dropped: month 03 becomes 3 and day 10 stays 10.
				if ("0".endsWith(startTime.substring(4, 5))) {
					monthChat = startTime.substring(5, 6);
				} else {
					monthChat = startTime.substring(4, 6);
				}

				// 获取日
				String dayChat;
				if ("0".endsWith(startTime.substring(6, 7))) {
					dayChat = startTime.substring(7, 8);
				} else {
					dayChat = startTime.substring(6, 8);
				}

				// In the current year the text is month and day only, such as 3月9日; other years
				// get the four-digit year and 年 in front.
				if (nowTime.substring(0, 4).endsWith(
						startTime.substring(0, 4))) {
					ret = monthChat + "月" + dayChat + "日";
				} else {
					ret = startTime.substring(0, 4) + "年" + monthChat + "月"
							+ dayChat + "日";
				}

			}

		}

		return ret;
	}

	/**
	 * 解析时间字符串(yyyy-MM-dd HH:mm:ss)为毫秒数，若格式不正确，返回0
	 * 
	 * @param dateTime
	 *            String
	 * @return long
	 */
	public static final long parseDateTime(String dateTime) {

		Date date = null;
		try {
			// DateFormat.parse reads from the start of the string and may ignore trailing text, so
			// only a string whose start cannot be read as yyyy-MM-dd HH:mm:ss reaches the return
			// of 0.
			date = dateTimeFormat.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}

		return date.getTime();
	}

	/**
	 * 获取某个时间的小时（12小时）
	 * 
	 * @param dateTime
	 * @return
	 */
	public static int getHour12(long dateTime) {
		String sdf = "h";
		// Pattern "h" gives the 12-hour clock number 1 to 12, so both midnight and noon return 12.
		SimpleDateFormat format = new SimpleDateFormat(sdf);
		String dsa = format.format(new Date(dateTime));

		return Integer.parseInt(dsa);
	}

	/**
	 * 将一个毫秒数表示的时间转换为"00:12"格式的字符串
	 */
	public static String formatDuration(long duration, boolean flag) {
		// The millisecond count is formatted as a date and only its minute and second fields are
		// printed: 125,000 ms gives 02:05 and hours are not shown. The flag argument is not read.
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		return format.format(new Date(duration));
	}

	/**
	 * 将一个毫秒数表示的时间转换为带AM/PM的日期时间字符串
	 */
	public static String formatMeridiemTime(long time) {

		String format = slashDateTimeFormat.format(new Date(time));

		// slashDateTimeFormat always ends with six digits HHmmss, so the two characters starting
		// six from the end are the hour.
		String substring = format.substring(format.length() - 6,
				format.length() - 4);

		StringBuilder sb = new StringBuilder();

		int hour = Integer.parseInt(substring);

		// Hours 0 to 11 get "AM " and hours 12 to 23 get "PM " with 12 subtracted; the hour number
		// is not zero-padded.
		if (hour >= 0 && hour < 12) {
			sb.append("AM ").append(String.valueOf(hour));
		}
		if (hour >= 12 && hour <= 24) {
			hour = hour - 12;
			sb.append("PM ").append(String.valueOf(hour));
		}
		sb.append(":").append(
				format.substring(format.length() - 4, format.length() - 2));

		// The trailing HHmmss is replaced by the built text and the seconds are dropped. Example:
		// a value ending in 150712 gets "PM 3:07" in place of those six digits.
		format = format.substring(0, format.length() - 6).concat(sb.toString());

		return format;

	}

	public static int getSpace150Px() {
		return SApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.space_150);
	}

	public static int getSpace280Px() {
		return SApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.space_280);
	}

	/**
	 * Reads the same space_280 dimension as getSpace280Px.
	 */
	public static int getSpace280PxAlt() {
		return SApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.space_280);
	}

	/**
	 * 图片长和宽最大高度
	 * 
	 * @return
	 */
	public static int getMaxImageSize() {
		// A fixed 800 px bound; decodeBitmapScaled uses the same 800 as its own default when given
		// no positive bounds.
		int defaultMaxSize = 800;

		return defaultMaxSize;
	}

	/**
	 * 保留两位小数
	 * 
	 * @param price
	 */
	public static String formatDecimal2(double price) {

		// Exactly zero yields "0" with no decimals; any other value is shown with at least one
		// integer digit and exactly two decimals, such as 3.14159 giving 3.14 and 0.5 giving 0.50,
		// with no grouping separators.
		if (price == 0) {
			return "0";
		} else {
			DecimalFormat df = new DecimalFormat("######0.00");
			return df.format(price);
		}

	}

	public static final Bitmap decodeScaledBitmap(final String imagePath,
			int maxWidth, int maxHeight, boolean roundCorner) {
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		bitmapOpts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imagePath, bitmapOpts);

		int scale = 1;
		// With both bounds positive the larger rounded ratio wins: 3200×1600 into 800×800 gives
		// ratios 2 and 4, so scale 4 before the clamp.
		if (maxWidth > 0 && maxHeight > 0) {
			int heightRatio = Math.round((float) bitmapOpts.outHeight
					/ (float) maxHeight);
			int widthRatio = Math.round((float) bitmapOpts.outWidth
					/ (float) maxWidth);

			scale = Math.max(heightRatio, widthRatio);
		} else {
			// Without bounds the scale is the image's 4-bytes-per-pixel size divided by 2,000,000:
			// a 1000×1000 image gives 4,000,000 / 2,000,000 = 2.
			scale = (bitmapOpts.outHeight * bitmapOpts.outWidth * 4) / 2000000;
		}
		// The sample size is kept between 1 and 2, so an image is never reduced by more than half
		// on each side, whatever the ratio.
		scale = (scale < 1) ? 1 : scale;
		scale = (scale > 2) ? 2 : scale;
		bitmapOpts.inSampleSize = scale;
		bitmapOpts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bitmapOpts);

		// The EXIF orientation is applied after decoding so the returned bitmap is upright; with
		// angle 0 rotateBitmap hands back the same object.
		Bitmap bitmapRotated = rotateBitmap(getImageRotation(imagePath), bitmap);

		// toRoundedCorners with 2 uses half the width and half the height as corner radii, so the
		// result is cut to an ellipse filling the bitmap.
		if (bitmapRotated != null && roundCorner) {
			return toRoundedCorners(bitmapRotated, 2);
		}

		return bitmapRotated;
	}

	/**
	 * 压缩图片并保存到指定路径
	 * 
	 * @param toSavePath
	 * @param fromPath
	 * @param maxWidth
	 * @param maxHeight
	 */
	public static final boolean compressImage(String toSavePath,
			String fromPath, int maxWidth, int maxHeight) {

		try {
			// 非质量压缩，即压缩宽高
			Bitmap tempBitmap = decodeScaledBitmap(fromPath, maxWidth,
					maxHeight, false);

			// A null bitmap means the source could not be read or decoded, and the method logs and
			// returns false without creating the target file.
			if (tempBitmap == null) {
				LogUtils.logInfo("commpressBitmap :  获取图片失败");
				return false;
			}

			try {
				// Bitmaps with an alpha channel are saved as lossless PNG to keep transparency;
				// the rest go to JPEG at quality 70, as saveBitmap also does.
				if (tempBitmap.hasAlpha()) {
					FileOutputStream fos = new FileOutputStream(new File(
							toSavePath));
					tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				} else {
					FileOutputStream fos = new FileOutputStream(new File(
							toSavePath));
					tempBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);

				}
				return true;
			} catch (FileNotFoundException e) {
				return false;
			}
		} catch (Exception e) {
			LogUtils.logInfo("commpressBitmap : " + e.getMessage());
		}

		return true;
	}

	/**
	 * 解析时间字符串(yyyy-MM-dd HH:mm:ss)，若格式不正确，返回0
	 * 
	 * @param dateTime
	 *            String
	 * @return long
	 */
	public static final long parseDateTimeSafe(String dateTime) {
		// Gives the same result as parseDateTime: the parsed milliseconds, or 0 when the text does
		// not parse.
		long time = 0;

		try {
			Date dt = dateTimeFormat.parse(dateTime);
			time = dt.getTime();
		} catch (ParseException e) {

			e.printStackTrace();
		}

		return time;
	}

	/**
	 * 获取星座
	 * 
	 * @param month
	 * @param day
	 */
	public static final String getConstellation(int month, int day) {
		Resources resources = SApplication.getInstance().getResources();

		String[] constellation = resources
				.getStringArray(R.array.constellation);

		// The twelve cutoff days, one per month in order; a day on or before its month's cutoff
		// belongs to the sign before that month's own index.
		int[] constellationArr = new int[] { 20, 18, 20, 20, 20, 21, 22, 22,
				22, 22, 21, 21 };
		// month is 1-based. Example: month 3 day 15 is on or before cutoff 20, so the index drops
		// to 2; month 3 day 25 keeps index 3. A month outside 1 to 12 makes the cutoff lookup
		// throw ArrayIndexOutOfBoundsException.
		int index = month;
		// 所查询日期不晚于分割日，索引-1，否则不变
		if (day <= constellationArr[index - 1]) {
			index -= 1;
		}

		// 返回索引指向的星座string
		return (index >= 0) ? constellation[index] : constellation[11];
	}

	public static final SpannableString highlightKeyword(String source,
			String keyword) {
		// A null or empty source becomes an empty span; a null or empty keyword, or one that trims
		// to nothing, leaves the text with no color spans.
		if (AppUtils.isEmptyString(source)) {
			source = "";
		}

		if (AppUtils.isEmptyString(keyword)) {
			keyword = "";
		} else {
			keyword = keyword.trim();
		}

		// 创建一个 SpannableString对象
		SpannableString sp = new SpannableString(source);

		if (!AppUtils.isEmptyString(keyword)) {
			// 设置颜色
			int textLength = keyword.length();
			// Matches are searched in a lowercased copy of the source while spans are set on the
			// original, which relies on lowercasing keeping character positions unchanged.
			String sourceLower = source.toLowerCase();
			int startPosition = sourceLower.lastIndexOf(keyword);
			// Matches are found from the end backward: after each hit the search text is cut to
			// just before it, so hits never overlap. Example: "abab" with keyword "ab" colors
			// positions 2-4 and then 0-2.
			while (startPosition != -1) {
				// build the span
				sp.setSpan(
						new ForegroundColorSpan(SApplication.getInstance()
								.getResources()
								.getColor(R.color.color_f8301b)), startPosition,
						startPosition + textLength,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				sourceLower = sourceLower.substring(0, startPosition);
				startPosition = sourceLower.lastIndexOf(keyword);
			}
		}
		return sp;
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldFile
	 *            准备复制的文件源
	 * @param newFile
	 *            拷贝到新绝对路径带文件名
	 * @return
	 */
	public static boolean copyFile(File oldFile, File newFile) {

		// Returns false at once when the source is missing, is a directory or cannot be read;
		// nothing at the target is touched in that case.
		if (!oldFile.exists() || !oldFile.isFile() || !oldFile.canRead()) {
			return false;
		}

		// Missing parent directories are created and an existing target is deleted first, so the
		// copy always starts from an empty file.
		if (!newFile.getParentFile().exists()) {
			newFile.getParentFile().mkdirs();
		}

		if (newFile.exists()) {
			newFile.delete();
		}

		try {
			FileInputStream fileInputStream = new FileInputStream(oldFile);
			FileOutputStream fileOutputStream = new FileOutputStream(newFile);
			byte[] buffer = new byte[1024];
			int byteRead;
			// Copies in 1 KB chunks; any exception during the copy leads to the false at the end.
			while ((byteRead = fileInputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, byteRead);
			}
			fileInputStream.close();
			fileOutputStream.close();
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * 初始化webview中的基本设置
	 * 
	 * @param webView
	 * @param setSupportZoom
	 * @param visible
	 */
	@SuppressLint("NewApi")
	public static final void initWebView(WebView webView,
			boolean setSupportZoom, boolean visible) {
		// Scrollbars and the built-in zoom controls both follow visible, while setSupportZoom only
		// decides whether zooming is allowed at all.
		webView.setHorizontalScrollBarEnabled(visible);// 水平滚动条
		webView.setVerticalScrollBarEnabled(visible); // 垂直滚动条

		WebSettings webSettings = webView.getSettings();
		// JavaScript is turned on for every WebView passed here, and pages without a declared
		// charset are decoded as UTF-8.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSupportZoom(setSupportZoom);// 支持放大缩小
		webSettings.setBuiltInZoomControls(visible); // 显示放大缩小
	}

	/**
	 * 释放webview资源，并在后台线程删除webview.db与webviewCache.db
	 */
	public static final void clearWebView(WebView webView1) {
		// The view is destroyed on the caller's thread before the database cleanup starts, so the
		// WebView must not be used after this call.
		destroyWebView(webView1);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String webviewDB = "/data/data/"
						+ SApplication.getInstance().getPackageName()
						+ "/databases/" + "webview.db";
				String webviewCacheDB = "/data/data/"
						+ SApplication.getInstance().getPackageName()
						+ "/databases/" + "webviewCache.db";

				File file = new File(webviewDB);
				// Both databases are deleted only when webview.db exists as a regular file in the
				// app's databases folder; deleteDatabase takes names relative to that folder.
				if (file.exists() && !file.isDirectory()) {
					try {
						SApplication.getInstance().deleteDatabase(
								"webview.db");
						SApplication.getInstance().deleteDatabase(
								"webviewCache.db");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * 释放webview资源，防止内存泄漏
	 * 
	 * @param vWeb
	 *            WebView
	 */
	private static final void destroyWebView(WebView vWeb) {
		// Drops the drawing cache and then destroys the view; after destroy the WebView cannot be
		// used again.
		vWeb.destroyDrawingCache();

		vWeb.destroy();
	}

	/**
	 * 格式化时间戳(分钟)
	 * 
	 * @param millis
	 *            long
	 * @return String
	 */
	public static final String formatMinute(long millis) {
		// Returns yyyy-MM-dd HH:mm text; null is returned only if formatting throws.
		String time = null;
		try {
			Date date = new Date(millis);
			time = minuteFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Returns yyyy-MM-dd HH:mm:ss text, or null if formatting throws.
	 */
	public static final String formatDateTimeSeconds(long millis) {
		String time = null;
		try {
			Date date = new Date(millis);
			time = dateTimeFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * 格式化时间戳(yyyyMMddHHmmss)
	 * 
	 * @param millis
	 *            long
	 * @return String
	 */
	public static final String formatCompactTimestamp(long millis) {
		// Returns the 14-digit yyyyMMddHHmmss form, or null if formatting throws.
		String time = null;
		try {
			Date date = new Date(millis);
			time = compactDateTimeFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * 格式化时间戳(日)
	 * 
	 * @param millis
	 *            long
	 * @return String
	 */
	public static final String formatDateShort(long millis) {
		String time = null;

		try {
			Date date = new Date(millis);
			time = dateFormat.format(date);

			int year = Calendar.getInstance().get(Calendar.YEAR);

			String[] sdfArr = time.split("-");

			// Leading zeros of month and day are removed: 03 becomes 3 and 09 becomes 9, while 10
			// stays 10.
			if (sdfArr[1].startsWith("0")) {
				sdfArr[1] = sdfArr[1].substring(1);
			}
			if (sdfArr[2].startsWith("0")) {
				sdfArr[2] = sdfArr[2].substring(1);
			}

			// The year is left out only when it matches the current year: the same date shows as
			// 3月9日 this year and with the year and 年 in front otherwise. Any exception yields
			// null.
			if (Integer.parseInt(sdfArr[0]) == year) {
				time = sdfArr[1] + "月" + sdfArr[2] + "日";
			} else {
				time = sdfArr[0] + "年" + sdfArr[1] + "月" + sdfArr[2] + "日";
			}

		} catch (Exception e) {
			e.printStackTrace();
			time = null;
		}

		return time;
	}

	/**
	 * 格式化时间戳(相对)
	 * 
	 * @param millis
	 *            long
	 * @return String
	 */
	public static final String formatRelativeDay(long millis) {
		String time = null;

		// Removing today's yyyy-MM-dd from the formatted time leaves " HH:mm" with a leading
		// space, so a time from today shows as " 14:05".
		time = dateFormat.format(new Date());
		time = minuteFormat.format(new Date(millis)).replace(time, "");

		// Yesterday's date is replaced by 昨天, giving text such as 昨天 14:05.
		time = time.replace(
				dateFormat.format(new Date(System.currentTimeMillis() - ONE_DAY)),
				"昨天");

		int year = Integer.parseInt(dateFormat.format(new Date()).split("-")[0]);

		// A remaining value from the current year loses the year and its hyphen, so yyyy-MM-dd
		// HH:mm becomes MM-dd HH:mm; older years keep the full form.
		if (time.startsWith("" + year)) {
			time = time.substring(("" + year).length() + 1);
		}

		return time;
	}

	/**
	 * 格式化时间戳(日)
	 * 
	 * @param millis
	 *            long
	 * @return String
	 */
	public static final String formatDate(long millis) {
		// Returns yyyy-MM-dd text; an exception leaves the empty string instead of null.
		String time = "";
		try {
			Date date = new Date(millis);
			time = dateFormat.format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * 计算文字宽度
	 * 
	 * @param mPaint
	 *            画笔
	 * @param text
	 *            文字
	 * @return
	 */
	public static float measureTextWidth(Paint mPaint, String text) {
		// The width in pixels at the paint's current text size and typeface.
		return mPaint.measureText(text);
	}

	/**
	 * Copies the values of the fields that type declares (static ones excepted) from source to
	 * target, a shallow copy: lists and nested beans are shared.
	 */
	public static void copyProperties(Object source, Object target, Class<?> type) throws IllegalAccessException {
		// Only fields declared directly on type are visited, so fields a superclass declares stay
		// unchanged on target. Both objects must be instances of type or a subclass, or Field.get
		// and Field.set throw IllegalArgumentException.
		for (java.lang.reflect.Field field : type.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			// Makes private fields reachable; without it Field.get and Field.set would throw
			// IllegalAccessException for them.
			field.setAccessible(true);
			field.set(target, field.get(source));
		}
	}

	/**
	 * 计算文字高度
	 * 
	 * @param mPaint
	 *            画笔
	 * @param text
	 *            文字
	 * @return
	 */
	public static int getTextHeight(Paint mPaint, String text) {
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full line height, rounded up and
		// padded by 2 px. Example: ascent -28.5 and descent 7.5 give 36 and then 38.
		return (int) (Math.ceil(metrics.descent - metrics.ascent) + 2);
	}

	/**
	 * 计算某日起是星期几
	 * 
	 * @param dateTime
	 * @return
	 */
	public static String getWeekdayName(Date dateTime) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		// Calendar.DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so subtracting 1 indexes
		// the array starting at 星期日.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;

		return weekDays[w];
	}

	/**
	 * 判断是否重复点击
	 * 
	 * @param interval
	 *            时间间隔 毫秒
	 * @return
	 */
	public static boolean isRapidRepeat(long interval) {
		boolean flag;
		long curClickTime = System.currentTimeMillis();

		// True when the gap since the last accepted click is positive and under interval. Example:
		// interval 1000 and an accepted click at t make t+400 true and t+1200 false; only the
		// false case moves lastClickTime, so a burst of rejected clicks never extends the window.
		long timeD = curClickTime - lastClickTime;
		if (0 < timeD && timeD < interval) {
			flag = true;
		} else {
			// A gap of zero or less, from the same millisecond or a clock set back, also counts as
			// not rapid and resets the reference time.
			lastClickTime = curClickTime;
			flag = false;
		}

		return flag;
	}

	/**
	 * 判断快速点击的关键函数，通过点击间隔500ms控制
	 * 
	 * @return
	 */
	public static boolean isRapidClick() {
		long curClickTime = System.currentTimeMillis();
		// Same rule as isRapidRepeat with a fixed 500 ms window, sharing lastClickTime.
		if (0 < (curClickTime - lastClickTime)
				&& (curClickTime - lastClickTime) < 500) {
			return true;
		}
		lastClickTime = curClickTime;
		return false;
	}

	public static boolean isNetworkConnected() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) SApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager != null) {
			NetworkInfo[] networkinfos = manager.getAllNetworkInfo();

			if (networkinfos != null) {
				for (int i = 0; i < networkinfos.length; i++) {
					// True as soon as any network reports CONNECTED; a missing ConnectivityManager
					// or an empty list gives false.
					if (networkinfos[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
						break;
					}
				}
			}
		}

		return flag;
	}

	/**
	 * 删除空格换行与制表符
	 * 
	 * @param str
	 * @return
	 */
	public static String removeWhitespace(String str) {
		if (!isEmptyString(str)) {
			// The \s* alternative also matches empty strings, but replacing those with "" changes
			// nothing, so every whitespace run is removed: "a b\tc\n" becomes "abc". Null or empty
			// input returns "".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			return m.replaceAll("");
		} else {
			return "";
		}
	}

	/**
	 * 验证手机号码是否合法 匹配的号段：13x、15x、17x、18x
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean isValidPhone(String phone) {
		// Accepts exactly eleven ASCII digits starting with 13, 15, 17 or 18; maskPhoneNumber
		// relies on this length.
		String regex = "^((13[0-9])|(17[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";

		return Pattern.compile(regex).matcher(phone).matches();
	}

	/**
	 * 判断字符串是否为空，空或null是都为空
	 * 
	 * @param text
	 * @return true：为空
	 */
	public static boolean isEmptyString(String text) {
		// Only null and "" count as empty; a string of spaces does not.
		return text == null || "".equals(text);
	}

	// 比较最近一周的时间
	public static boolean isWithinOneWeek(String beforeDate, String nowDate) {
		// Both strings are parsed with yyyy-MM-dd HH:ss, where the two digits after the colon are
		// read as seconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:ss");

		Date nowDat = null;
		Date beforeDat = null;
		try {
			beforeDat = format.parse(beforeDate);
			nowDat = format.parse(nowDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// beforeDat goes into isWithinSevenDays' nowDate slot, so the result is true when the
		// first time is after the point seven days before the second, which includes any first
		// time later than the second.
		return isWithinSevenDays(beforeDat, nowDat);
	}

	private static boolean isWithinSevenDays(Date nowDate, Date beforeDate) {
		Calendar lastWeek = Calendar.getInstance();
		lastWeek.setTime(beforeDate);
		lastWeek.add(Calendar.DATE, -7);// 通过时间轴 -7天

		// True when nowDate is strictly after the moment seven calendar days before beforeDate;
		// Calendar.add steps by calendar days, so a daylight-saving change is taken into account.
		if (lastWeek.getTime().getTime() < nowDate.getTime()) {
			// 一周内
			return true;
		}

		return false;
	}

	public static int validateNumericString(String bmult) {
		int error = 0;
		// Returns 0 for plain digits or digits.digits and -1 otherwise. Examples: "12" and "1.5"
		// give 0; ".5" splits into an empty part and fails; "1." splits into one part because
		// split drops trailing empties, so it fails; "1.2.3" has three parts and fails.
		if (!bmult.contains(".")) {
			error = checkAllDigits(bmult);
			return error;
		} else {
			String[] multipleSplit = bmult.split("\\.");
			if (multipleSplit.length != 2) {
				error = -1;
				return error;
			} else {
				int error0 = checkAllDigits(multipleSplit[0]);
				int error1 = checkAllDigits(multipleSplit[1]);
				error = (error0 != 0 || error1 != 0) ? -1 : 0;
				return error;
			}
		}
	}

	private static int checkAllDigits(String digits) {
		int error = 0;

		// An empty part counts as an error, and only ASCII 0 to 9 pass; signs, spaces and other
		// digit scripts give -1.
		if (digits.length() > 0) {
			for (int i = 0; i < digits.length(); i++) {
				if ("0123456789".contains(digits.substring(i, i + 1))) {
					continue;
				} else {
					error = -1;
					break;
				}
			}
		} else {
			error = -1;
		}
		return error;
	}

	public static final boolean isAlphabetic(String frag) {
		// The * lets the empty string match, so "" returns true; only ASCII letters are accepted.
		return frag.matches("^[a-zA-Z]*");
	}

	/**
	 * 角度化弧度
	 */
	private static double toRadians(double radian) {
		// Takes degrees despite the parameter name: 180 gives π.
		return radian * Math.PI / 180.0;
	}

	/**
	 * 计算两点间的距离(单位为m)
	 * 
	 * @param lat1
	 *            点A纬度
	 * @param lng1
	 *            点A经度
	 * @param lat2
	 *            点B纬度
	 * @param lng2
	 *            点B经度
	 * @return距离
	 */
	public static double calculateDistance(double lat1, double lng1,
			double lat2, double lng2) {
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);
		// The haversine formula for the central angle between the two points, in radians, on a
		// sphere.
		double directDistance = 2 * Math.asin(Math.sqrt(Math.pow(
				Math.sin(a / 2.0), 2.0)
				+ Math.cos(radLat1) * Math.cos(toRadians(lat2))
				* Math.pow(Math.sin(b / 2.0), 2.0)));

		// Angle times EARTH_RADIUS gives kilometres; ×10000 and rounding keep tenths of a metre,
		// and the long division by 10 truncates to whole metres. Example: 0.00001 rad gives
		// 0.06378 km, 637.8, rounded 638, then 63 m.
		directDistance = (Math.round((directDistance) * EARTH_RADIUS * 10000) / 10);
		return directDistance;
	}

	public static String formatDistanceText(double distance) {
		String result;

		// Metres become kilometres and String.valueOf is cut one character past the point, which
		// truncates instead of rounding: 1234 m gives 1.234 and shows 1.2, while 1 m gives 0.001
		// and shows 0.0.
		distance = distance / 1000;
		result = null;
		if (distance == 0) {
			result = SApplication
					.getInstance()
					.getResources()
					.getString(R.string.tv_distance, "0");
		} else {
			int index = String.valueOf(distance).indexOf(".");
			String distanceStr = String.valueOf(distance).substring(0, index + 2);

			result = SApplication.getInstance().getResources()
					.getString(R.string.tv_distance, distanceStr);
		}

		return result;
	}

	/**
	 * 判断两点间的距离是否在（0，boundInKMeters）之内
	 */
	public static boolean isWithinKilometers(double pointDistance,
			double boundInKMeters) {
		BigDecimal one = new BigDecimal(pointDistance);
		// pointDistance is in metres and the bound in kilometres, so the bound is scaled by 1000
		// first; the test is strict: 1500 m against 2 km is true, 2000 m against 2 km is false.
		BigDecimal two = new BigDecimal(boundInKMeters * 1000);

		return one.subtract(two).doubleValue() < 0;
	}

	/**
	 * 判断某一点是否在当前位置附近
	 * 
	 * @param lat
	 * @param lng
	 * @return
	 */
	public static boolean isNearby(double lat, double lng, double distanceInKMeters) {
		double selfLatitude = SApplication.getInstance().getChannelLatitude();
		double selfLongitude = SApplication.getInstance().getChannelLongitude();

		double pointDistance = calculateDistance(selfLatitude, selfLongitude,
				lat, lng);

		// A latitude of exactly 0 on either side is treated as no location and gives false, even
		// though the distance has already been computed.
		return (lat != 0 && selfLatitude != 0)
				&& isWithinKilometers(pointDistance, distanceInKMeters);
	}

	/**
	 * 微信是否可用
	 * 
	 * @return
	 */
	public static boolean isWeChatAvailable() {
		boolean flag = true;
		/** 判断微信是否安装以及版本是否支持 */
		IWXAPI api = WXAPIFactory.createWXAPI(SApplication.getInstance(), null);

		// False when the client app is not installed or its API level is below the SDK's
		// MIN_SDK_INT; only a false result shows toast_weixin_error.
		if (!(api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT)) {
			flag = false;
		}

		if (!flag) {
			SApplication.showToast((Object) R.string.toast_weixin_error);
		}

		return flag;
	}

	/**
	 * qq是否可用
	 * 
	 * @return
	 */
	public static boolean isQQAvailable() {
		boolean flag = false;

		List<PackageInfo> pinfo = SApplication.getInstance()
				.getPackageManager().getInstalledPackages(0);

		boolean hasQQLite = false;
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;

				// The first package name returns true at once; the second only decides that
				// toast_qq_lite_error is shown instead of toast_qq_error when the first is absent,
				// and the result is then false.
				if (pn.equals("com.tencent.mobileqq")) {
					return true;
				} else if ("com.tencent.qqlite".equals(pn)) {
					hasQQLite = true;
				}
			}
		}

		if (hasQQLite) {
			SApplication.showToast((Object) R.string.toast_qq_lite_error);
		} else {
			SApplication.showToast((Object) R.string.toast_qq_error);
		}

		return flag;
	}

	/**
	 * 新浪微博是否可用
	 * 
	 * @return
	 */
	public static boolean isWeiboAvailable(Context context) {
		boolean flag = false;

		List<PackageInfo> pinfo = context.getPackageManager()
				.getInstalledPackages(0);

		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;

				// Returns true on the first matching package; otherwise shows toast_sina_error and
				// returns false.
				if (pn.equals("com.sina.weibo")) {
					return true;
				}
			}
		}

		SApplication.showToast((Object) R.string.toast_sina_error);

		return flag;
	}

	/**
	 * dip转换成px
	 * 
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dpToPx(Context context, int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest for positive values: 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 对dpToPx的封装
	 * 
	 * @param dpValue
	 * @return
	 */
	public static int dpToPxDefault(int dpValue) {
		// Same rounding as dpToPx, using the application's display density.
		final float scale = SApplication.getInstance().getResources()
				.getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 侧滑菜单：一个删除按钮，宽度为dpWidth
	 */
	public static SwipeMenuCreator createDeleteMenuCreator(final Context context, final int dpWidth) {
		return new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// A new delete item is built each time the menu is created; only its width depends
				// on the caller, converted from dp with dpToPx.
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(dpToPx(context, dpWidth));
				deleteItem.setTitle(context.getString(R.string.btn_delete));
				deleteItem.setTitleSize(17);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
	}

	public static final boolean isCharSequenceEmpty(CharSequence sb) {
		return (sb == null || sb.length() == 0);
	}

	/**
	 * 设置圆角头像
	 * 
	 * @param bitmap
	 * @param pixels
	 * @return Bitmap 圆角图片
	 */
	public final static Bitmap toRoundedCorners(Bitmap bitmap, float pixels) {
		// Returns a new ARGB_8888 bitmap of the same size; the source bitmap is left as it was and
		// still belongs to the caller.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// pixels is a divisor, not a radius: the corner radii are width/pixels and height/pixels,
		// so 10 on a 200×100 bitmap gives radii 20 and 10, and 2 gives a full ellipse.
		final float roundPx = bitmap.getWidth() / pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, bitmap.getHeight() / pixels, paint);

		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps bitmap pixels only
		// where the mask is opaque, leaving the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * 回收一个或一组bitmap对象的内存资源
	 * 
	 * @param bitmaps
	 */
	public static final void recycleBitmaps(Bitmap... bitmaps) {
		if (bitmaps != null && bitmaps.length > 0) {
			for (Bitmap item : bitmaps) {
				if (item != null) {
					item.recycle();

					// Null entries are skipped; each recycled bitmap can no longer be drawn, so
					// callers must drop every reference they hold to it.
					System.runFinalization();
				}
			}
		}
	}

	/**
	 * 从本地文件系统中加载图片，并进行采样。
	 * 
	 * @param imageFilePath
	 *            图片的物理路径
	 * @param maxWidth
	 *            最大宽度
	 * @param maxHeight
	 *            最大高度
	 * @return
	 */
	public static final Bitmap decodeBitmapScaled(String imageFilePath,
			int maxWidth, int maxHeight) {
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		// 只读取尺寸，并不真正生成bitmap对象
		bitmapOpts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFilePath, bitmapOpts);

		// Bounds of zero or less fall back to 800 px each, so unlike decodeScaledBitmap there is
		// no size-based path.
		if (maxWidth <= 0) {
			maxWidth = 800;
		}

		if (maxHeight <= 0) {
			maxHeight = 800;
		}

		// 取宽比例与高比例中较大的一个作为采样率，并限制在1到2之间
		int scale = Math.max(Math.round((float) bitmapOpts.outWidth
				/ (float) maxWidth), Math.round((float) bitmapOpts.outHeight
				/ (float) maxHeight));
		// The rounded ratio is kept between 1 and 2: 3200×1600 into 800×800 gives 4, clamped to 2,
		// for a decoded size of 1600×800. No EXIF rotation is applied here.
		if (scale < 1) {
			scale = 1;
		}
		if (scale > 2) {
			scale = 2;
		}
		bitmapOpts.inSampleSize = scale;
		// 实际读取图片，生成bitmap对象
		bitmapOpts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, bitmapOpts);

		return bitmap;
	}

	/**
	 * 将bitmap保存为本地图片
	 * 
	 * @param mBitmap
	 * @param cacheBitmapFilePath
	 *            保存的路径
	 * @return
	 */
	public static boolean saveBitmap(Bitmap mBitmap, String cacheBitmapFilePath) {
		FileOutputStream fOut = null;
		boolean saveBitmapSuccess = false;
		if (mBitmap != null && !isEmptyString(cacheBitmapFilePath)) {
			try {
				File bitmapFile = new File(cacheBitmapFilePath);
				// An existing file is deleted and a new one created; createNewFile throws
				// IOException when the parent folder is missing, which ends in a false result.
				if (bitmapFile.exists()) {
					bitmapFile.delete();
				}

				bitmapFile.createNewFile();
				fOut = new FileOutputStream(bitmapFile);
				if (mBitmap != null) {
					// PNG keeps transparency for bitmaps with alpha; others are written as JPEG at
					// quality 70.
					if (mBitmap.hasAlpha()) {
						mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					} else {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
					}
				}

				fOut.flush();
				saveBitmapSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();

				if (fOut != null) {
					try {
						fOut.close();
						fOut = null;
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}

				// After a failed write the partial file is closed and deleted, so false means no
				// file is left at the path.
				File bitmapFile = new File(cacheBitmapFilePath);
				if (bitmapFile.exists()) {
					bitmapFile.delete();
				}
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
						fOut = null;
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}
			}
		}

		return saveBitmapSuccess;
	}

	public static final String getDeviceId() {
		TelephonyManager telManager = (TelephonyManager) SApplication
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

		String deviceId = null;
		try {
			// Any exception from getDeviceId, such as a missing phone-state permission, leaves the
			// result null.
			deviceId = telManager.getDeviceId();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return deviceId;
	}

	/**
	 * 是否是数字
	 */
	public static boolean isNumeric(String str) {
		// "[0-9]*" also matches the empty string, so "" counts as numeric; signs, decimal points
		// and non-ASCII digits do not.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 后台线程加载录音文件
	 * 
	 * @param view
	 * @param recFile
	 * @param handler
	 *            异步操作的Handler
	 */
	public static final void asyncLoadVoiceDuration(final TextView view,
			final String recFile, final Handler handler, boolean formatOut,
			int vrsType, boolean doRecord) {
		// Runs loadVoiceDuration on a new thread; its text updates are posted through handler,
		// which must therefore belong to the thread that owns view, normally the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadVoiceDuration(view, recFile, handler, formatOut, vrsType,
						doRecord);
			}
		}).start();
	}

	/**
	 * 加载录音文件并显示时长
	 * 
	 * @param view
	 * @param recFile
	 * @param handler
	 *            异步操作的Handler
	 */
	public static final long loadVoiceDuration(final TextView view,
			final String recFile, Handler handler, final boolean formatOut,
			int vrsType, boolean doRecord) {
		// A one-element array lets the posted Runnable read a value set after the Runnable's
		// enclosing scope began, since captured locals must be effectively final.
		final long[] duration = { 0 };

		if (!isEmptyString(recFile)) {
			// Only the file name after the last '/' of recFile is used, placed in VOICE_DIR for
			// vrsType 1 and RECORD_DIR otherwise: "a/b/c.amr" becomes the folder plus "c.amr".
			String fileLocal = vrsType == 1 ? AppConstants.VOICE_DIR
					: AppConstants.RECORD_DIR;

			fileLocal += recFile.substring(recFile.lastIndexOf("/") + 1);

			// When doRecord is set and vrsType is 2, the path is replaced by myvcr.mp4 in
			// RECORD_DIR whatever recFile says.
			if (doRecord) {
				switch (vrsType) {
				case 2:
					fileLocal = AppConstants.RECORD_DIR + "myvcr.mp4";
					break;
				default:
					break;
				}
			}

			File file = new File(fileLocal);
			if (file.exists()) {
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(fileLocal);
					mp.prepare();

					// getDuration gives milliseconds; integer division truncates to whole seconds,
					// so 2,900 ms becomes 2.
					duration[0] = mp.getDuration() / 1000;

					handler.post(new Runnable() {
						@Override
						public void run() {
							setDurationText(view, formatOut, duration[0]);
						}
					});

					// The return runs before the finally block, which still releases the player.
					return duration[0] ;
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					mp.release();
				}
			}

			// Reached when the file is missing or the player fails; the view is cleared and 0 is
			// returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.setText("");
				}
			});

		} else {
			// An empty recFile shows the tv_do_record prompt instead of a duration.
			handler.post(new Runnable() {

				@Override
				public void run() {
					view.setText(R.string.tv_do_record);
				}
			});
		}

		return 0;
	}

	public static void setDurationText(final TextView view,
			final boolean formatOut, final long totalSeconds) {

		// Zero seconds clears the text instead of printing 00:00 or 0".
		if (totalSeconds == 0) {
			view.setText("");
		} else {
			String durationFormatText = "";
			if (formatOut) {
				// With formatOut the result is zero-padded mm:ss, so 75 s gives 01:15 and 9 s
				// gives 00:09; minutes past 99 just print more digits.
				if (totalSeconds > 60) {
					long minute = totalSeconds / 60;

					long second = totalSeconds - minute * 60;

					String minuteText = minute < 10 ? ("0" + minute)
							: String.valueOf(minute);
					String secondText = second < 10 ? ("0" + second) : second
							+ "";

					durationFormatText = minuteText + ":" + secondText;
				} else {
					String secondText = totalSeconds < 10 ? ("0" + totalSeconds)
							: totalSeconds + "";
					durationFormatText = "00:" + secondText;
				}
			} else {
				// Without formatOut the form is m's": 75 s gives 1'15" and 9 s gives 9".
				if (totalSeconds > 60) {
					long minute = totalSeconds / 60;

					long second = totalSeconds - minute * 60;

					durationFormatText = minute + "'" + second + "\"";
				} else {
					durationFormatText = totalSeconds + "\"";
				}
			}

			view.setText(durationFormatText);
		}

	}

	/***
	 * 返回图片的旋转角度，通过ExifInterface读取方向信息
	 * 
	 * @param path
	 */
	public static int getImageRotation(String path) {
		int degrees = 0;
		ExifInterface exifInterface;

		try {
			exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to angles; normal, mirrored and unknown
			// orientations leave 0, and an unreadable file also returns 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degrees;

	}

	/***
	 * 旋转图片 angle
	 * 
	 * @param angle
	 *            旋转角度
	 * @param bitmap
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		if (angle == 0) {
			// Angle 0 hands back the same object; any other angle yields a new filtered bitmap,
			// leaving both bitmaps to the caller, with width and height swapped for 90 and 270.
			return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(angle);

		// 创建新的图片

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 输入emoji表情到输入端
	 * 
	 * @param bEdit
	 *            输入框
	 * @param iconText
	 *            图片文本，形如[name]
	 * @param contentMaxLength
	 *            输入的文字最大限制
	 */
	public static final void insertEmoticon(EditText bEdit, String iconText,
			int contentMaxLength) {
		// iconText must look like [name]; the first and last characters are cut off to get the
		// name used as cache key and resource name.
		String iconName = iconText.substring(1, iconText.length() - 1);

		BitmapCache cache = BitmapCache.getInstance();

		Bitmap bitmap = cache.get(iconName);

		// A cache miss loads the image through EmojiUtils and stores it, so later inserts of the
		// same emoticon reuse the bitmap.
		if (bitmap == null) {
			bitmap = EmojiUtils.getEmojiDrawable(SApplication.getInstance().getResources(),
					SApplication.getInstance().getPackageName(), iconName)
					.getBitmap();
			cache.put(iconName, bitmap);
		}

		ImageSpan imageSpan = new ImageSpan(SApplication.getInstance(), bitmap);

		// The span covers the text and a trailing space, so the image replaces "[name] " while the
		// underlying text keeps the bracket form for sending.
		String spanText = iconText + " ";
		// The limit counts raw characters, so "[smile] " uses 8 toward contentMaxLength; a limit
		// of 0 or less disables the check.
		if (contentMaxLength > 0
				&& (bEdit.getText().toString() + spanText).length() > contentMaxLength) {
			SApplication.showToast((Object) SApplication
					.getInstance()
					.getResources()
					.getString(R.string.toast_edittext_maxlength,
							contentMaxLength));
		} else {
			SpannableString spannableString = new SpannableString(spanText);

			spannableString.setSpan(imageSpan, 0, spannableString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Inserts at the selection start, then moves the cursor to just past the inserted
			// text, because setText resets the selection.
			int index = bEdit.getSelectionStart();
			Editable edit_text = bEdit.getText();

			edit_text.insert(index, spannableString);
			bEdit.setText(edit_text);

			bEdit.setSelection(index + spannableString.length());
		}

	}

	/**
	 * 通知用户下载应用程序
	 * 
	 * @param activity
	 * @param forceUpdate
	 *            是否强制更新
	 * @param downloadUrl
	 *            下载地址
	 * @param fileSize
	 *            文件大小
	 * @param updateContent
	 *            更新内容
	 * @param newVersion
	 *            新版本号
	 */
	public static final void showUpdateDialog(final Activity activity,
			boolean forceUpdate, final String downloadUrl,
			final long fileSize, String updateContent, String newVersion) {
		// The dialog ignores back presses and outside touches; when updateContent is empty the
		// message is dialog_msg_update filled with newVersion.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_title_update);
		builder.setCancelable(false);
		builder.setMessage(isEmptyString(updateContent) ? SApplication
				.getInstance().getString(R.string.dialog_msg_update,
						newVersion) : updateContent);

		builder.setPositiveButton(R.string.dialog_btn_update,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Any earlier package file at APK_FILE_PATH is removed so the install
						// never picks up a stale download.
						final File file = new File(AppConstants.APK_FILE_PATH);
						if (file.exists()) {
							file.delete();
						}

						final FlaggedProgressDialog progressDialog = new FlaggedProgressDialog(
								activity);
						progressDialog.setMax(100);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setTitle(R.string.dialog_title_download);
						progressDialog.setCancelable(false);

						// Created inside onClick on the main thread, so handleMessage runs there
						// and may touch the dialog and start the installer.
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 0:
									int progress = Integer.parseInt(msg.obj
											.toString());
									progressDialog.setProgress(progress);

									// downloadApk leaves msg.what at 0 and sends the percent as
									// msg.obj; once progress reaches 100 the dialog closes and an
									// ACTION_VIEW intent opens the downloaded package for install.
									if (progressDialog.getProgress() >= 100) {
										progressDialog.dismiss();

										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setDataAndType(
												Uri.fromFile(file),
												"application/vnd.android.package-archive");
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										activity.startActivity(intent);
									}
									break;
								default:
									break;
								}

							}
						};

						progressDialog.show();
						// The download blocks, so it runs on a new thread; the cache folders are
						// created first so the target file can be opened.
						new Thread() {
							@Override
							public void run() {
								FileUtils.createCacheDirs();
								downloadApk(handler, progressDialog,
										downloadUrl, file, fileSize);
							}
						}.start();
					}
				});

		// Only an optional update gets a cancel button; for a forced update the single button is
		// update, and an onCancel listener finishes the activity if the dialog is cancelled.
		if (!forceUpdate) {
			builder.setNegativeButton(R.string.dialog_btn_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 下载微信头像
	 * 
	 * @param iconUrl
	 * @return
	 */
	public static final String downloadAvatar(String iconUrl) {
		FileUtils.createCacheDirs();

		// Returns null for an empty URL, the server path after a successful download and upload,
		// and the original URL unchanged when the download fails.
		if (isEmptyString(iconUrl)) {
			iconUrl = null;
		} else {
			boolean downloadSuccess = false;
			final File iconFile = new File(AppConstants.AVATAR_FILE_PATH);
			// Any previous avatar file is removed first, so a failed download never leaves the old
			// image to be uploaded.
			if (iconFile.exists()) {
				iconFile.delete();
			}

			HttpURLConnection uc = null;
			InputStream is = null;
			try {
				URL url = new URL(iconUrl);
				uc = (HttpURLConnection) url.openConnection();
				uc.setDoInput(true);// 设置是否要从 URL 连接读取数据,默认为true
				uc.setUseCaches(false);
				// Connecting may take up to 10 s and each read up to 60 s before an IOException
				// ends the download.
				uc.setConnectTimeout(10000);
				uc.setReadTimeout(60000);
				uc.connect();

				is = uc.getInputStream(); // 获得图片的数据流

				FileOutputStream fos = new FileOutputStream(iconFile);
				byte[] buf = new byte[4096];
				int read = 0;
				while ((read = is.read(buf)) != -1) {
					fos.write(buf, 0, read);

					fos.flush();
				}

				downloadSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();

				LogUtils.logError("下载头像失败：" + e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (uc != null) {
					try {
						uc.disconnect();
					} catch (Exception ignore) {
						ignore.printStackTrace();
					}
				}
			}

			// Only a fully read download is uploaded; the returned value is null when the upload
			// fails.
			if (downloadSuccess) {
				// 上传服务器
				iconUrl = uploadAvatar(AppConstants.AVATAR_FILE_PATH);
			}
		}

		return iconUrl;
	}

	/**
	 * 上传微信头像到服务器
	 * 
	 * @param iconFilePath
	 * @return
	 */
	private static final String uploadAvatar(String iconFilePath) {
		// Sends over a raw socket instead of HTTP: one header line, then the file bytes, then one
		// JSON reply line is read. Any exception logs and returns null.
		RandomAccessFile raf = null;
		PushbackInputStream bis = null;
		OutputStream os = null;
		Socket client = null;

		String uploadPath = null;
		File iconFile = new File(iconFilePath);
		try {
			client = new Socket("203.0.113.10", 8088);// 与主机建立套接字连接
			os = client.getOutputStream();
			// The 60 s timeout is set after the connection opens, so it limits the wait for the
			// reply, not the connect.
			client.setSoTimeout(60 * 1000);

			// The header line is semicolon-separated key=value pairs ending in CRLF and gives the
			// byte count first, so the server knows how many file bytes follow; a 2048-byte file
			// gives filelength=2048.
			String str = "filelength="
					+ iconFile.length()
					+ ";filename="
					+ iconFile.getName()
					+ ";type=2"
					+  ";sourceflag=2"
					+ ";channelid=-1\r\n";
			os.write(str.getBytes());

			// 得到服务器回应
			InputStream in = client.getInputStream();
			bis = new PushbackInputStream(in);

			raf = new RandomAccessFile(iconFilePath, "r");// r：只读模式
			byte[] buff = new byte[1024];
			int len = -1;

			while ((len = raf.read(buff)) != -1) {
				os.write(buff, 0, len);
			}

			// LineReader.readLine reads the single reply line; a reply whose success field is not
			// true leaves the path null.
			String jsonStr = LineReader.readLine(bis);

			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean isSuccess = jsonObject.optBoolean("success", false);
			if (isSuccess) {
				uploadPath = jsonObject.optString("filePath");
			}
		} catch (Exception ex) {
			LogUtils.logError("微信绑定上传头像:" + ex.getMessage());
		} finally {
			// Every resource is closed in its own try, so one failing close does not skip the
			// rest.
			if (client != null) {
				try {
					client.shutdownOutput();// 关闭输出流
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return uploadPath;
	}

	private static final void downloadApk(final Handler handler,
			final FlaggedProgressDialog progressDialog, String downloadUrl,
			final File file, long fileSize) {
		FileUtils.createCacheDirs();

		HttpURLConnection uc = null;
		InputStream is = null;
		try {
			URL url = new URL(downloadUrl);
			uc = (HttpURLConnection) url.openConnection();
			uc.setDoInput(true);// 设置是否要从 URL 连接读取数据,默认为true
			uc.setUseCaches(false);
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(60000);
			uc.connect();

			is = uc.getInputStream(); // 获得数据流

			// getContentLength returns -1 when the server sends no length; then the caller's
			// fileSize is used, and if that is also not positive a toast is shown and nothing is
			// written.
			long tempFileSize = uc.getContentLength();
			if (tempFileSize <= 0) {
				if (fileSize <= 0) {
					SApplication.showToast((Object) R.string.toast_file_error);
					return;
				}
			} else {
				fileSize = tempFileSize;
			}

			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int read = 0;
			long total = 0;
			while ((read = is.read(buf)) != -1) {
				fos.write(buf, 0, read);

				if (handler != null) {
					total += read;
					// 计算百分比时，注意分子分母都为long型，否则计算结果都是整型，都为0
					Message msg = new Message();
					// The percent is computed in long before the cast, so 1,048,576 of 4,194,304
					// bytes gives 100 × 1,048,576 / 4,194,304 = 25.
					msg.obj = (int) (100 * total / fileSize);
					handler.sendMessage(msg);

					// Cancellation is seen only between chunks and only when a handler is given;
					// the partly written file is deleted and the loop ends without further
					// messages.
					if (progressDialog.isCanceled()) {
						file.delete();
						break;
					}
				}

				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			progressDialog.cancel();

			LogUtils.logError("下载apk失败：" + e.getMessage());
			SApplication.showToast((Object) R.string.toast_download_failure);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (uc != null) {
				try {
					uc.disconnect();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	public static final void downloadFile(
			final Handler handler,
			String downloadUrl,
			final File file,
			long fileSize,
			ConstBean constBean,
			MessageBean... recBm) {
		FileUtils.createCacheDirs();

		HttpURLConnection uc = null;
		InputStream is = null;
		// Data goes into a sibling ".tmp" file and is renamed into place only after the whole body
		// is read, so the target name appears only for a complete download.
		File tempFile = new File(file.getAbsoluteFile() + ".tmp");
		try {
			URL url = new URL(SApplication.serverUrl(downloadUrl));
			uc = (HttpURLConnection) url.openConnection();
			uc.setDoInput(true);// 设置是否要从 URL 连接读取数据,默认为true
			uc.setUseCaches(false);
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(60000);
			uc.connect();

			is = uc.getInputStream(); // 获得数据流

			long tempFileSize = uc.getContentLength();
			if (tempFileSize <= 0) {
				if (fileSize <= 0) {
					SApplication.showToast((Object) R.string.toast_file_error);
					return;
				}
			} else {
				fileSize = tempFileSize;
			}

			// A leftover temp file from an earlier attempt is deleted before writing starts.
			if (tempFile.exists()) {
				tempFile.delete();
			}

			FileOutputStream fos = new FileOutputStream(tempFile);
			byte[] buf = new byte[4096];
			int read = 0;
			int total = 0;
			while ((read = is.read(buf)) != -1) {
				fos.write(buf, 0, read);

				if (handler != null) {
					total += read;
					Message msg = new Message();
					// Message codes used here: 1 carries a progress percent, 3 carries the URL on
					// success and 2 carries the URL on failure.
					msg.what = 1;
					msg.obj = (int) (100f * total / fileSize);
					handler.sendMessage(msg);

					// A download marked finished in constBean stops at the next chunk, deletes the
					// temp file and returns without a success or failure message.
					if (constBean != null && constBean.isDownloadFinish()) {
						tempFile.delete();
						return;
					}
				}
			}

			fos.flush();
			// The rename runs only after the loop has read the whole body.
			tempFile.renameTo(file);

			// Only the first MessageBean passed in is marked with state 1.
			if (recBm != null && recBm.length > 0) {
				recBm[0].setMsgState(1);
			}

			// Listeners for the file-download broadcast get the original URL in the "url" extra.
			Intent intent = new Intent("com.privivia.channel.constant.ACTION_FILE_DOWNLOAD");
			intent.putExtra("url", downloadUrl);
			SApplication.getInstance().sendBroadcast(intent);

			if (handler != null) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = downloadUrl;
				handler.sendMessage(msg);
			}
		} catch (IOException e) {
			// On an I/O error the handler gets code 2 with the URL, and the temp file is deleted
			// so no partial data stays behind.
			if (handler != null) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = downloadUrl;
				handler.sendMessage(msg);
			}

			tempFile.delete();

			LogUtils.logError("下载apk失败：" + e.toString());
			e.printStackTrace();

			SApplication.showToast((Object) R.string.toast_download_failure);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (uc != null) {
				try {
					uc.disconnect();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	public static final void clearCacheFiles() {
		// Video and image caches are emptied entirely; in the file cache only temp_channel_public_
		// files and .dat files missing either "_" or "-" are removed, so "a_b-c.dat" stays and
		// "ab.dat" goes.
		File folder = new File(AppConstants.VIDEO_CACHE_DIR);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File item : files) {
				item.delete();
			}
		}

		folder = new File(AppConstants.IMAGE_CACHE_DIR);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File item : files) {
				item.delete();
			}
		}

		folder = new File(AppConstants.FILE_CACHE_DIR);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File item : files) {
				if (item.getName().startsWith("temp_channel_public_")) {
					item.delete();
				} else if (item.getAbsolutePath().endsWith(".dat")) {
					if (!item.getName().contains("_")
							|| !item.getName().contains("-")) {
						item.delete();
					}
				}
			}
		}

		// 清除非recording_开头的文件
		folder = new File(AppConstants.RECORD_DIR);
		// In both the recording and voice folders every file except those starting with
		// "recording_" is deleted.
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File item : files) {
				if (!item.getName().startsWith("recording_")) {
					item.delete();
				}
			}
		}

		folder = new File(AppConstants.VOICE_DIR);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File item : files) {
				if (!item.getName().startsWith("recording_")) {
					item.delete();
				}
			}
		}

		trimLogFiles();
	}

	public static final void trimLogFiles() {
		// Files under APP_DIR/log are trimmed by two size rules; subfolders are skipped.
		File folder = new File(AppConstants.APP_DIR + "/log");

		if (folder.exists()) {
			ArrayList<File> bigFiles = new ArrayList<File>();
			int totalLength = 0;

			File[] arr = folder.listFiles();
			for (File item : arr) {
				if (!item.isFile()) {
					continue;
				}

				// Files of 10 MB or more are noted as large while the total size is summed.
				if (item.length() >= 10 * 1024 * 1024) {
					bigFiles.add(item);
				}

				totalLength += item.length();
			}

			// A total of 30 MB or more deletes every log file; otherwise only the large ones go.
			// Example: files of 12, 5 and 4 MB total 21 MB, so only the 12 MB file is deleted.
			if (totalLength >= 30 * 1024 * 1024) {// 不小于30M
				for (File item : arr) {
					if (!item.isFile()) {
						continue;
					}

					if (item.exists()) {
						item.delete();
					}
				}
			} else {
				for (File item : bigFiles) {
					if (item.exists()) {
						item.delete();
					}
				}
			}
		}
	}

	/***
	 * 根据活跃时间进行排序，降序
	 * 
	 * @param souce
	 */
	public static final void sortByActiveTime(List<MemberInfoBean> souce) {
		// Sorts in place, most recently active first; lists of zero or one item are left alone,
		// and Collections.sort keeps equal times in their original order.
		if (souce.size() > 1) {
			Collections.sort(souce, new Comparator<MemberInfoBean>() {
				public int compare(MemberInfoBean arg0, MemberInfoBean arg1) {

					return compareActiveTime(arg0, arg1);
				}

				public int compareActiveTime(MemberInfoBean oldOnline,
						MemberInfoBean newOnline) {
					int result;

					if (oldOnline.getActiveTime() == newOnline.getActiveTime()) {
						result = 0;
					} else if (oldOnline.getActiveTime() > newOnline
							.getActiveTime()) {
						result = -1;
					} else {
						result = 1;
					}

					return result;
				}
			});
		}
	}

	/**
	 * 加载dialog，为通用样式
	 * 
	 * @param activity
	 * @param titleId
	 * @param confirmListener
	 * @param messageIds
	 *            可选，只有一个时作为消息
	 */
	public static final void showConfirmDialog(Activity activity,
			int titleId,
			DialogInterface.OnClickListener confirmListener,
			int... messageIds) {
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		dialog.setTitle(titleId);

		// The optional message is used only when exactly one id is given; two or more ids are
		// ignored, and the buttons always read btn_text_ok and btn_text_cancel.
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);
				break;
			default:
				break;
			}
		}

		dialog.setConfirmText(R.string.btn_text_ok);
		dialog.setCancelText(R.string.btn_text_cancel);

		dialog.setConfirmListener(confirmListener);
		dialog.show();
	}

	public static final void showDialogWithMessages(
			Activity activity,
			int titleId,
			String btnText1,
			String btnText2,
			DialogInterface.OnClickListener confirmListener,
			int... messageIds) {
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		dialog.setTitle(titleId);
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);
				break;
			default:
				break;
			}
		}

		// Same as showConfirmDialog, but both button labels come from the caller as text.
		dialog.setConfirmText(btnText1);
		dialog.setCancelText(btnText2);
		dialog.setConfirmListener(confirmListener);
		dialog.show();
	}

	/**
	 * 加载dialog
	 * 
	 * @param activity
	 * @param titleId
	 * @param btnTextId
	 * @param confirmListener
	 * @param messageIds
	 *            可选，只有一个时作为消息
	 */
	public static final void showDialogWithButton(Activity activity,
			int titleId, int btnTextId,
			DialogInterface.OnClickListener confirmListener,
			int... messageIds) {
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		dialog.setTitle(titleId);
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);
				break;
			default:
				break;
			}
		}

		// The confirm label stays btn_text_ok; only the cancel label is the caller's.
		dialog.setConfirmText(R.string.btn_text_ok);
		dialog.setCancelText(btnTextId);

		dialog.setConfirmListener(confirmListener);
		dialog.show();
	}

	/**
	 * 加载dialog，为通用样式，确认与取消共用同一个监听
	 * 
	 * @param activity
	 * @param titleId
	 * @param msgId
	 * @param cancelText
	 * @param confirmText
	 * @param listener
	 * @param messageIds
	 *            可选，只有一个时作为消息
	 */
	public static final void showDialogWithTextLabels(Activity activity,
			final int titleId, int msgId, String cancelText, String confirmText,
			DialogInterface.OnClickListener listener,
			int... messageIds) {
		// msgId is set after the optional messageIds, so it replaces any message taken from a
		// single messageIds entry.
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);

				break;
			default:
				break;
			}
		}
		dialog.setTitle(titleId);

		dialog.setConfirmText(confirmText);
		dialog.setCancelText(cancelText);
		dialog.setMessage(msgId);
		dialog.setConfirmListener(listener);
		// The same listener handles both buttons.
		dialog.setCancelListener(listener);
		dialog.show();
	}

	public static final void showDialogWithCancelText(
			Activity activity,
			int titleId,
			int btnText1,
			int btnText2,
			DialogInterface.OnClickListener confirmListener,
			int... messageIds) {
		// Both button labels come from string resources, unlike showDialogWithMessages, which
		// takes plain text.
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		dialog.setTitle(titleId);
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);
				break;
			default:
				break;
			}
		}

		dialog.setConfirmText(btnText1);
		dialog.setCancelText(btnText2);
		dialog.setConfirmListener(confirmListener);
		dialog.show();
	}

	public static final void showDialogWithCustomText(Activity activity,
			int titleId, int btnText1,
			int btnText2, String txt,
			DialogInterface.OnClickListener confirmListener,
			int... messageIds) {
		final BottomTwoButtonPopup dialog = new BottomTwoButtonPopup(activity);
		dialog.setTitle(titleId);
		if (messageIds != null && messageIds.length > 0) {
			switch (messageIds.length) {
			case 1:
				dialog.setMessage(messageIds[0]);
				break;
			default:
				break;
			}
		}

		dialog.setConfirmText(btnText1);
		dialog.setCancelText(btnText2);
		// txt is passed to setAddress; title, message and buttons are set as in the other
		// builders.
		dialog.setAddress(txt);
		dialog.setConfirmListener(confirmListener);
		dialog.show();
	}

	public static final void showDualButtonDialog(Activity activity,
			int titleId, int msgId,
			int okTextId, int cancelTextId,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		final TwoButtonDialog2 dialog = new TwoButtonDialog2(activity);
		dialog.setTitle(titleId);
		// A msgId of -1 or lower leaves the message out; the two buttons get separate listeners.
		if (msgId > -1) {
			dialog.setMessage(msgId);
		}

		dialog.setOkText(okTextId);
		dialog.setCancelText(cancelTextId);

		dialog.setOkListener(okListener);
		dialog.setCancelListener(cancelListener);
		dialog.show();
	}

	public static int getDimensionPixel(int id) {
		// getDimension returns a float and the cast truncates, unlike getDimensionPixelSize, which
		// rounds: 10.7 becomes 10.
		return (int) SApplication.getInstance().getResources()
				.getDimension(id);
	}

	public static int getColorById(int id) {
		return SApplication.getInstance().getResources().getColor(id);
	}

	public static String getStringById(int id) {
		return SApplication.getInstance().getResources().getString(id);
	}

	public static Resources getResources2() {
		return SApplication.getInstance().getResources();
	}

	public static Drawable getDrawableById(int id) {
		return SApplication.getInstance().getResources().getDrawable(id);
	}

	public static SpannableStringBuilder highlightText(String text,
			String keyWord, int color) {
		// Only the first occurrence is colored and matching is case-sensitive; color is a color
		// resource id, resolved through getColorById.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		if (text.indexOf(keyWord) != -1) {
			int start = text.indexOf(keyWord);
			builder.setSpan(
					new ForegroundColorSpan(getColorById(color)),
					start,
					start + keyWord.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return builder;
	}

	// 正则表达式验证
	private static Pattern decimalPattern = Pattern.compile("^[-\\+]?[\\d]*\\.0*$");

	/**
	 * 从服务器返回的json数据中取字符串值，若为空则派上默认值
	 * 
	 * @param map
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getStringFromMap(Map map, String key,
			String defaultValue) {
		// A missing key or a null value gives defaultValue; strings and other objects are returned
		// through toString.
		String result = defaultValue;

		Object jsonObject = map.get(key);

		if (jsonObject != null) {
			// Numbers whose text is digits, a point and only zeros are printed as whole numbers,
			// so 12.0 gives "12" and 12.5 stays "12.5"; an Integer 7 has no point, fails the
			// pattern and is returned as "7".
			if (jsonObject instanceof Number) {
				// 正则表达式判断，小数点后面均为0，则返回整数
				if (decimalPattern.matcher(jsonObject.toString()).matches()) {
					result = String.valueOf(((Number) jsonObject).longValue());
				} else {
					result = jsonObject.toString();
				}
			} else {
				result = jsonObject.toString();
			}
		}

		return result;
	}

	public static String maskPhoneNumber(String msg) {
		StringBuilder sb = new StringBuilder(msg);
		// A valid number keeps its first three and last four digits with four asterisks between
		// them; anything that fails isValidPhone gives an empty string.
		return isValidPhone(msg) ? sb.replace(3, 7, "****").toString() : "";
	}
}
