package com.calsalio.locktalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calsalio.locktalk.service.LTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Android does for the app, and no more: creates LTService, hands its
 * binder to bindService, launches activities and lets the main looper run.
 */
public class LockTalkHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final LTService service = Robolectric.buildService(LTService.class).create().get();
	public Activity current;
	private ActivityController<? extends Activity> controller;

	public LockTalkHost() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LTService.class), service.onBind(null));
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
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))
				continue;
			if (current.isFinishing())
				controller.pause().stop().destroy();
			else
				controller.pause().stop();
			open(next);
			idle();
		}
		return current;
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		current = controller.get();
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
