/*
 * Checks Config against the test settings: getString returns a setting, or the default for a
 * missing key, and getInt falls back when a key is missing or unparsable. Constant's label maps
 * are checked for known codes and for an unknown one.
 */
package com.jalvalor.commondata.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void getStringReadsSettingsElseDefaultForMissingOrBlank() {
		assertEquals("127.0.0.1:26379", Config.getString("redisHost", "x"));
		assertEquals("x", Config.getString("noSuchKey", "x"));
		assertEquals("x", Config.getString("userRedisPass", "x"));
	}

	@Test
	public void getIntAndGetBooleanParseOrFallBack() {
		assertEquals(7, Config.getInt("noSuchKey", 7));
		// mongoDbName holds text that is not a number, so the default 7 is returned.
		assertEquals(7, Config.getInt("mongoDbName", 7));
		assertTrue(Config.getBoolean("noSuchKey", true));
		// Unlike getInt, a value that is not a boolean gives false rather than the default.
		assertFalse(Config.getBoolean("mongoDbName", true));
	}

	@Test
	public void constantMapsLabelCodes() {
		assertEquals("受", Constant.SEXTYPE_MAP.get("1"));
		assertEquals("偏瘦", Constant.BODYTYPE_MAP.get("5"));
		assertEquals("非单身", Constant.RELATIONSTATUS_MAP.get("2"));
		assertNull(Constant.BODYTYPE_MAP.get("6"));
	}
}
