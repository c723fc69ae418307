/*
 * Starts MainActivity in landscape under Robolectric and prints the view tree and every engine
 * call for a person to read. print walks the tree depth first, indents two more spaces per level
 * and marks views that are not visible.
 */
package com.miveza.kof2012a;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: MainActivity launched and resumed in Robolectric, the Android host
 * here, printing the views on screen and what reached the engine. It checks nothing.
 */
public class AppStart extends AppTest {

	@Test
	public void launch() {
		// The qualifier is set before start so that the activity is created in landscape.
		RuntimeEnvironment.setQualifiers("land");
		MainActivity activity = start().get();
		System.out.println("MainActivity " + (activity.isResumed() ? "resumed" : "not resumed") + ", views on screen:");
		print(activity.getWindow().getDecorView(), "  ");
		for (String call : engine()) System.out.println("engine: " + call);
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
