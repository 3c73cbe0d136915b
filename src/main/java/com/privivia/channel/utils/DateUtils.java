/*
 * Small date helpers: the current time as text in a given pattern, and month and weekday names
 * looked up from app resources.
 */
package com.privivia.channel.utils;

import android.content.Context;

import com.privivia.channel.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	private static final String[] weekNames = {
		"星期日",
		"星期一",
		"星期二",
		"星期三",
		"星期四",
		"星期五",
		"星期六"
	};
    /**
     * 获取当前时间
     * 格式由 style 指定
     */
    public static String formatNow(String style){  
       // Locale.CHINA fixes the locale-dependent parts of the pattern, such as month or day names,
       // whatever the device locale is.
       SimpleDateFormat formatter=new SimpleDateFormat(style, Locale.CHINA);  
       Date curDate=new Date();  
       return formatter.format(curDate).toString();  
    }  

	public static String getMonthName(Context context,int month) {
		// month is used directly as an index into the months_of_year array, so it must lie in
		// 0..length-1 or the lookup throws.
		return context.getResources().getStringArray(R.array.months_of_year)[month];
	}
	public static String getWeekdayName(Context context,int weekday) {
		String weekdayName = null;
		// Takes Calendar's day constants, SUNDAY = 1 through SATURDAY = 7; any other value returns
		// null.
		switch(weekday){
			case Calendar.SUNDAY :weekdayName=context.getString(R.string.common_sun);break;
			case Calendar.MONDAY :weekdayName=context.getString(R.string.common_mon);break;
			case Calendar.TUESDAY :weekdayName=context.getString(R.string.common_tus);break;
			case Calendar.WEDNESDAY :weekdayName=context.getString(R.string.common_wed);break;
			case Calendar.THURSDAY :weekdayName=context.getString(R.string.common_thu);break;
			case Calendar.FRIDAY :weekdayName=context.getString(R.string.common_fri);break;
			case Calendar.SATURDAY :weekdayName=context.getString(R.string.common_sat);break;
		}
		return weekdayName;
	}
}
