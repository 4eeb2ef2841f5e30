package com.calsalio.locktalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import com.calsalio.locktalk.service.LTService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Does the host's part that Android does for the app, and no more: creates LTService, hands its
 * binder to bindService, launches activities and lets the main looper run.
 */
public class LockTalkHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final LTService service = Robolectric.buildService(LTService.class).create().get();
	public Activity current;
	private ActivityController<? extends Activity> controller;
	/** The task's activities, the current one on top, as Android keeps them for back and results. */
	private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<ActivityController<? extends Activity>>();

	private final IBinder binder = service.onBind(null);

	public LockTalkHost() {
		bindHere();
	}

	/** A second host in the same JVM is a second device: each host's screens bind its own service. */
	private void bindHere() {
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
		while ((next = shadowOf(app).getNextStartedActivity()) != null || current.isFinishing() && task.size() > 1) {
			if (next == null) {
				back();
			} else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				continue;
			} else {
				if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
					while (task.size() > 1)
						task.pop().pause().stop().destroy();
				if (current.isFinishing())
					task.pop().pause().stop().destroy();
				else
					controller.pause().stop();
				open(next);
			}
			idle();
		}
		return current;
	}

	/** Presses Back on the current screen and follows what it leads to. */
	public Activity pressBack() {
		current.onBackPressed();
		return follow();
	}

	/** Logs out as the user does: drawer, Profile, Logout, "Yes" (push kept). Ends on the login screen. */
	public Activity logout() {
		((ListView) current.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		follow().findViewById(R.id.tv_logout).performClick();
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_yes).performClick();
		return follow();
	}

	/** Closes the finished top screen and brings back the one below it, with its result if it asked for one. */
	private void back() {
		Activity done = task.pop().pause().stop().destroy().get();
		controller = task.peek();
		current = controller.get();
		bindHere();
		controller.restart();
		Object asked = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, done.getIntent()));
		if (ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0)
			shadowOf(current).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		controller.resume();
	}

	private void open(Intent intent) {
		bindHere();
		controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		current = controller.get();
		task.push(controller);
	}

	/** Lets posted work and the engine's threads run until nothing is left for a while. */
	public void idle() {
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
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
