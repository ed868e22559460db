package com.pelrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelroDexTest {

	@Test
	public void openUDIDIsKeptPerInstall() {
		String openUDID = PelroDex.getOpenUDID(RuntimeEnvironment.getApplication());
		assertFalse(openUDID.isEmpty());
		assertEquals(openUDID, PelroDex.getOpenUDID(RuntimeEnvironment.getApplication()));
	}
}
