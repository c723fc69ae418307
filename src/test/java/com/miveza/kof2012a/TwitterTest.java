package com.miveza.kof2012a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.twitter.TwitterServer;

public class TwitterTest extends AppTest {
	static TwitterServer twitter;

	@BeforeClass
	public static void startTwitter() throws Exception {
		twitter = new TwitterServer();
		twitter.pointTwitter4jHere();
	}

	@AfterClass
	public static void stopTwitter() {
		twitter.stop();
	}

	/** loginTwitter opens the authorisation page; the browser follows it to the callback URL. */
	static Uri authorise(MainActivity activity) throws Exception {
		MainActivity.loginTwitter();
		Intent[] view = new Intent[1];
		await("browser opened", () -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(view[0].getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return Uri.parse(page.getHeaderField("Location"));
	}

	static void signIn(ActivityController<MainActivity> controller) throws Exception {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, authorise(controller.get())));
		await("token", MainActivity::isTwitterTokenEnable);
	}

	@Test
	public void signInStoresTheTokenForTheNextStart() throws Exception {
		ActivityController<MainActivity> controller = start();
		signIn(controller);
		assertFalse(MainActivity.isTwitterConnecting());
		assertNotNull(controller.get().getSharedPreferences("twitter_axs_token", Context.MODE_PRIVATE).getString("axsToken", null));

		start();
		assertTrue(MainActivity.isTwitterTokenEnable());
	}

	@Test
	public void tweetPostsOnlyWithAToken() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity.tweet("before sign-in");
		signIn(controller);
		MainActivity.tweet("after sign-in");
		await("posted", () -> twitter.posted.contains("after sign-in"));
		assertFalse(twitter.posted.contains("before sign-in"));
	}

	@Test
	public void refusedOrAbandonedSignInLeavesNoToken() throws Exception {
		ActivityController<MainActivity> controller = start();
		Uri callback = authorise(controller.get());
		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("kof2012://twitter_callback?oauth_token=" + callback.getQueryParameter("oauth_token"))));
		assertFalse(MainActivity.isTwitterTokenEnable());
		assertFalse(MainActivity.isTwitterConnecting());

		authorise(controller.get());
		assertTrue(MainActivity.isTwitterConnecting());
		controller.pause().stop().restart();
		assertFalse(MainActivity.isTwitterTokenEnable());
		assertFalse(MainActivity.isTwitterConnecting());
	}
}
