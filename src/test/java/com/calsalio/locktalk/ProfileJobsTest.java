/*
 * Tests the profile screen end to end on a LockTalkHost. In each test, profile() signs a new user
 * up from the login screen and opens the profile from drawer item 0, then the test taps views and
 * checks what the screen and the service binder show. Engine.reset runs before every test, so the
 * servers hold no account left over from an earlier test. save taps the action bar's save button
 * and then idles, so the checks after it see the round trip already finished. The view helpers
 * text, click, picture and assertRed come from AccountJobsTest.
 */
package com.calsalio.locktalk;

import static com.calsalio.locktalk.AccountJobsTest.assertRed;
import static com.calsalio.locktalk.AccountJobsTest.click;
import static com.calsalio.locktalk.AccountJobsTest.picture;
import static com.calsalio.locktalk.AccountJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.calsalio.locktalk.profile.LTEulaActivity;
import com.calsalio.locktalk.profile.LTProfileActivity;
import com.calsalio.locktalk.profile.settings.LTSettingsActivity;
import com.calsalio.locktalk.service.LTService;
import com.calsalio.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The profile jobs through the screens, signed up from the app's start: see and edit the profile,
 * change and remove the photo, the push-preview setting, the EULA, and the connection bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host and
	 * activity stack.
	 */
	private final LockTalkHost host = new LockTalkHost();

	@Before
	public void emptyServers() {
		Engine.reset();
	}

	@Test
	public void profileShowsNameEmailAndPin() {
		Activity profile = profile();
		String name = text(profile, R.id.tv_first_name) + " " + text(profile, R.id.tv_last_name);
		assertEquals("Ann Lee", name.trim());
		assertEquals("ann@example.com", text(profile, R.id.tv_email));
		// The PIN on screen must equal the one the bound service reports for the signed-in user.
		assertEquals(((AROFragmentActivity) profile).binder.AROServerConnection_SelfPin(), text(profile, R.id.tv_pin));
	}

	@Test
	public void editedWorkTitleAndPhoneComeBackFromTheFeed() {
		Activity profile = profile();
		// Edit mode is entered through the options menu, and the edit fields are typed into only
		// after that.
		shadowOf(profile).clickMenuItem(R.id.edit);
		host.type(R.id.edt_work, "Acme");
		host.type(R.id.edt_title, "Engineer");
		host.type(R.id.edt_phone, "555 0100");
		save(profile);
		assertShowsWork(profile);
		// A second device logs into the same account, so the values it shows can only have come
		// back from the servers, not from this device's memory.
		LockTalkHost other = LockTalkHost.otherDevice();
		AccountJobsTest.logIn(other, "ann@example.com", "secret1");
		assertShowsWork(other.drawer(0));
	}

	@Test
	public void photoIsChangedThenRemoved() throws Exception {
		Activity profile = profile();
		shadowOf(profile).clickMenuItem(R.id.edit);
		profile.findViewById(R.id.tv_update_image).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.tv_attach_new);
		host.takePhoto(Color.RED);
		save(profile);
		LTService.LTServiceBinder binder = ((AROFragmentActivity) profile).binder;
		// The upload finishes after save returns, so the test waits until the service holds a
		// picture for the user before it reads the picture's timestamp.
		host.idleUntil(() -> binder.getPictureForUser(binder.getUserId()) != null);
		long uploaded = binder.getPictureForUser(binder.getUserId()).timestamp;
		shadowOf(profile).clickMenuItem(R.id.edit);
		save(profile);
		// The pause gives any second upload time to arrive with a later timestamp, so an unchanged
		// timestamp shows that no upload took place.
		Thread.sleep(1000);
		host.idle();
		assertEquals("a save of text alone uploads no picture", uploaded, binder.getPictureForUser(binder.getUserId()).timestamp);
		host.pressBack();
		// Reopening the profile from the drawer builds the screen again, so the red picture is
		// read from stored data and not from the edit session.
		profile = host.drawer(0);
		assertRed(picture(profile));

		shadowOf(profile).clickMenuItem(R.id.edit);
		assertTrue(profile.findViewById(R.id.tv_remove_image).isShown());
		profile.findViewById(R.id.tv_remove_image).performClick();
		// Removing the photo has to be confirmed in a dialog before save sends the change.
		click(ShadowDialog.getLatestDialog(), R.id.tv_update);
		save(profile);
		assertPlaceholder(profile);
		host.pressBack();
		assertPlaceholder(host.drawer(0));
	}

	@Test
	public void senderPreviewSettingIsWrittenAndReadBack() {
		profile().findViewById(R.id.tv_settings).performClick();
		Activity settings = host.follow();
		Switch preview = (Switch) settings.findViewById(R.id.push_notification_toggle);
		// A new account starts with preview on. The loader being gone shows that the setting was
		// loaded before the tap.
		assertTrue(preview.isChecked());
		assertEquals(View.GONE, settings.findViewById(R.id.loader_rl).getVisibility());
		preview.performClick();
		host.idle();
		assertFalse(preview.isChecked());
		assertTrue(preview.isShown());
		assertEquals(View.GONE, settings.findViewById(R.id.pb_loading).getVisibility());

		host.pressBack().findViewById(R.id.tv_settings).performClick();
		Activity again = host.follow();
		assertEquals(LTSettingsActivity.class, again.getClass());
		assertFalse(((Switch) again.findViewById(R.id.push_notification_toggle)).isChecked());
		// rotate recreates the activity. After that, the loader must not be left showing and the
		// switch must still read off.
		again = host.rotate();
		assertEquals(View.GONE, again.findViewById(R.id.loader_rl).getVisibility());
		assertFalse(((Switch) again.findViewById(R.id.push_notification_toggle)).isChecked());
	}

	@Test
	public void privacyEntryOpensTheEulaPage() {
		profile().findViewById(R.id.tv_privacy).performClick();
		Activity eula = host.follow();
		assertEquals(LTEulaActivity.class, eula.getClass());
		assertEquals("https://web.sample-server.example/eula_plain.html", shadowOf((WebView) eula.findViewById(R.id.signup_eula_webview)).getLastLoadedUrl());
	}

	@Test
	public void connectionBarFollowsTheServiceLevels() {
		Activity profile = profile();
		View bar = profile.findViewById(R.id.rl_status_bar);
		assertEquals(View.GONE, bar.getVisibility());

		// A connectivity broadcast with EXTRA_NO_CONNECTIVITY set turns the bar red. Change
		// password is disabled while there is no connection.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		host.idle();
		assertBar(profile, R.color.red, "No connection available");
		assertFalse(profile.findViewById(R.id.tv_chg_pass).isEnabled());

		profile.findViewById(R.id.tv_settings).performClick();
		assertBar(host.follow(), R.color.red, "No connection available");
		host.pressBack();

		// A broadcast without that extra starts a reconnect. The loop runs main-looper tasks one
		// at a time so the short-lived orange Connecting state is seen before a full idle passes
		// it. The loop stops when that text appears or when the looper has nothing left to run.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		while (!text(profile, R.id.tv_status_message).startsWith("Connecting") && !shadowOf(Looper.getMainLooper()).isIdle())
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertBar(profile, R.color.orange, "Connecting to LockTalk Network");
		host.idle();
		// One more second of clock runs any hide that was posted after connecting. The message
		// still reads Connected! while the bar itself is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Connected!", text(profile, R.id.tv_status_message));
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(profile.findViewById(R.id.tv_chg_pass).isEnabled());

		profile.findViewById(R.id.tv_settings).performClick();
		// A screen opened after reconnecting starts with its bar hidden.
		assertEquals(View.GONE, host.follow().findViewById(R.id.rl_status_bar).getVisibility());
	}

	/** Signs up from the app's start and opens the profile from the conversation screen's drawer. */
	private Activity profile() {
		host.signUp("Ann", "Lee", "ann@example.com", "secret1");
		Activity profile = host.drawer(0);
		assertEquals(LTProfileActivity.class, profile.getClass());
		return profile;
	}

	private void save(Activity profile) {
		// The save button sits in the action bar's custom view, not in the activity's content, so
		// it is looked up there.
		profile.getActionBar().getCustomView().findViewById(R.id.ll_save).performClick();
		host.idle();
	}

	private static void assertShowsWork(Activity profile) {
		assertEquals("Acme", ((EditText) profile.findViewById(R.id.edt_work)).getText().toString());
		assertEquals("Engineer", ((EditText) profile.findViewById(R.id.edt_title)).getText().toString());
		assertEquals("555 0100", ((EditText) profile.findViewById(R.id.edt_phone)).getText().toString());
	}

	private static boolean placeholder(Activity profile) {
		// The placeholder is recognised by the resource id the shadow records for a drawable made
		// from a resource. The photo shown in the earlier check is not that drawable.
		return shadowOf(((ImageView) profile.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId() == R.drawable.image_holder;
	}

	private static void assertPlaceholder(Activity profile) {
		assertTrue(placeholder(profile));
	}

	private static void assertBar(Activity screen, int colour, String message) {
		View bar = screen.findViewById(R.id.rl_status_bar);
		assertTrue(bar.isShown());
		// The bar's background must be a ColorDrawable, and its colour is compared with the
		// resolved resource colour.
		assertEquals(screen.getResources().getColor(colour), ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(message, text(screen, R.id.tv_status_message));
	}
}
