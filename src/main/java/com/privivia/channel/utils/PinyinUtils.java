/*
 * Converts text to pinyin one character at a time and joins the readings with no separator.
 */
package com.privivia.channel.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

	private static HanyuPinyinOutputFormat formatter = new HanyuPinyinOutputFormat();
	
	/**
	 * The checked exception comes from pinyin4j, which throws it for format settings that can't be
	 * combined.
	 */
	public static String toPinyin(String text) throws BadHanyuPinyinOutputFormatCombination {
		String pinyin = "";
		// Empty input returns an empty string, not null.
		if (AppUtils.isEmptyString(text)){
			pinyin = "";
		}else {
			char[] chars = text.toCharArray();
			for(int i=0; i<chars.length;i++){
				// Takes the first reading of a polyphonic character. Characters without a reading
				// (pinyin4j gives null or an empty array) are copied unchanged.
				String[] py = PinyinHelper.toHanyuPinyinStringArray(chars[i], buildFormatter());
				if(py!=null && py.length>0){
					pinyin = pinyin + py[0];
				}else{
					pinyin = pinyin + chars[i];
				}
			}
		}
		return pinyin;
	}
	
	private static HanyuPinyinOutputFormat buildFormatter() {
		// A fresh format for each character: uppercase, no tone marks and ü written as "u:", so
		// "中a" becomes "ZHONGa" and 绿 becomes "LU:".
		HanyuPinyinOutputFormat py_formatter = new HanyuPinyinOutputFormat();
		py_formatter.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		py_formatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		py_formatter.setVCharType(HanyuPinyinVCharType.WITH_U_AND_COLON);
		return py_formatter;
	}
	
}
