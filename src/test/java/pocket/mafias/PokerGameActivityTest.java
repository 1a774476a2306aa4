/*
 * Robolectric tests for PokerGameActivity that check what its WebView, splash, overlay and toasts
 * show. The tests drive the activity through its lifecycle, key presses, WebViewClient callbacks,
 * a configuration change and the options menu. Each test gets a fresh activity from start, with
 * the static splash flag cleared first. Timed behaviour is driven by moving the main looper's
 * clock forward with idle. Keys go through the decor view, so the activity's own key handling
 * runs.
 */
package pocket.mafias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PokerGameActivityTest {

	/**
	 * A URL different from the launch URL, used as the second history entry so that back has
	 * somewhere to go.
	 */
	private static final String PAGE = "http://localhost/table";

	private ActivityController<PokerGameActivity> controller;
	private PokerGameActivity activity;
	private WebView webView;
	private WebViewClient client;
	/**
	 * Read from resources, so the assertions follow whatever launch URL the app is configured
	 * with.
	 */
	private String urlAtLaunch;

	@Before
	public void start() {
		// The flag is static and outlives each activity, so a test that ended the splash would
		// otherwise leave later activities starting without one.
		PocketMafia.normal = false;
		// setup() takes the activity through create, start and resume, so the WebView is
		// configured and the launch URL is already requested.
		controller = Robolectric.buildActivity(PokerGameActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		// The client the activity installed is kept so tests can call its page callbacks directly.
		client = shadowOf(webView).getWebViewClient();
		urlAtLaunch = activity.getString(R.string.url_at_launch);
	}

	@Test
	public void launchShowsTheSplashOverTheGameOnlyOncePerProcess() {
		// Only the fullscreen bit is masked out, since the window may carry other flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(urlAtLaunch, shadowOf(webView).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.user_agent), webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		View splash = activity.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());

		endSplash();
		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(PocketMafia.normal);
		// Same process and flag now true, so a second activity skips the splash.
		PokerGameActivity again = Robolectric.buildActivity(PokerGameActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.splash).getVisibility());
	}

	@Test
	public void backGoesBackThenWarnsThenExits() {
		shadowOf(webView).pushEntryToHistory(urlAtLaunch);
		shadowOf(webView).pushEntryToHistory(PAGE);
		// With two history entries and the splash flag still false, back is consumed and steps the
		// WebView back once.
		assertTrue(press(KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		PocketMafia.normal = true;
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(activity.getString(R.string.message_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A finished page load resets the warning, so the next back warns again (second toast)
		// instead of exiting.
		client.onPageFinished(webView, PAGE);
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// Letting the splash time pass after destroy must not set the flag again; exit keeps it
		// cleared.
		endSplash();
		assertFalse(PocketMafia.normal);

		// Keys other than back and menu are not consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void pageEventsShowTheOverlayAndKeepLinksInTheWebView() {
		View overlay = activity.findViewById(R.id.overlay);
		client.onPageStarted(webView, PAGE, null);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Loading...", message());
		client.onPageFinished(webView, PAGE);
		assertEquals(View.GONE, overlay.getVisibility());

		assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		// The four-argument error callback is used; the error page loaded as data must include the
		// description text.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("net::ERR_NAME_NOT_RESOLVED"));
	}

	@Test
	public void goingBackToTheLaunchPageLoadsItAgainOnce() {
		View overlay = activity.findViewById(R.id.overlay);
		shadowOf(webView).pushEntryToHistory(urlAtLaunch);
		shadowOf(webView).pushEntryToHistory(PAGE);
		webView.loadUrl(PAGE);
		// Back returns to the launch page; the history shows it as current.
		press(KeyEvent.KEYCODE_BACK);

		// The first finish on the launch page after going back reloads it and keeps the overlay
		// up; the second finish clears it.
		client.onPageFinished(webView, urlAtLaunch);
		assertEquals(urlAtLaunch, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		client.onPageFinished(webView, urlAtLaunch);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void rotationHidesThePageForASecondAndAHalf() {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same instance shows the activity handles the rotation itself instead of being
		// recreated.
		assertSame(activity, controller.get());
		assertEquals("Please wait...", message());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
		assertEquals(View.INVISIBLE, webView.getVisibility());

		// 1500 ms is exactly the hide period; after it, the overlay goes and the page shows again.
		idle(1500);
		assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void menuGetsItsItemsOnceTheSplashEnds() {
		press(KeyEvent.KEYCODE_MENU);
		// While the splash runs the options menu is empty.
		assertEquals(0, shadowOf(activity).getOptionsMenu().size());
		endSplash();
		press(KeyEvent.KEYCODE_MENU);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(5, menu.size());

		menu.performIdentifierAction(R.id.menu_town, 0);
		assertEquals(activity.getString(R.string.url_town), shadowOf(webView).getLastLoadedUrl());
		menu.performIdentifierAction(R.id.menu_refresh, 0);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		menu.performIdentifierAction(R.id.menu_forward, 0);
		// With no forward history, forward gives a toast instead of a WebView call.
		assertEquals(activity.getString(R.string.message_no_forward), ShadowToast.getTextOfLatestToast());
		shadowOf(webView).pushEntryToHistory(urlAtLaunch);
		shadowOf(webView).pushEntryToHistory(PAGE);
		menu.performIdentifierAction(R.id.menu_back, 0);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// The goBack just above left a forward entry, so forward now reaches the WebView.
		menu.performIdentifierAction(R.id.menu_forward, 0);
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
	}

	private void endSplash() {
		// splash_duration is stored as a string resource and read as milliseconds.
		idle(Long.parseLong(activity.getString(R.string.splash_duration)));
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private boolean press(int keyCode) {
		View decor = activity.getWindow().getDecorView();
		// Down and up are both sent, so the activity sees a whole key press; only the down result
		// is returned.
		boolean handled = decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return handled;
	}

	private String message() {
		// The overlay's message text, used to tell loading from rotation waits.
		return ((TextView) activity.findViewById(R.id.message)).getText().toString();
	}
}
