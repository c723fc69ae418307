package com.miveza.kof2012a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;

public class TextTest extends AppTest {

	/** Red 10 px text at the top, blue 12 px text below it, drawn at scale 2 into a 128x64 texture. */
	static int[] draw(int shrink) {
		int[] pixels = MainActivity.onTextDraw(new int[] { 2, 64, 32, shrink }, 2.0f, new int[] { 10, 12 },
				new int[] { Color.RED, Color.BLUE }, new int[] { 2, 2 }, new int[] { 2, 16 }, new String[] { "HM", "HM" });
		return Arrays.copyOf(pixels, 128 * 64);
	}

	static boolean has(int[] pixels, int color, int fromRow, int toRow) {
		for (int i = fromRow * 128; i < toRow * 128; i++) if (pixels[i] == color) return true;
		return false;
	}

	@Test
	public void textIsDrawnAtItsPlacesColoursAndScaleEachCall() {
		start();
		int[] plain = draw(0);
		assertTrue(has(plain, Color.RED, 0, 30));
		assertFalse(has(plain, Color.RED, 30, 64));
		assertTrue(has(plain, Color.BLUE, 30, 64));
		assertFalse(has(plain, Color.BLACK, 0, 64));
		assertArrayEquals(plain, draw(0));

		assertTrue(has(draw(1), Color.BLACK, 0, 64));
	}

	@Test
	public void fontMetricsGrowWithTextAndSize() {
		start();
		assertTrue(MainActivity.getFontWidthJava(20, "abc") > MainActivity.getFontWidthJava(20, "ab"));
		assertTrue(MainActivity.getFontWidthJava(40, "ab") > MainActivity.getFontWidthJava(20, "ab"));
		assertEquals(300 * MainActivity.getFontWidthJava(20, "a"), MainActivity.getFontWidthJava(20, "a".repeat(300)));
		int ascent = MainActivity.getFontAscentJava(20);
		assertTrue(ascent < 0);
		assertEquals(-ascent + MainActivity.getFontDescentJava(20), MainActivity.getFontHeightJava(20));
	}

	@Test
	public void assetDataIsReadWholeFromAnOffsetAndClipped() {
		start();
		assertEquals("save A\n", new String(MainActivity.getFileDataJava("saves/a.sav", 0, -1)));
		assertEquals("A\n", new String(MainActivity.getFileDataJava("saves/a.sav", 5, -1)));
		assertEquals("ve A\n", new String(MainActivity.getFileDataJava("saves/a.sav", 2, 100)));
		assertEquals("sa", new String(MainActivity.getFileDataJava("saves/a.sav", 0, 2)));
		assertNull(MainActivity.getFileDataJava("no such asset", 0, -1));
	}
}
