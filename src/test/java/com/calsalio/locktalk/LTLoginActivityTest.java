package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;

import com.calsalio.locktalk.login.LTLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LTLoginActivityTest {

	@Test
	public void loggedOutStartEndsOnLogin() {
		assertEquals(LTLoginActivity.class, new LockTalkHost().start().getClass());
	}
}
