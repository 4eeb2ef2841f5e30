package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.login.LTSignUpActivity;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The account jobs from the app's start, through its screens: sign up, log in, start while logged
 * in, log out both ways, change the password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
	@Before
	public void emptyServers() {
		Engine.reset();
	}

	@Test
	public void signUpStoresTheOptionalFieldsAndPhotoAndShowsThePinOnce() throws Exception {
		LockTalkHost host = new LockTalkHost();
		host.start().findViewById(R.id.signup).performClick();
		Activity form = host.follow();
		SignInRulesTest.type(form, R.id.edt_firstname, "Ann");
		SignInRulesTest.type(form, R.id.edt_lastname, "Lee");
		// with the space a keyboard's word completion leaves: the form trims it
		SignInRulesTest.type(form, R.id.edt_email, "ann@example.com ");
		SignInRulesTest.type(form, R.id.edt_password, "secret1");
		SignInRulesTest.type(form, R.id.edt_repassword, "secret1");
		SignInRulesTest.type(form, R.id.edt_work, "Acme");
		SignInRulesTest.type(form, R.id.edt_title, "Engineer");
		SignInRulesTest.type(form, R.id.edt_phone, "555 0100");
		form.findViewById(R.id.tv_picture_caption).performClick();
		takePhoto(form, Color.RED);
		for (int i = 0; i < 100 && form.findViewById(R.id.tv_picture_caption).getVisibility() != View.GONE; i++)
			host.idle();
		form.findViewById(R.id.tv_comfirm).performClick();
		for (int i = 0; i < 100 && host.current.getClass() != LTConversationActivity.class; i++)
			host.follow();
		Activity conversations = host.current;

		Dialog pin = ShadowDialog.getLatestDialog();
		String myPin = ((AROFragmentActivity) conversations).binder.AROServerConnection_SelfPin();
		assertEquals(6, myPin.length());
		assertEquals(myPin, text(pin, R.id.tv_pin));
		click(pin, R.id.tv_okay);

		Activity profile = ScreensTest.drawer(host, conversations, 0);
		assertEquals("Acme", text(profile, R.id.edt_work));
		assertEquals("Engineer", text(profile, R.id.edt_title));
		assertEquals("555 0100", text(profile, R.id.edt_phone));
		assertRed(picture(profile));
		host.pressBack();
		int pins = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			pins += d.findViewById(R.id.tv_pin) != null ? 1 : 0;
		assertEquals(1, pins);
	}

	@Test
	public void signUpFormSaysWhatIsWrong() {
		LockTalkHost host = new LockTalkHost();
		host.start().findViewById(R.id.signup).performClick();
		Activity form = host.follow();
		SignInRulesTest.type(form, R.id.edt_firstname, "Ann");
		SignInRulesTest.type(form, R.id.edt_email, "ann@example.com");
		SignInRulesTest.type(form, R.id.edt_password, "secret1");
		SignInRulesTest.type(form, R.id.edt_repassword, "secret1");
		assertEquals("You must include a first and last name", confirm(host, form));
		SignInRulesTest.type(form, R.id.edt_lastname, "Lee");
		SignInRulesTest.type(form, R.id.edt_email, "ann@example");
		assertEquals("You must include a valid email", confirm(host, form));
		SignInRulesTest.type(form, R.id.edt_email, "ann@example.com");
		SignInRulesTest.type(form, R.id.edt_password, "sec ret1");
		assertEquals("Your password cannot contain spaces", confirm(host, form));
		SignInRulesTest.type(form, R.id.edt_password, "sec1");
		assertEquals("Your password must be at least 6 characters", confirm(host, form));
		SignInRulesTest.type(form, R.id.edt_password, "secret2");
		assertEquals("Your password does not match.", confirm(host, form));
		assertEquals(View.GONE, form.findViewById(R.id.rl_loading).getVisibility());
		assertEquals(LTSignUpActivity.class, host.current.getClass());
	}

	@Test
	public void logInOpensTheConversationsConnected() {
		SignInRulesTest.signUp(new LockTalkHost(), "ann@example.com", "secret1");
		SignInRulesTest.otherDevice();
		Activity conversations = logIn(new LockTalkHost(), "ann@example.com", "secret1");
		assertEquals(LTConversationActivity.class, conversations.getClass());
		assertEquals(LTGlobalVariable.CONNECTION_ONLINE, ((AROFragmentActivity) conversations).binder.getConnectionStatus());
		assertEquals("Connected!", text(conversations, R.id.tv_status_message));
		assertEquals(conversations.getResources().getColor(R.color.green),
				((ColorDrawable) conversations.findViewById(R.id.rl_status_bar).getBackground()).getColor());
		assertEquals("ann@example.com", prefs().getString(LTGlobalVariable.PROPERTY_PREV_LOGIN, null));
	}

	@Test
	public void startWhileLoggedInSkipsTheLogin() {
		SignInRulesTest.signUp(new LockTalkHost(), "ann@example.com", "secret1");
		Activity first = new LockTalkHost().start();
		assertEquals(LTConversationActivity.class, first.getClass());
		assertEquals(LTGlobalVariable.CONNECTION_ONLINE, ((AROFragmentActivity) first).binder.getConnectionStatus());
		assertNotNull(((AROFragmentActivity) first).binder.getFeedId());
	}

	@Test
	public void logOutKeepingPush() {
		LockTalkHost host = new LockTalkHost();
		Activity profile = ScreensTest.drawer(host, SignInRulesTest.signUp(host, "ann@example.com", "secret1"), 0);
		assertEquals(1, Engine.pushTokens("ann@example.com"));
		profile.findViewById(R.id.tv_logout).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.tv_yes);
		assertLoggedOut(host);
		assertEquals(1, Engine.pushTokens("ann@example.com"));
	}

	@Test
	public void logOutUnregisteringPush() {
		LockTalkHost host = new LockTalkHost();
		Activity profile = ScreensTest.drawer(host, SignInRulesTest.signUp(host, "ann@example.com", "secret1"), 0);
		profile.findViewById(R.id.tv_logout).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.tv_no);
		assertLoggedOut(host);
		assertEquals(0, Engine.pushTokens("ann@example.com"));
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		LockTalkHost host = new LockTalkHost();
		Activity profile = ScreensTest.drawer(host, SignInRulesTest.signUp(host, "ann@example.com", "secret1"), 0);
		changePassword(profile, "secret1", "secret9");
		host.idle();
		assertEquals("Password Change Succeeded", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
		SignInRulesTest.otherDevice();
		LockTalkHost next = new LockTalkHost();
		assertEquals(LTLoginActivity.class, logIn(next, "ann@example.com", "secret1").getClass());
		assertEquals("Authentication Failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(LTConversationActivity.class, logIn(next, "ann@example.com", "secret9").getClass());
	}

	@Test
	public void wrongCurrentPasswordChangesNothing() {
		LockTalkHost host = new LockTalkHost();
		Activity profile = ScreensTest.drawer(host, SignInRulesTest.signUp(host, "ann@example.com", "secret1"), 0);
		changePassword(profile, "secret2", "secret9");
		host.idle();
		assertEquals("Password Change Failed", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
		SignInRulesTest.otherDevice();
		assertEquals(LTConversationActivity.class, logIn(new LockTalkHost(), "ann@example.com", "secret1").getClass());
	}

	private static void changePassword(Activity profile, String current, String changed) {
		profile.findViewById(R.id.tv_chg_pass).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edt_curr_pass)).setText(current);
		((EditText) d.findViewById(R.id.edt_new_pass)).setText(changed);
		((EditText) d.findViewById(R.id.edt_new_re_pass)).setText(changed);
		click(d, R.id.btn_submit);
	}

	private static void assertLoggedOut(LockTalkHost host) {
		assertEquals(LTLoginActivity.class, host.follow().getClass());
		assertNull(prefs().getString("pKey", null));
		assertNull(prefs().getString("cert", null));
		assertNull(prefs().getString("device_id", null));
		SignInRulesTest.otherDevice();
		assertEquals(LTLoginActivity.class, new LockTalkHost().start().getClass());
	}

	/** From the app's start (the login screen when logged out), signs in and follows the app. */
	static Activity logIn(LockTalkHost host, String email, String password) {
		Activity login = host.start();
		if (host.current.getClass() != LTLoginActivity.class)
			return login;
		SignInRulesTest.type(login, R.id.email, email);
		SignInRulesTest.type(login, R.id.password, password);
		login.findViewById(R.id.signin).performClick();
		return host.follow();
	}

	private static String confirm(LockTalkHost host, Activity form) {
		ShadowToast.reset();
		form.findViewById(R.id.tv_comfirm).performClick();
		host.follow();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Plays the camera app: the dialog's camera entry asks for a photo; one is written where it asked and handed back. */
	static void takePhoto(Activity a, int colour) throws Exception {
		click(ShadowDialog.getLatestDialog(), R.id.tv_attach_new);
		Intent camera = shadowOf(a.getApplication()).peekNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static Bitmap picture(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
	}

	/** A JPEG of a red photo: red, give or take its compression. */
	static void assertRed(Bitmap shown) {
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
}
