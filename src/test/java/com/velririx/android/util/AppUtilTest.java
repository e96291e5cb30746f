/*
 * Checks AppUtil.canBeUpdate on dotted and dashed versions. Parts compare as numbers, so 1.2.10
 * beats 1.2.9, while equal versions, an extra zero part or a non-numeric part give false.
 */
package com.velririx.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilTest {

	@Test
	public void canBeUpdateComparesPartByPart() {
		assertTrue(AppUtil.canBeUpdate("1.2.10", "1.2.9"));
		assertFalse(AppUtil.canBeUpdate("1.2.9", "1.2.10"));
		assertFalse(AppUtil.canBeUpdate("1.2.0", "1.2"));
		assertTrue(AppUtil.canBeUpdate("2026-12-01", "2026-11-30"));
		assertFalse(AppUtil.canBeUpdate("2026-01-01", "2026-01-01"));
		assertFalse(AppUtil.canBeUpdate("beta", "1.0"));
	}
}
