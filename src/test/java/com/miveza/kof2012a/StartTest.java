/*
 * Starts MainActivity on two screen sizes and checks the view scale and the first engine call.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startScalesTheViewAndInitsTheEngine() {
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-mdpi");
		start();
		// At 1280 by 720 the scale is 2.25, and the view is 480 × 2.25 = 1080 wide and 320 × 2.25
		// = 720 high.
		assertEquals(1080, MainActivity.mView.getLayoutParams().width);
		assertEquals(720, MainActivity.mView.getLayoutParams().height);
		assertEquals(2.25f, MainActivity.RealViewScaleX, 0f);
		assertEquals(2.25f, MainActivity.RealViewScaleY, 0f);
		String storage = Environment.getExternalStorageDirectory().toString();
		assertEquals("ApplicationInit(assets, com.miveza.kof2012a, " + storage + ", " + storage
				+ "/Android/obb/com.miveza.kof2012a/main.11.com.miveza.kof2012a.obb)", engine().get(0));
		assertTrue(engine().containsAll(java.util.List.of("setDownloadCheckFlg(1)", "started()", "resume()")));

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-mdpi");
		start();
		// At 800 by 480 the scale is 1.5: 480 × 1.5 = 720 wide and 320 × 1.5 = 480 high.
		assertEquals(720, MainActivity.RealViewWidth);
		assertEquals(480, MainActivity.RealViewHeight);
		assertEquals(1.5f, MainActivity.RealViewScaleX, 0f);
	}
}
