/*
 * Calls EGLView's renderer and touch methods directly and reads the engine log to see what they
 * pass on. Work that EGLView queues to the GL thread is waited for with awaitEngine, while dialog
 * work on the main looper needs idle.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class EGLViewTest extends AppTest {

	@Test
	public void rendererHandsTheEngineSizeThenStepAndSoundEachPacedFrame() {
		start();
		ShadowLog.clear();
		MainActivity.setAnimationInterval(50);
		// Neither renderer method uses its GL argument, so null is passed.
		MainActivity.mView.onSurfaceChanged(null, 640, 400);
		long before = SystemClock.uptimeMillis();
		// The second frame sleeps until 50 ms after the first one was stamped, so the two calls
		// together take at least the interval.
		MainActivity.mView.onDrawFrame(null);
		MainActivity.mView.onDrawFrame(null);
		assertTrue(SystemClock.uptimeMillis() - before >= MainActivity.getAnimationInterval());
		// The scale factors are logged with two decimals, so the expected text is formatted the
		// same way.
		assertEquals(List.of(String.format("init(0, 0, 640, 400, %.2f, %.2f)", MainActivity.RealViewScaleX,
				MainActivity.RealViewScaleY), "step()", "sound()", "step()", "sound()"), engine());
	}

	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		PointerProperties[] ids = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new PointerProperties();
			ids[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineOnTheGLThread() throws Exception {
		start();
		EGLView view = MainActivity.mView;
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		// Index 1 is shifted into the action: the second pointer goes down and both pointers are
		// passed.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// The pointer at index 1 goes up, so only pointer 0 is passed.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// ACTION_UP passes no pointers even though the event holds one.
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		awaitEngine("onTouchEvent([], [])");
		assertEquals(List.of("onTouchEvent([0], [10.00, 20.00])", "onTouchEvent([0, 1], [10.00, 20.00, 30.00, 40.00])",
				"onTouchEvent([0], [10.00, 20.00])", "onTouchEvent([], [])"),
				engine().subList(engine().size() - 4, engine().size()));
	}

	static AlertDialog endDialog() {
		MainActivity.onCreateEndDialog();
		// The dialog is posted to the main looper, so it exists only after idling.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void exitDialogAsksInTheEngineLanguage() throws Exception {
		MainActivity activity = start().get();
		ShadowLog.clear();
		endDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Negative keeps the game running, and resume reaches the engine through the GL thread.
		awaitEngine("resume()");
		assertFalse(activity.isFinishing());

		endDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		Locale.setDefault(Locale.JAPAN);
		activity = start().get();
		activity.showDialog(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("アプリを終了しますか？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("はい", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
