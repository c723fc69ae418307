/*
 * Runs the engine from the GL thread that GLSurfaceView starts for this renderer. A size change
 * calls MainActivity.init, and each frame sleeps out the rest of the shared static interval before
 * it calls step and then sound. Touches are read on the UI thread and copied into arrays, then
 * queued to the GL thread, so the engine only gets them between frames.
 */
package com.miveza.kof2012a;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view that runs the engine: its own renderer, it hands the engine the surface size, one
 * step and sound a frame paced by the animation interval, and the touches, all on the GL thread.
 */
public class EGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	// フレーム間隔(ミリ秒)
	private static int animationInterval = 1000 / 60;
	/**
	 * Starts at zero, so the first frame never sleeps.
	 */
	private long lastFrameTime = 0;

	public EGLView(Context context) {
		super(context);
		setRenderer(this);
	}

	public static int getAnimationInterval() { return animationInterval; }
	/**
	 * The interval is static, so a new value applies to every view from the next frame on; the
	 * default 1000 / 60 is 16 by integer division.
	 */
	public static void setAnimationInterval(int interval) { animationInterval = interval; }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		MainActivity.init(0, 0, width, height, MainActivity.RealViewScaleX, MainActivity.RealViewScaleY);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Holds the frame back until the interval since the last one has passed.
		long wait = lastFrameTime + animationInterval - SystemClock.uptimeMillis();
		// With lastFrameTime 1000, interval 16 and now 1010, wait is 6 and the thread sleeps 6 ms;
		// a late frame gets a negative wait and runs at once.
		if (wait > 0) SystemClock.sleep(wait);
		// The stamp is taken after the sleep and before step, so the time that step and sound take
		// counts toward the next interval.
		lastFrameTime = SystemClock.uptimeMillis();
		MainActivity.step();
		MainActivity.sound();
	}

	/**
	 * Hands the engine the ids and x, y pairs of the pointers still down after the event: a
	 * pointer that goes up is left out, so the last release hands two empty arrays.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		int up = -1;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			count = 0;
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			up = event.getActionIndex();
		}
		// Example: two pointers with index 1 going up give up = 1, one id and two coordinates.
		final int[] ids = new int[up < 0 ? count : count - 1];
		final float[] xy = new float[ids.length * 2];
		for (int i = 0, n = 0; i < count; i++) {
			if (i == up) continue;
			ids[n] = event.getPointerId(i);
			xy[n * 2] = event.getX(i);
			xy[n * 2 + 1] = event.getY(i);
			n++;
		}
		queueEvent(new Runnable() {
			public void run() {
				MainActivity.onTouchEvent(ids, xy);
			}
		});
		return true;
	}

	/** The game, suspended while the exit dialog asked, goes on. */
	public void suspendOff() {
		queueEvent(new Runnable() {
			public void run() {
				MainActivity.resume();
			}
		});
	}
}
