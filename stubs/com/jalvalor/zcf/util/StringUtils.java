package com.jalvalor.zcf.util;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: hands on to commons-lang.

public class StringUtils {

	public static boolean contains(String str, String searchStr) {
		return org.apache.commons.lang.StringUtils.contains(str, searchStr);
	}
}
