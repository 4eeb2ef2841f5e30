/*
 * Drives the app's account screens under Robolectric through LockTalkHost: sign-up with optional
 * fields and a photo, form validation, logging in on a second device, starting while logged in,
 * both logout answers, and password changes. Later steps wait on what earlier ones stored, so each
 * test reads as one user session. A second device comes from LockTalkHost.otherDevice, which
 * clears the stored identity so the next start lands on the login screen. The helpers at the
 * bottom read views, dialogs and the app's shared preferences.
 */
package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
	public void signUpStoresTheOptionalFieldsAndPhotoAndShowsThePinOnce() {
		LockTalkHost host = new LockTalkHost();
		// with the space a keyboard's word completion leaves: the form trims it
		host.fillSignUp("Ann", "Lee", "ann@example.com ", "secret1");
		host.type(R.id.edt_work, "Acme");
		host.type(R.id.edt_title, "Engineer");
		host.type(R.id.edt_phone, "555 0100");
		// Opens the picture dialog and chooses a new photo, which starts the camera intent that
		// takePhoto answers later.
		host.current.findViewById(R.id.tv_picture_caption).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_attach_new).performClick();
		// Recreates the form while the camera request is still outstanding, so the photo has to
		// reach the new instance, turned.
		Activity turned = host.rotate();
		host.takePhoto(Color.RED);
		// The caption hides once the form has the picture. idleUntil waits without opening
		// anything that was started.
		host.idleUntil(() -> turned.findViewById(R.id.tv_picture_caption).getVisibility() == View.GONE);
		Activity conversations = host.confirmSignUp();

		Dialog pin = ShadowDialog.getLatestDialog();
		// The PIN dialog shown after sign-up must display the binder's own PIN, which is six
		// characters long.
		String myPin = ((AROFragmentActivity) conversations).binder.AROServerConnection_SelfPin();
		assertEquals(6, myPin.length());
		assertEquals(myPin, text(pin, R.id.tv_pin));
		click(pin, R.id.tv_okay);

		// Drawer position 0 opens the profile screen.
		Activity profile = host.drawer(0);
		assertEquals("Acme", text(profile, R.id.edt_work));
		assertEquals("Engineer", text(profile, R.id.edt_title));
		assertEquals("555 0100", text(profile, R.id.edt_phone));
		// The profile shows the red photo taken across the rotation.
		assertRed(picture(profile));
		host.pressBack();
		// Going back must not show the PIN dialog again: among all dialogs shown in this test,
		// exactly one has a tv_pin view.
		int pins = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			pins += d.findViewById(R.id.tv_pin) != null ? 1 : 0;
		assertEquals(1, pins);
	}

	@Test
	public void signUpFormSaysWhatIsWrong() {
		LockTalkHost host = new LockTalkHost();
		// Each step fixes one error and exposes the next. The repeated password stays "secret1",
		// so "sec ret1" fails on spaces, "sec1" fails on length (4 < 6), and "secret2" fails the
		// match.
		Activity form = host.fillSignUp("Ann", "", "ann@example.com", "secret1");
		assertEquals("You must include a first and last name", confirm(host, form));
		host.type(R.id.edt_lastname, "Lee");
		host.type(R.id.edt_email, "ann@example");
		assertEquals("You must include a valid email", confirm(host, form));
		host.type(R.id.edt_email, "ann@example.com");
		host.type(R.id.edt_password, "sec ret1");
		assertEquals("Your password cannot contain spaces", confirm(host, form));
		host.type(R.id.edt_password, "sec1");
		assertEquals("Your password must be at least 6 characters", confirm(host, form));
		host.type(R.id.edt_password, "secret2");
		assertEquals("Your password does not match.", confirm(host, form));
		// No attempt left the form: its loading overlay is hidden and it is still the current
		// screen.
		assertEquals(View.GONE, form.findViewById(R.id.rl_loading).getVisibility());
		assertEquals(LTSignUpActivity.class, host.current.getClass());
	}

	@Test
	public void logInOpensTheConversationsConnected() {
		new LockTalkHost().signUp("Ann", "Lee", "ann@example.com", "secret1");
		// Logs in from a second device, whose cleared preferences make the start land on the login
		// screen.
		Activity conversations = logIn(LockTalkHost.otherDevice(), "ann@example.com", "secret1");
		assertEquals(LTConversationActivity.class, conversations.getClass());
		assertEquals(LTGlobalVariable.CONNECTION_ONLINE, ((AROFragmentActivity) conversations).binder.getConnectionStatus());
		// The status bar reads Connected! on the app's green.
		assertEquals("Connected!", text(conversations, R.id.tv_status_message));
		assertEquals(conversations.getResources().getColor(R.color.green),
				((ColorDrawable) conversations.findViewById(R.id.rl_status_bar).getBackground()).getColor());
		// The login screen stored the trimmed email it signed in with.
		assertEquals("ann@example.com", prefs().getString(LTGlobalVariable.PROPERTY_PREV_LOGIN, null));
	}

	@Test
	public void startWhileLoggedInSkipsTheLogin() {
		new LockTalkHost().signUp("Ann", "Lee", "ann@example.com", "secret1");
		// A fresh host in the same JVM shares the preferences left by sign-up, so its start skips
		// straight to the conversations.
		Activity first = new LockTalkHost().start();
		assertEquals(LTConversationActivity.class, first.getClass());
		assertEquals(LTGlobalVariable.CONNECTION_ONLINE, ((AROFragmentActivity) first).binder.getConnectionStatus());
		assertNotNull(((AROFragmentActivity) first).binder.getFeedId());
	}

	@Test
	public void logOutKeepingPush() {
		LockTalkHost host = new LockTalkHost();
		Activity profile = profile(host);
		// Sign-up left one push token, and answering yes keeps it.
		assertEquals(1, Engine.pushTokens("ann@example.com"));
		logOut(host, profile, R.id.tv_yes);
		assertEquals(1, Engine.pushTokens("ann@example.com"));
	}

	@Test
	public void logOutUnregisteringPush() {
		LockTalkHost host = new LockTalkHost();
		// Answering no leaves no push token for the account.
		logOut(host, profile(host), R.id.tv_no);
		assertEquals(0, Engine.pushTokens("ann@example.com"));
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		LockTalkHost host = new LockTalkHost();
		// with the space a keyboard's word completion leaves: the dialog trims it
		changePassword(profile(host), "secret1", "secret9 ");
		host.idle();
		assertEquals("Password Change Succeeded", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
		LockTalkHost next = LockTalkHost.otherDevice();
		// The old password is refused: the screen stays on login and shows the failure toast.
		assertEquals(LTLoginActivity.class, logIn(next, "ann@example.com", "secret1").getClass());
		assertEquals("Authentication Failed.", ShadowToast.getTextOfLatestToast());
		// The trimmed new password logs in on the same second device.
		assertEquals(LTConversationActivity.class, logIn(next, "ann@example.com", "secret9").getClass());
	}

	@Test
	public void wrongCurrentPasswordChangesNothing() {
		LockTalkHost host = new LockTalkHost();
		// The current password given is wrong, so the failure dialog appears and the old password
		// still logs in.
		changePassword(profile(host), "secret2", "secret9");
		host.idle();
		assertEquals("Password Change Failed", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
		assertEquals(LTConversationActivity.class, logIn(LockTalkHost.otherDevice(), "ann@example.com", "secret1").getClass());
	}

	private static void changePassword(Activity profile, String current, String changed) {
		// Fills the dialog's current, new and repeated-new fields and submits. Callers idle
		// afterwards so the answer can arrive.
		profile.findViewById(R.id.tv_chg_pass).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edt_curr_pass)).setText(current);
		((EditText) d.findViewById(R.id.edt_new_pass)).setText(changed);
		((EditText) d.findViewById(R.id.edt_new_re_pass)).setText(changed);
		click(d, R.id.btn_submit);
	}

	/** Signs Ann up from the app's start and opens her profile from the drawer. */
	private static Activity profile(LockTalkHost host) {
		host.signUp("Ann", "Lee", "ann@example.com", "secret1");
		return host.drawer(0);
	}

	/** Logout on the profile, answering the push question with the given button: this device and the next start logged out. */
	private static void logOut(LockTalkHost host, Activity profile, int answer) {
		profile.findViewById(R.id.tv_logout).performClick();
		click(ShadowDialog.getLatestDialog(), answer);
		assertEquals(LTLoginActivity.class, host.follow().getClass());
		// The pKey, cert and device_id entries must all be gone from the preferences.
		assertNull(prefs().getString("pKey", null));
		assertNull(prefs().getString("cert", null));
		assertNull(prefs().getString("device_id", null));
		assertEquals(LTLoginActivity.class, LockTalkHost.otherDevice().start().getClass());
	}

	/** From the app's start (the login screen when logged out), signs in and follows the app. */
	static Activity logIn(LockTalkHost host, String email, String password) {
		Activity login = host.start();
		// When the start already skipped the login screen because an identity is still stored, the
		// screen reached is returned without signing in.
		if (host.current.getClass() != LTLoginActivity.class)
			return login;
		return host.logIn(email, password);
	}

	private static String confirm(LockTalkHost host, Activity form) {
		// Toasts are reset first, so the latest toast text belongs to this tap.
		ShadowToast.reset();
		form.findViewById(R.id.tv_comfirm).performClick();
		host.follow();
		return ShadowToast.getTextOfLatestToast();
	}

	static Bitmap picture(Activity a) {
		// Assumes iv_image holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
	}

	/** A JPEG of a red photo: red, give or take its compression. */
	static void assertRed(Bitmap shown) {
		// Only the centre pixel is checked: red must be above 240 and green and blue below 16. The
		// pixel's hex value labels a failure.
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
		// The same preferences file the activities use, reached through the Robolectric
		// application.
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
}
