/*
 * Tests MainActivity's handling of the expansion file. With no file in the save path it starts
 * DLService and sets the check flag to 1, and with the file at its expected size it sets -1 and
 * starts nothing. Each downloader state reaches the engine as a code, and the native mount calls
 * follow whether the file is there.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ExpansionTest extends AppTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** The main expansion file of version 11 in the save path, at the size the app expects. */
	void placeExpansionFile() throws Exception {
		// The name is put into the downloader's save folder, whose parent folders may not exist
		// yet in a fresh test.
		File file = new File(Helpers.generateSaveFileName(app, "main.11.com.miveza.kof2012a.obb"));
		file.getParentFile().mkdirs();
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// Only the length is set and no content is written; the size must match what the app
			// expects.
			sparse.setLength(1200664632L);
		}
	}

	@Test
	public void missingFileStartsTheServiceWhoseRefusalReachesTheEngine() {
		// Resume is held back so that the bind made on resume reaches the service set up below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DLService.class.getName(), started.getComponent().getClassName());
		assertTrue(engine().contains("setDownloadCheckFlg(1)"));

		DLService service = Robolectric.buildService(DLService.class, started).create().startCommand(0, 1).get();
		// Later binds reach this started instance, not the one AppTest prepared.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DLService.class), service.onBind(started));
		controller.resume();
		idle();
		assertEquals("setDownloadState(4)", engine().get(engine().size() - 1));
	}

	@Test
	public void fileInPlaceNeedsNoDownload() throws Exception {
		placeExpansionFile();
		start();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(engine().contains("setDownloadCheckFlg(-1)"));
	}

	@Test
	public void alarmRestartsTheService() {
		new AlarmReceiver().onReceive(app, new Intent());
		assertEquals(DLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void eachDownloadStateReachesTheEngineAsItsCode() {
		MainActivity activity = start().get();
		// Each row is a downloader state and the code the engine gets: active states 1, completed
		// 2, paused on request 3, roaming pause and unlicensed 4, storage full 5.
		int[][] table = {
				{ IDownloaderClient.STATE_IDLE, 1 }, { IDownloaderClient.STATE_CONNECTING, 1 },
				{ IDownloaderClient.STATE_DOWNLOADING, 1 }, { IDownloaderClient.STATE_COMPLETED, 2 },
				{ IDownloaderClient.STATE_PAUSED_BY_REQUEST, 3 }, { IDownloaderClient.STATE_PAUSED_ROAMING, 4 },
				{ IDownloaderClient.STATE_FAILED_UNLICENSED, 4 }, { IDownloaderClient.STATE_FAILED_SDCARD_FULL, 5 } };
		for (int[] row : table) {
			activity.onDownloadStateChanged(row[0]);
			assertEquals("state " + row[0], "setDownloadState(" + row[1] + ")", engine().get(engine().size() - 1));
		}
	}

	@Test
	public void mountCallsFollowTheFileAndStorageManager() throws Exception {
		start();
		// Without the file, mounting and unmounting fail and the check returns -1.
		assertFalse(MainActivity.mountExpansionFileNative());
		assertEquals(-1, MainActivity.isExpansionFileNative());
		assertFalse(MainActivity.unmountExpansionFileNative());

		placeExpansionFile();
		assertTrue(MainActivity.mountExpansionFileNative());
		assertEquals(0, MainActivity.isExpansionFileNative());
	}
}
