/*
 * Shows the game in a full-screen web view, with a timed splash and a "please wait" overlay drawn
 * over it. The static PocketMafia.normal flag links the parts. While it is false, onCreate shows
 * the splash and the options menu stays empty. The splash timer sets it true, and both exit paths
 * set it false so that the next start shows the splash again. The back key and the menu move
 * through the web view's history, and the inner client shows the overlay while each page loads.
 * The goneBack and exitOnBack fields carry state from those key and menu events to the client's
 * page callbacks.
 */
package pocket.mafias;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PokerGameActivity extends Activity {

	private WebView webView;
	private LinearLayout splash;
	private LinearLayout overlay;
	private TextView message;
	/**
	 * Set by a back press when there is no history left, so the next press exits; every finished
	 * page load clears it.
	 */
	private boolean exitOnBack = false;
	/**
	 * Set when a back step is really taken and read when that page finishes; it is cleared only if
	 * the step landed on the launch address.
	 */
	private boolean goneBack = false;
	private CountDownTimer splashTimer;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("Poker", "Start " + PocketMafia.normal);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		splash = findViewById(R.id.splash);
		overlay = findViewById(R.id.overlay);
		webView = findViewById(R.id.webView);
		message = findViewById(R.id.message);

		WebSettings webSettings = webView.getSettings();
		webSettings.setUserAgentString(this.getString(R.string.user_agent));
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new PokerGameWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(this.getString(R.string.url_at_launch));

		if (!PocketMafia.normal) {
			// Show splash
			splash.setVisibility(View.VISIBLE);

			// CountDownTimer reads this value as milliseconds; a value that is not a whole number
			// makes parseLong throw here.
			long duration = Long.parseLong(this.getString(R.string.splash_duration));

			// Hide the splash screen after the configured duration
			splashTimer = new CountDownTimer(duration, 100) {
				public void onTick(long millisUntilFinished) {
					// No implementation
				}

				public void onFinish() {
					splash.setVisibility(View.GONE);

					PocketMafia.normal = true;
					// A menu opened during the splash was made empty: have it made again.
					invalidateOptionsMenu();

				}
			}.start();
		} else {
			// Hide splash
			splash.setVisibility(View.GONE);
		}
	}

	public void onDestroy() {
		// A splash timer left running would set the flag after the exit and skip the next splash.
		if (splashTimer != null) {
			splashTimer.cancel();
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; returning false lets other keys get their default
		// handling.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				goneBack = true;
				webView.goBack();
			} else {
				// With no history, the first press shows the exit message and the second press
				// ends the activity, unless a page finishes loading between the two presses.
				if (!exitOnBack) {
					exitOnBack = true;
					this.showToast(this.getString(R.string.message_exit), Toast.LENGTH_SHORT);
				} else {
					PocketMafia.normal = false;
					finish();
				}
			}

		} else {
			result = false;
		}

		return result;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Show overlay
		message.setText("Please wait...");
		overlay.setVisibility(View.VISIBLE);
		// After rotation or another configuration change, the page stays hidden for 1500 ms, and
		// then the timer below shows it again.
		webView.setVisibility(View.INVISIBLE);

		// Hide overlay afterwards
		new CountDownTimer(1500, 100) {
			public void onTick(long millisUntilFinished) {
				// No implementation
			}

			public void onFinish() {
				overlay.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		}.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// While the splash is showing, nothing is inflated, so the menu has no items.
		if (PocketMafia.normal) {
			new MenuInflater(this).inflate(R.menu.menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			
			case R.id.menu_town:
				webView.loadUrl(this.getString(R.string.url_town));
				break;
				
			case R.id.menu_refresh:
				webView.reload();
				break;
				
			case R.id.menu_back:
				// goBack is still called when there is no history, but the flag is only set when a
				// step will really happen.
				if (webView.canGoBack()) {
					goneBack = true;
				}
				webView.goBack();
				break;
				
			case R.id.menu_forward:
				if (webView.canGoForward()) {
					webView.goForward();
				} else {
					this.showToast(this.getString(R.string.message_no_forward), Toast.LENGTH_SHORT);
				}
				break;
				
			case R.id.menu_exit:
				PocketMafia.normal = false;
				finish();
				System.exit(1);
				break;
				
			default:
				result = false;
				break;
		}
		return result;
	}

	private void showToast(String message, int toastDuration) {
		Toast.makeText(this, message, toastDuration).show();
	}

	private class PokerGameWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			message.setText("Loading...");
			overlay.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			overlay.setVisibility(View.GONE);

			// A back step that lands on the launch address loads that address again, with the
			// overlay shown during the reload.
			if (PokerGameActivity.this.goneBack) {
				if (url.equals(getString(R.string.url_at_launch))) {
					message.setText("Loading...");
					overlay.setVisibility(View.VISIBLE);
					webView.loadUrl(url);
					PokerGameActivity.this.goneBack = false;
				}
			}

			// Any finished load resets the two-press exit count.
			exitOnBack = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webView.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Replaces the failed page with the error description, shown as white centred text on
			// the transparent web view.
			String content = "<html><body><div align=\"center\"><span style=\"color: #FFF\">" + description + "</span></div></body></html>";

			webView.loadData(content, "text/html", null);
		}
	}
}
