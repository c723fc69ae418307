/*
 * Base class that every test here extends. It serves DLService binds before each test, starts
 * MainActivity through its full setup and collects the engine calls that the app logs under the
 * tag engine.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app started as Android starts it, and what reached the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The host's part: as Android would, a bind to DLService reaches a DLService. */
	@Before
	public void serveDownloaderBinds() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DLService.class),
				Robolectric.setupService(DLService.class).onBind(null));
	}

	static ActivityController<MainActivity> start() {
		// setup runs create, start, postCreate, resume and visible, so the activity is on screen
		// when a test gets it.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static List<String> engine() {
		List<String> calls = new ArrayList<>();
		// Each engine call is one log message under the tag engine, in call order; only the
		// message text is kept.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) calls.add(item.msg);
		return calls;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// The loop runs at most 250 rounds of 20 ms, about five seconds, before the assertion
		// fails with the description.
		for (int i = 0; i < 250 && !met; i++) {
			Thread.sleep(20);
			idle();
			met = condition.getAsBoolean();
		}
		assertTrue(what, met);
	}

	static void awaitEngine(String call) throws InterruptedException {
		// The description lists the calls seen so far, so a failure shows what arrived instead.
		await(call + " in " + engine(), () -> engine().contains(call));
	}
}
