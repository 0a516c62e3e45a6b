package com.jalvalor.zcf.util;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: hands on to commons-collections.

import java.util.Map;

public class MapUtils {

	public static boolean isNotEmpty(Map map) {
		return org.apache.commons.collections.MapUtils.isNotEmpty(map);
	}

	public static int getIntValue(Map map, Object key, int defaultValue) {
		return org.apache.commons.collections.MapUtils.getIntValue(map, key, defaultValue);
	}
}
