package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.login.LTSignUpActivity;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		Activity screen = signUp(host, "ann@example.com", "secret1");
		assertEquals(LTConversationActivity.class, screen.getClass());
		assertEquals(0, ((AROFragmentActivity) screen).binder.getRequestCounter());
	}

	@Test
	public void wrongPasswordIsRefused() {
		signUp(new LockTalkHost(), "ann@example.com", "secret1");
		otherDevice();
		LockTalkHost host = new LockTalkHost();
		Activity login = host.start();
		type(login, R.id.email, "ann@example.com");
		type(login, R.id.password, "secret2");
		login.findViewById(R.id.signin).performClick();
		host.follow();
		assertEquals(LTLoginActivity.class, host.current.getClass());
		assertEquals("Authentication Failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailInUseIsRefused() {
		signUp(new LockTalkHost(), "ann@example.com", "secret1");
		otherDevice();
		Activity again = signUp(new LockTalkHost(), "Ann@Example.com", "secret2");
		assertEquals(LTSignUpActivity.class, again.getClass());
		assertEquals("Email in use or invalid format", ShadowToast.getTextOfLatestToast());
	}

	/** From the start, opens the sign-up form, fills it in, confirms, and follows the app until it leaves the form or says why not. */
	static Activity signUp(LockTalkHost host, String email, String password) {
		host.start().findViewById(R.id.signup).performClick();
		Activity form = host.follow();
		type(form, R.id.edt_firstname, "Ann");
		type(form, R.id.edt_lastname, "Lee");
		type(form, R.id.edt_email, email);
		type(form, R.id.edt_password, password);
		type(form, R.id.edt_repassword, password);
		form.findViewById(R.id.tv_comfirm).performClick();
		for (int i = 0; i < 100 && host.current == form && ShadowToast.getLatestToast() == null; i++)
			host.follow();
		return host.current;
	}

	/** The stored identity is the device's: without it the app starts logged out. */
	static void otherDevice() {
		RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
