/*
 * Starts the app twice to test SavesRestoring: the first start copies the shipped saves into the
 * data directory, subfolders included, and the second start leaves a changed save as it is.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SavesTest extends AppTest {

	@Test
	public void shippedSavesAreRestoredAtTheFirstStartOnly() throws Exception {
		File data = new File(start().get().getApplicationInfo().dataDir);
		File a = new File(data, "a.sav");
		assertEquals("save A\n", Files.readString(a.toPath()));
		assertEquals("save B\n", Files.readString(new File(data, "files/b.sav").toPath()));

		Files.writeString(a.toPath(), "newer save");
		start();
		assertEquals("newer save", Files.readString(a.toPath()));
	}
}
