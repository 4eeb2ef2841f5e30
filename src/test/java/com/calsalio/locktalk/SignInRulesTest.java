/*
 * Signs users up and logs them in through LockTalkHost, and checks the outcomes that the other
 * account tests rely on. Every test starts after Engine.reset. The second sign-up or login runs on
 * LockTalkHost.otherDevice and meets the account the first one made. A refusal is recognised by
 * the latest toast and by the screen staying where it was.
 */
package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.login.LTSignUpActivity;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules the account jobs rest on, through the app's own screens: after sign-in the load counter
 * comes back to 0 with "finished"; a wrong password is refused (code 11); an email in use is
 * refused ('0' 'U').
 */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	@Before
	public void emptyServers() {
		Engine.reset();
	}

	@Test
	public void signUpLoadsUntilFinished() {
		LockTalkHost host = new LockTalkHost();
		Activity screen = host.signUp("Ann", "Lee", "ann@example.com", "secret1");
		assertEquals(LTConversationActivity.class, screen.getClass());
		// A counter of 0 means every request started during sign-up has finished.
		assertEquals(0, ((AROFragmentActivity) screen).binder.getRequestCounter());
	}

	@Test
	public void wrongPasswordIsRefused() {
		new LockTalkHost().signUp("Ann", "Lee", "ann@example.com", "secret1");
		LockTalkHost host = LockTalkHost.otherDevice();
		host.start();
		host.logIn("ann@example.com", "secret2");
		assertEquals(LTLoginActivity.class, host.current.getClass());
		assertEquals("Authentication Failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailInUseIsRefused() {
		new LockTalkHost().signUp("Ann", "Lee", "ann@example.com", "secret1");
		// The email differs from the first one only in letter case, and it is still refused.
		Activity again = LockTalkHost.otherDevice().signUp("Ann", "Lee", "Ann@Example.com", "secret2");
		assertEquals(LTSignUpActivity.class, again.getClass());
		assertEquals("Email in use or invalid format", ShadowToast.getTextOfLatestToast());
	}
}
