/*
 * Tests the jobs MainActivity does without the engine's help, and reads what reached the engine
 * from the log. They cover lifecycle calls in order, and pad keys and joystick motion turned into
 * key bits, stick angles and stick states. They also cover the OK dialog and its answer, the
 * progress indicator, and the device facts and intents the engine asks for. Every test starts the
 * activity through AppTest.start and reads the static state through MainActivity's static getters.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The jobs that MainActivity does by itself, as Android and the engine call them. */
public class ActivityJobsTest extends AppTest {

	@Test
	public void lifecycleReachesTheEngine() {
		ActivityController<MainActivity> controller = start();
		// Clears the log so that only the calls caused by the lifecycle steps below are compared.
		ShadowLog.clear();
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(List.of("suspend()", "stoped()", "restart()", "started()", "resume()",
				"suspend()", "stoped()", "ApplicationDestroy()"), engine());
		// Destroying the activity also kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	static boolean key(MainActivity activity, int action, int code) {
		return activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void padKeysSetStateAndTriggerBits() {
		MainActivity activity = start().get();
		// A mapped pad key is consumed, so dispatchKeyEvent returns true, and its bit goes into
		// both the held state and the trigger.
		assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(MainActivity.KEY_BUTTON_A, MainActivity.getKeyState());
		assertEquals(MainActivity.KEY_BUTTON_A, MainActivity.getKeyTrigger());
		MainActivity.clearKeyTrigger();
		// A second press of A while it is still held adds no trigger bit: the trigger marks only a
		// change from up to down.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(0, MainActivity.getKeyTrigger());

		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		// After DPAD_UP goes down and up, the held state is back to A alone, but the trigger keeps
		// the UP bit until clearKeyTrigger.
		assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(MainActivity.KEY_BUTTON_A, MainActivity.getKeyState());
		assertEquals(MainActivity.KEY_DPAD_UP, MainActivity.getKeyTrigger());
		MainActivity.clearKeyTrigger();
		assertEquals(0, MainActivity.getKeyTrigger());

		// An unmapped key is not consumed (false) and leaves the held state alone.
		assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
		assertEquals(MainActivity.KEY_BUTTON_A, MainActivity.getKeyState());

		// Back reaches the engine as CallBackkey on the down event; the up event is consumed and
		// the activity keeps running.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertEquals("CallBackkey()", engine().get(engine().size() - 1));
		assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}

	/** A joystick event with the given axis, value pairs. */
	static MotionEvent pad(int action, float... axes) {
		PointerProperties[] properties = { new PointerProperties() };
		PointerCoords[] coords = { new PointerCoords() };
		// Axis ids come in as floats in the varargs, so each even slot is cast back to int before
		// its value is set.
		for (int i = 0; i < axes.length; i += 2) coords[0].setAxisValue((int) axes[i], axes[i + 1]);
		return MotionEvent.obtain(0, 0, action, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void padMotionSetsDpadBitsStickAnglesAndStates() {
		MainActivity activity = start().get();
		// Left stick (0, 1) gives 90 degrees and right stick (0, -1) gives 270, and each stick
		// state becomes 1.
		activity.onGenericMotionEvent(pad(MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, 0, MotionEvent.AXIS_Y, 1,
				MotionEvent.AXIS_RX, 0, MotionEvent.AXIS_RY, -1));
		assertEquals(90.0, MainActivity.getStick1Angle(), 1e-9);
		assertEquals(270.0, MainActivity.getStick2Angle(), 1e-9);
		assertEquals(1, MainActivity.getStickState1());
		assertEquals(1, MainActivity.getStickState2());

		// Hat x 1 and hat y -1 set RIGHT and UP together; the stick axes are 0 in this event, so
		// both stick states drop to 0.
		assertTrue(activity.onGenericMotionEvent(pad(MotionEvent.ACTION_MOVE, MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_HAT_Y, -1)));
		assertEquals(MainActivity.KEY_DPAD_RIGHT | MainActivity.KEY_DPAD_UP, MainActivity.getKeyState());
		assertEquals(MainActivity.KEY_DPAD_RIGHT | MainActivity.KEY_DPAD_UP, MainActivity.getKeyTrigger());
		assertEquals(0, MainActivity.getStickState1() + MainActivity.getStickState2());

		// X -1 gives 180 degrees, while RX 0.005 counts like 0 and leaves stick state 2 at 0; with
		// the hat back at 0, no key bit is held.
		activity.onGenericMotionEvent(pad(MotionEvent.ACTION_MOVE, MotionEvent.AXIS_X, -1, MotionEvent.AXIS_RX, 0.005f));
		assertEquals(0, MainActivity.getKeyState());
		assertEquals(180.0, MainActivity.getStick1Angle(), 1e-9);
		assertEquals(1, MainActivity.getStickState1());
		assertEquals(0, MainActivity.getStickState2());
	}

	@Test
	public void okDialogShowsOnceAndReportsOk() {
		start();
		MainActivity.createOKDialog("Saved", "OK");
		// This call comes while the first dialog is still up, and it shows nothing.
		MainActivity.createOKDialog("Again", "OK");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(MainActivity.isDialogVisible());
		// -1 means no answer yet; the positive button sets 1 once its click has run on the main
		// looper.
		assertEquals(-1, MainActivity.getDialogReturnVal());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, MainActivity.getDialogReturnVal());
		assertFalse(MainActivity.isDialogVisible());
	}

	@Test
	public void indicatorIsCentredShownHiddenAndRemoved() {
		start();
		// The size arguments do not place the bar: it is added to layout centred, and stays hidden
		// until startIndicator.
		MainActivity.createIndicator(10, 20, 1);
		assertTrue(MainActivity.isActiveIndicator());
		assertSame(MainActivity.layout, MainActivity.progBar.getParent());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) MainActivity.progBar.getLayoutParams()).gravity);
		assertEquals(View.GONE, MainActivity.progBar.getVisibility());
		MainActivity.startIndicator();
		assertEquals(View.VISIBLE, MainActivity.progBar.getVisibility());
		MainActivity.stopIndicator();
		assertEquals(View.GONE, MainActivity.progBar.getVisibility());
		View bar = MainActivity.progBar;
		MainActivity.deleteIndicator();
		assertFalse(MainActivity.isActiveIndicator());
		assertNull(bar.getParent());
	}

	@Test
	public void deviceFactsForTheEngine() {
		MainActivity activity = start().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", MainActivity.getAndroidID());
		// The hash is String.hashCode of the same id.
		assertEquals("a1b2c3".hashCode(), MainActivity.getAndroidIDHash());
		assertEquals("en", MainActivity.getLanguage());
		assertEquals("1.0", MainActivity.getAppVersionName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(MainActivity.isMediaMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(MainActivity.isMediaMounted());
		// 1572864 is 1.5 × 1048576, so it prints as 1.5MB; 1023 prints in bytes.
		assertEquals("1.5MB", MainActivity.num2str(1572864));
		assertEquals("1023B", MainActivity.num2str(1023));

		// openURL starts an ACTION_VIEW intent with the URL as its data.
		MainActivity.openURL("http://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
		MainActivity.exitApp();
		assertTrue(activity.isFinishing());
	}
}
