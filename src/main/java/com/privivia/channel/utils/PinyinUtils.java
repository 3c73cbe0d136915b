package com.privivia.channel.utils;

import net.sourceforge.a.a.b;
import net.sourceforge.a.c;

public class PinyinUtils {

	private static b formatter = new b();
	
	public static String toPinyin(String text) throws net.sourceforge.a.a.a.a_2 {
		String pinyin = "";
		if (AppUtils.isEmptyString(text)){
			pinyin = "";
		}else {
			char[] chars = text.toCharArray();
			for(int i=0; i<chars.length;i++){
				// Takes the first reading of a polyphonic character. Characters without a reading
				// are copied unchanged.
				String[] py = c.a(chars[i], buildFormatter());
				if(py!=null){
					// Concatenating strings in the loop is quadratic for long text.
					pinyin = pinyin + py[0];
				}else{
					pinyin = pinyin + chars[i];
				}
			}
		}
		return pinyin;
	}
	
	private static b buildFormatter() {
		b py_formatter = new b();
		py_formatter.a(net.sourceforge.a.a.a_2.a);
		py_formatter.a(net.sourceforge.a.a.c.b);
		py_formatter.a(net.sourceforge.a.a.d.a);
		return py_formatter;
	}
	
}
