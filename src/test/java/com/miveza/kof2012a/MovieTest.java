/*
 * Plays movies through MainActivity with Robolectric's media player shadow as the decoder. The
 * Before method decides which sources have media, and play hands a name to the app and creates the
 * surface. The tests then watch isMoviePlaying, isMovieFinished and movieView's parent.
 */
package com.miveza.kof2012a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class MovieTest extends AppTest {

	/** The host's decoder: a file handed to it open is a one-second movie; at a path it finds none here. */
	@Before
	public void decoder() {
		// Every file-descriptor source becomes the same key, so any file the app opens matches the
		// media info below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "opened file");
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("opened file")) ? new MediaInfo(1000, 0) : null);
	}

	/** setMovie and playMovie as the engine calls them, then the surface created as the host would. */
	static void play(String name) {
		MainActivity.setMovie(name);
		MainActivity.playMovie();
		// The view is in the layout only after the posted work has run.
		idle();
		assertSame(MainActivity.layout, MainActivity.movieView.getParent());
		MainActivity.movieView.surfaceCreated(MainActivity.movieView.getHolder());
	}

	@Test
	public void assetMoviePlaysUntilATouchOrItsEnd() throws Exception {
		start();
		play("movie.mp4");
		await("playing", MainActivity::isMoviePlaying);
		// A touch ends the movie at once and takes the view out of the layout.
		MainActivity.movieView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		assertFalse(MainActivity.isMoviePlaying());
		assertTrue(MainActivity.isMovieFinished());
		assertNull(MainActivity.movieView.getParent());

		play("movie.mp4");
		await("playing again", MainActivity::isMoviePlaying);
		assertFalse(MainActivity.isMovieFinished());
		// Two seconds of main-looper time pass the one-second length, so the player completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(MainActivity.isMovieFinished());
		assertNull(MainActivity.movieView.getParent());
	}

	@Test
	public void movieFoundNowhereEndsWithoutPlaying() throws Exception {
		start();
		// The missing name has no media, so the movie finishes without ever playing.
		play("missing.mp4");
		await("finished", MainActivity::isMovieFinished);
		assertFalse(MainActivity.isMoviePlaying());
	}
}
