/*
 * Plays the device for the tests. Each host creates one LTService and registers its binder with
 * the shadow application, so every activity's bindService gets that binder. It also keeps a task
 * stack of ActivityControllers that follow drives: follow runs the main looper through idle, opens
 * each in-package activity the app started, pops finished ones through back with their results,
 * and repeats until nothing is pending. The user steps press views and then call follow, until or
 * idleUntil to wait for the app's response.
 */
package com.calsalio.locktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calsalio.locktalk.service.LTService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Does the host's part that Android does for the app, and no more: creates LTService, hands its
 * binder to bindService, launches activities and lets the main looper run. The user's steps the
 * tests share (sign up, log in, type, tap, the drawer, the camera app's answer) drive its screens.
 */
public class LockTalkHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One service instance per host. Its binder is fetched once below and handed to every bind.
	 */
	public final LTService service = Robolectric.buildService(LTService.class).create().get();
	/**
	 * current is the top controller's activity and controller is that top controller; open, back
	 * and rotate keep both in step with task.
	 */
	public Activity current;
	private ActivityController<? extends Activity> controller;
	/** The task's activities, the current one on top, as Android keeps them for back and results. */
	private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<ActivityController<? extends Activity>>();

	/**
	 * Field initializers run in order, so service already exists here.
	 */
	private final IBinder binder = service.onBind(null);

	public LockTalkHost() {
		bindHere();
	}

	/** The stored identity is the device's: cleared, the next host is a second device that starts logged out. */
	public static LockTalkHost otherDevice() {
		// Every host shares the same application, so clearing this file also affects any earlier
		// host.
		RuntimeEnvironment.getApplication().getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		return new LockTalkHost();
	}

	/** A second host in the same JVM is a second device: each host's screens bind its own service. */
	private void bindHere() {
		// The registration is per application, so it is repeated before each screen opens or
		// resumes, in case another host has registered its own binder since.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LTService.class), binder);
	}

	/** Starts the launcher activity as the home screen would, and follows what it opens. */
	public Activity start() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity launch(Intent intent) {
		open(intent);
		return follow();
	}

	/** Runs the main looper until the engine is quiet, opening each activity that is started. */
	public Activity follow() {
		idle();
		Intent next;
		// Loops while an activity has been started, or while the top screen is finishing and has
		// another below it. A finishing root screen is left as current.
		while ((next = shadowOf(app).getNextStartedActivity()) != null || current.isFinishing() && task.size() > 1) {
			if (next == null) {
				back();
			} else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				continue;
			} else {
				if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
					while (task.size() > 1)
						task.pop().pause().stop().destroy();
				// A screen that finished while starting the next is destroyed and leaves the
				// stack. Otherwise it is only paused and stopped, staying below the new screen for
				// Back.
				if (current.isFinishing())
					task.pop().pause().stop().destroy();
				else
					controller.pause().stop();
				open(next);
			}
			// Idling after each step lets the new screen's startup run before the next started
			// intent is checked.
			idle();
		}
		return current;
	}

	/** Turns the device: the current screen is recreated, as Android does on a configuration change. */
	public Activity rotate() {
		// recreate keeps the controller but returns a new activity instance, so current must be
		// read again. This uses idle, not follow, so a pending camera intent stays queued for
		// takePhoto.
		current = controller.recreate().get();
		idle();
		return current;
	}

	/** Presses Back on the current screen and follows what it leads to. */
	public Activity pressBack() {
		current.onBackPressed();
		return follow();
	}

	/** Logs out as the user does: drawer, Profile, Logout, "Yes" (push kept). Ends on the login screen. */
	public Activity logout() {
		drawer(0).findViewById(R.id.tv_logout).performClick();
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_yes).performClick();
		return follow();
	}

	/** Taps the conversation screen's drawer entry at position and follows what it opens. */
	public Activity drawer(int position) {
		((ListView) current.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		return follow();
	}

	/** From the login screen (the start when nothing is open yet): opens the sign-up form and fills in the name, email and password twice. */
	public Activity fillSignUp(String first, String last, String email, String password) {
		(current == null ? start() : current).findViewById(R.id.signup).performClick();
		follow();
		type(R.id.edt_firstname, first);
		type(R.id.edt_lastname, last);
		type(R.id.edt_email, email);
		type(R.id.edt_password, password);
		type(R.id.edt_repassword, password);
		return current;
	}

	/** Confirms the sign-up form and follows the app until it leaves the form or says in a toast why not. */
	public Activity confirmSignUp() {
		Activity form = current;
		// Toasts are counted before the tap so that only a new toast ends the wait.
		int toasts = ShadowToast.shownToastCount();
		form.findViewById(R.id.tv_comfirm).performClick();
		// Waits with until because the sign-up answer may arrive from other threads after more
		// than one idle.
		return until(() -> current != form || ShadowToast.shownToastCount() > toasts);
	}

	/** From the login screen (the start when nothing is open yet): fills in the sign-up form and confirms it. */
	public Activity signUp(String first, String last, String email, String password) {
		fillSignUp(first, last, email, password);
		return confirmSignUp();
	}

	/** On the login screen: types the email and password, taps sign in and follows the app. */
	public Activity logIn(String email, String password) {
		type(R.id.email, email);
		type(R.id.password, password);
		current.findViewById(R.id.signin).performClick();
		return follow();
	}

	/** Types the text into the current screen's field. */
	public void type(int id, CharSequence text) {
		((EditText) current.findViewById(id)).setText(text);
	}

	/** A finger down and up on the view. */
	public void tap(View v) {
		// Both events are at (0,0) with the current uptime and no looper time between them, so
		// they form a tap, not a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** A finger held on the view until its long-press colour fade ends, then lifted. */
	public void longPress(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Advances the main looper 600 ms while the finger is down, then another 600 ms after
		// lifting so work posted on release also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** On the sign-up form: the picture caption, the dialog's "take new" and the camera's photo; waits until the form shows it. */
	public void signUpPhoto(int colour) {
		Activity form = current;
		form.findViewById(R.id.tv_picture_caption).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_attach_new).performClick();
		takePhoto(colour);
		idleUntil(() -> form.findViewById(R.id.tv_picture_caption).getVisibility() == View.GONE);
	}

	/** Plays the camera app the current screen started: writes a photo of one colour where it asked and answers OK. */
	public void takePhoto(int colour) {
		// Must run before anything calls follow, which would consume and drop this camera intent.
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT is the file Uri the screen chose. Its directory may not exist yet, hence
		// mkdirs.
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		// Builds a 64 by 48 image filled with the colour and writes it as a JPEG.
		BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				photo.setRGB(x, y, colour);
		try {
			ImageIO.write(photo, "jpg", file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Answers RESULT_OK with no data intent, so the screen has to read the file it named in
		// EXTRA_OUTPUT.
		shadowOf(current).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Follows the app until the condition holds (engine threads and HTTP calls included), for at most 10 s. */
	public Activity until(BooleanSupplier done) {
		// Each round calls follow, so screens started in the meantime are opened. The 10000 ms
		// limit is wall-clock time because the work may run on other threads.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); follow())
			assertTrue("timed out on " + current.getClass().getSimpleName(), System.currentTimeMillis() < end);
		return current;
	}

	/** Lets the app run, opening nothing it starts, until the condition holds (at most 100 rounds). */
	public void idleUntil(BooleanSupplier done) {
		// Unlike until, only idle runs, so started intents stay queued, for example the camera
		// intent that takePhoto reads.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			idle();
		assertTrue("waited in vain", done.getAsBoolean());
	}

	/** Closes the finished top screen and brings back the one below it, with its result if it asked for one. */
	private void back() {
		// The finished top screen is destroyed. The one below becomes current, rebinds in case
		// another host registered since, and restarts.
		Activity done = task.pop().pause().stop().destroy().get();
		controller = task.peek();
		current = controller.get();
		bindHere();
		controller.restart();
		// Asks the shadow instrumentation, by reflection, for the request code that the finished
		// screen's intent was started with.
		Object asked = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, done.getIntent()));
		// A negative request code means the screen was started without asking for a result, so
		// nothing is delivered.
		if (ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0)
			shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Resumed only after the result is delivered, matching Android's order of onActivityResult
		// before onResume.
		controller.resume();
	}

	private void open(Intent intent) {
		bindHere();
		// setup takes the activity through create, start and resume and makes it visible, so the
		// screen is live when it is pushed.
		controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		current = controller.get();
		task.push(controller);
	}

	/** Lets posted work and the engine's threads run until nothing is left for a while. */
	public void idle() {
		// Stops after five passes in a row find the main looper idle, and any busy pass resets the
		// count. The 20 ms sleeps give other threads time to post work, so even an empty queue
		// takes at least 100 ms.
		for (int quiet = 0; quiet < 5; ) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Loads the class named by the intent's component.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
