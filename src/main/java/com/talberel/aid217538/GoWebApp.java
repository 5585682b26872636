/*
 * Hosts a web-based app in four stacked WebViews: a main page, a menu, a navigation bar and a
 * browse view that takes every link the main page follows. Pages call back into the activity
 * through a JavaScript object named "Android". Those calls, and the page-load callbacks, move
 * focus and visibility between the views and keep the bar's back and forward buttons in step with
 * the browse view's history. On each start while online, a background task compares a server
 * version number with the stored one and may download new page files into private storage. It then
 * records their location in preferences so the pages load from there from then on. A splash dialog
 * covers startup until the main page reports it is ready, or for at most ten seconds.
 */
package com.talberel.aid217538;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.c2dm.C2DMessaging;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GoWebApp extends Activity {
	/**
	 * Tab name from the launching intent. It is used once, when index2.html first finishes loading
	 * in the main view, and is then set to null so later loads of that page do not switch tabs
	 * again.
	 */
	String startTab = null;
	/**
	 * Created while the activity is constructed, so it posts to the UI thread; bridge methods run
	 * on a WebView thread and use it for any work that touches views.
	 */
	private Handler mHandler = new Handler();
	WebView mWebView;
	WebView WebViewMenu;
	WebView WebViewNav;
	WebView WebViewBrowse;
	/**
	 * The view the Back key and flipView act on: mWebView while the app page is shown,
	 * WebViewBrowse while a link is open.
	 */
	WebView currentView;
	/**
	 * Cleared whenever histories are reset; the next page that finishes in the browse view becomes
	 * baseHistoryURL, and the flag is set again.
	 */
	public boolean hasHistoryFlag = true;
	/**
	 * Set by the bridge's goBack and cleared after the next browse page finishes, so only a back
	 * step from the navigation bar can hide the back button at the base URL.
	 */
	public boolean fromNav = false;
	public String baseHistoryURL = "";
	/**
	 * Parameter string that ScannerAction.html reads back through getScannerActionParams.
	 */
	public String scanValRes;
	/**
	 * View index last passed to ShowView; prevViewInt holds the one before it.
	 */
	public int currentViewInt= 1;
	public int prevViewInt;
	public boolean jumpToView = false;
	private ProgressDialog pdUpdate = null;
	public String DeviceID = "";
	/**
	 * Base URL for the page files: bundled assets by default, replaced by the saved "dataPath"
	 * preference in setDataForViews and by the private files directory after an update.
	 */
	private String dataPath = "file:///android_asset/Content/";
	int totalWidth;
	int totalHeight;
	int statusBarHeight;
	ProgressDialog dialog;
	public Dialog mSplashDialog;
	private static final String LOGTAG = "GoWebApp";
	
	public AlarmManager am;
	public Handler uiHandler;
	
	SharedPreferences app_preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The splash is shown first so it covers the slow WebView setup below.
		showSplashScreen();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Any setup exception is logged and swallowed, so the activity can stay up with views that
		// are only partly configured.
		try {
		
			Log.i(LOGTAG, "onCreate start");
			super.onCreate(savedInstanceState);

			setContentView(R.layout.main);

			// Extras are read in their own try so a bad intent does not stop WebView setup.
			try {
				this.DeviceID = getDeviceId(this);

				Intent intent = getIntent();
				if (intent.hasExtra("startTab"))
					this.startTab = intent.getExtras().getString("startTab");
				Log.i(LOGTAG, "startTab: " + this.startTab);
			} catch (Exception e) {
				Log.e(LOGTAG,
						"intent.getExtras Exception: " + e.getMessage()
								+ e.getStackTrace().toString());
			}

			mWebView = findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Each view gets its own bridge instance, but all of them act on the same activity
			// fields.
			mWebView.addJavascriptInterface(new NavJavaScriptInterface(),
					"Android");
			// Only the main view uses GoWebViewClient, which sends every link it follows to the
			// browse view or to another app.
			mWebView.setWebViewClient(new GoWebViewClient());

			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);

			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.getSettings().setUseWideViewPort(true);

			this.currentView = mWebView;
			
			
			mWebView.setWebChromeClient(new MyWebChromeClient());
			mWebView.requestFocus(View.FOCUS_DOWN);

			WebViewMenu = findViewById(R.id.webviewmenu);
			WebViewMenu.setVisibility(View.GONE);
			WebViewMenu.getSettings().setJavaScriptEnabled(true);
			WebViewMenu.getSettings().setUseWideViewPort(true);

			WebViewMenu
					.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			WebViewMenu.addJavascriptInterface(new NavJavaScriptInterface(),
					"Android");

			WebViewMenu.setHorizontalScrollBarEnabled(false);
			WebViewMenu.setVerticalScrollBarEnabled(false);

			WebViewMenu.setWebChromeClient(new MyWebChromeClient());

			WebViewNav = findViewById(R.id.webviewnav);
			WebViewNav.setVisibility(View.GONE);
			WebViewNav.getSettings().setJavaScriptEnabled(true);
			// At this point dataPath still holds its initial asset path, so the nav bar loads from
			// the bundled files even after an update.
			WebViewNav.loadUrl(this.dataPath + "navMore.html");
			WebViewNav.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			WebViewNav.getSettings().setJavaScriptEnabled(true);
			WebViewNav.addJavascriptInterface(new NavJavaScriptInterface(),
					"Android");

			WebViewNav.setVerticalScrollBarEnabled(false);
			WebViewNav.setVisibility(View.GONE);
			WebViewNav.setWebChromeClient(new MyWebChromeClient());

			WebViewNav.getSettings().setUseWideViewPort(true);

			WebViewBrowse = findViewById(R.id.webviewbrowse);
			WebViewBrowse.setVisibility(View.GONE);
			WebViewBrowse.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			WebViewBrowse.getSettings().setJavaScriptEnabled(true);
			WebViewBrowse.getSettings().setBuiltInZoomControls(true);
			WebViewBrowse.addJavascriptInterface(new NavJavaScriptInterface(),
					"Android");
			// WebViewBrowseClient adds or removes the bridge for each page it starts.
			WebViewBrowse.setWebViewClient(new WebViewBrowseClient());
			WebViewBrowse.setWebChromeClient(new MyWebChromeClient());

			WebViewBrowse.getSettings().setUseWideViewPort(true);
			WebViewBrowse.getSettings().setLoadWithOverviewMode(true);
			WebViewBrowse.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			WebViewBrowse.requestFocus(View.FOCUS_DOWN);

			addSSLCertificateToHttpRequest();

			// Loads the menu and main page from the saved dataPath, so a previously downloaded
			// update is shown at launch.
			setDataForViews();

			// Registers for google push notifications
			reg2c2dm();
		} catch (Exception e) {
			Log.e(LOGTAG,
					"onCreate Exception: " + e.getMessage()
							+ e.getStackTrace().toString());
		}
	}

	/**
	 * Registers for push messages only on the first run. The flag is committed before register is
	 * called, so a failed register is not retried here; pages can retry it through
	 * registerNotifications.
	 */
	private void reg2c2dm() {
		SharedPreferences.Editor editor = this.app_preferences.edit();
		int nInitInt = app_preferences.getInt("notifocation_init", 0);
		if (nInitInt == 0) {
			editor.putInt("notifocation_init", 1);
			editor.commit();
			try {
				C2DMessaging.register(
						this.getApplicationContext(), "push-sender@mail.example");
			} catch (Exception ee) {
				Log.e(LOGTAG, "Exception: " + ee);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the one dispatchScanner uses.
		if (requestCode == 0) {
			String scanActionURL = "";

			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");

				// Plus signs are spelled out before encoding because after encoding every "+"
				// means a space, and those are then rewritten as %20. Example: "A+B 1" becomes "A
				// plus B 1", then "A+plus+B+1", then "A%20plus%20B%201".
				contents = URLEncoder.encode(contents.replaceAll("\\+",
						" plus "));
				contents = contents.replaceAll("\\+", "%20");
				scanActionURL = "file:///android_asset/Content/ScannerAction.html";
				// The result is kept on the activity instead of in the URL; the page pulls it back
				// through getScannerActionParams.
				this.scanValRes = "scannval=" + contents;

			} else if (resultCode == RESULT_CANCELED) {

				scanActionURL = "file:///android_asset/Content/ScannerAction.html";
				this.scanValRes = "scannval=Please try again";
			}
			Log.i(LOGTAG, scanActionURL);
			WebViewBrowse.loadUrl(scanActionURL);
			WebViewBrowse.setVisibility(View.VISIBLE);
			WebViewBrowse.requestFocus(View.FOCUS_DOWN);
		}
	}

	private void dispatchScanner() {
		Intent intent = new Intent("com.mali.zxing.client.android.SCAN");
		// An explicit class name sends the scan intent to the capture activity in this package,
		// not to a chooser.
		intent.setClassName(this,
				"com.mali.zxing.client.android.CaptureActivity");
		startActivityForResult(intent, 0);
	}

	private void setDataForViews() {
		// Falls back to the bundled asset folder until an update has stored a new path.
		this.dataPath = this.app_preferences.getString("dataPath", "file:///android_asset/Content/");
		
		WebViewMenu.loadUrl(this.dataPath + "menu2.html");
		mWebView.loadUrl(this.dataPath + "index2.html");
	}

	public boolean isOnline() {

		boolean blnConStat = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception is caught and reported as offline.
			blnConStat = cm.getActiveNetworkInfo().isConnectedOrConnecting();

		} catch (Exception e) {
			blnConStat = false;
			Log.e(LOGTAG,
					"isOnline  Exception: " + e.getMessage()
							+ e.getStackTrace().toString());
		}

		return blnConStat;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps through the history of whichever view is current.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.currentView.canGoBack()) {
			this.currentView.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& !this.currentView.canGoBack()
				&& (this.currentView.getId() == R.id.webviewbrowse)) {
			this.WebViewBrowse.setVisibility(View.GONE);
			this.WebViewNav.setVisibility(View.GONE);
			
			this.mWebView.setVisibility(View.VISIBLE);
			this.mWebView.requestFocus(View.FOCUS_DOWN);
			
			this.currentView = mWebView;

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		Log.i(LOGTAG, "onStart()");
		super.onStart();

		// The update check runs on every start, not just the first, and waits one second so it
		// does not compete with the startup page loads.
		if (isOnline()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {

					new UpdateAppTask().execute();
				}
			}, 1000);
		}
		
		//Start Flurry if it set in resources
	    if(!"no".equals(getString(R.string.flurry_key))){
	    	FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	    }
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.i(LOGTAG, "currentViewInt: " + Integer.toString(this.currentViewInt));
		
		//Stop Flurry if it set in resources
		if(!"no".equals(getString(R.string.flurry_key))) {
			FlurryAgent.onEndSession(this);
		}
	}

	/**
	 * Moves the main and menu views above the others in the layout without changing their
	 * visibility; any exception is ignored.
	 */
	public void setMainWebViewVisible() {
		try {
			this.mWebView.bringToFront();
			this.WebViewMenu.bringToFront();
			this.mWebView.requestFocus(View.FOCUS_DOWN);
			this.currentView = mWebView;
		} catch (Exception e) {

		}
	}

	/**
	 * Object exposed to pages as "Android". Methods that change views post a Runnable to mHandler;
	 * methods that only read or write preferences or fields return at once on the calling thread.
	 */
	final class NavJavaScriptInterface {

		public void barcodeScanner() {

			mHandler.post(new Runnable() {

				public void run() {

					dispatchScanner();
				}
			});

		}

		public void setVinDetailsForm(final String make, final String model,
				final String year, final String vin) {

			mHandler.post(new Runnable() {

				public void run() {
					Log.i(LOGTAG, "setVinDetailsForm('" + make + "', '"
							+ model + "', '" + year + "', '" + vin + "')");
					// Each value passes through escapeForJs, so a quote in a value cannot end the
					// JavaScript string early.
					mWebView.loadUrl("javascript:setVinDetailsForm('" + escapeForJs(make)
							+ "', '" + escapeForJs(model) + "', '" + escapeForJs(year)
							+ "', '" + escapeForJs(vin) + "')");
					WebViewBrowse.setVisibility(View.GONE);
					WebViewNav.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.requestFocus(View.FOCUS_DOWN);
					currentView = mWebView;
				}
			});

		}

		/**
		 * Called by the main page when it is ready. It shows the page and menu and closes both the
		 * update progress dialog and the splash.
		 */
		public void showIndex() {

			mHandler.post(new Runnable() {

				public void run() {

					mWebView.setVisibility(View.VISIBLE);
					mWebView.requestFocus(View.FOCUS_DOWN);
					WebViewMenu.setVisibility(View.VISIBLE);
					if (pdUpdate != null) {
						pdUpdate.dismiss();
						pdUpdate = null;
					}
					removeSplashScreen();
				}
			});
		}

		public void showMenu() {
			mHandler.post(new Runnable() {

				public void run() {
					Log.i(LOGTAG, "showMenu");
					WebViewMenu.setVisibility(View.VISIBLE);
				}
			});
		}

		public void showMoreHeader(final String headerName) {
			mHandler.post(new Runnable() {
				public void run() {
					
					// Resetting all three histories and clearing hasHistoryFlag makes the next
					// browse page the new base for the back button.
					hasHistoryFlag = false;
					WebViewBrowse.clearHistory();
					mWebView.clearHistory();
					WebViewNav.clearHistory();
					WebViewNav.loadUrl("javascript:showCanGoBack(0)");
					WebViewNav.loadUrl("javascript:showCanGoForward(0)");
					WebViewNav.loadUrl("javascript:showMoreHeader('" + escapeForJs(headerName) + "')");
					Log.i(LOGTAG, "showMoreHeader");
				}
			});
			
		}

		public void ShowView(final int intItem) {

			mHandler.post(new Runnable() {

				public void run() {
					Log.i(LOGTAG, "javascript:ShowView("
							+ Integer.toString(intItem) + ")");
					
					hasHistoryFlag = false;
					WebViewBrowse.clearHistory();
					mWebView.clearHistory();
					WebViewNav.clearHistory();
					WebViewNav.loadUrl("javascript:showCanGoBack(0)");
					WebViewNav.loadUrl("javascript:showCanGoForward(0)");
					
					// prevViewInt changes only when the index changes, so choosing the same tab
					// twice keeps the earlier previous value.
					if (currentViewInt != intItem) {
						prevViewInt = currentViewInt;
						currentViewInt = intItem;
					}

					// Blanks the browse view so the old link page does not reappear when the view
					// is shown again.
					WebViewBrowse.clearView();
					WebViewNav.reload();
					mWebView.loadUrl("javascript:ShowViewAndFlip("
							+ Integer.toString(intItem) + ")");
				}
			});

		}
		
		public void ClickViewByName(final String viewName) {

			mHandler.post(new Runnable() {

				public void run() {
					WebViewMenu.loadUrl("javascript:ClickViewByName('" + escapeForJs(viewName) + "')");
				}
			});

		}

		public void clearBrowser() {
			mHandler.post(new Runnable() {
				public void run() {
					WebViewBrowse.clearView();
				}
			});

		}

		public void showScanHistory() {
			mHandler.post(new Runnable() {
				public void run() {

					String scanActionURL = "file:///android_asset/Content/ScannerAction.html";
					GoWebApp.this.scanValRes = "getHistory=1&scannval=NaN";
					WebViewBrowse.loadUrl(scanActionURL);
					WebViewBrowse.setVisibility(View.VISIBLE);
					WebViewNav.setVisibility(View.GONE);
					mWebView.setVisibility(View.GONE);
					WebViewBrowse.requestFocus(View.FOCUS_DOWN);
					currentView = WebViewBrowse;

				}
			});
		}

		public String getScannerActionParams() {
			return GoWebApp.this.scanValRes;
		}

		public void flipView() {
			// currentView is read on the bridge thread before posting; the switch back happens
			// only if the browse view is current.
			if (GoWebApp.this.currentView.getId() != R.id.webview)
			{

				mHandler.post(new Runnable() {

					public void run() {

						WebViewBrowse.setVisibility(View.GONE);
						WebViewNav.setVisibility(View.GONE);
						mWebView.setVisibility(View.VISIBLE);
						mWebView.requestFocus(View.FOCUS_DOWN);

						currentView = mWebView;

					}
				});
			}
		}

		public void reload() {
			mHandler.post(new Runnable() {
				public void run() {
					WebViewBrowse.reload();

				}
			});
		}

		public void goBack() {
			// Set at once, not inside the Runnable, so it is already true when the back
			// navigation's onPageFinished runs.
			fromNav = true;
			mHandler.post(new Runnable() {
				public void run() {
					WebViewBrowse.goBack();
					
				}
			});
		}

		public void goForward() {
			mHandler.post(new Runnable() {
				public void run() {
					WebViewBrowse.goForward();

				}
			});
		}

		public void goBackToWebApp() {

			mHandler.post(new Runnable() {
				public void run() {
					WebViewBrowse.setVisibility(View.GONE);
					WebViewNav.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.requestFocus(View.FOCUS_DOWN);
					currentView = mWebView;
					
					hasHistoryFlag = false;
					WebViewBrowse.clearHistory();
					mWebView.clearHistory();
					WebViewNav.clearHistory();
					WebViewNav.loadUrl("javascript:showCanGoBack(0)");
					WebViewNav.loadUrl("javascript:showCanGoForward(0)");
				}
			});

		}
		
		public void goBackToMore() {
			mHandler.post(new Runnable() {
				public void run() {
					// Calls the same page function ShowView uses, with view index 5, but without
					// ShowView's history reset or index bookkeeping.
					mWebView.loadUrl("javascript:ShowViewAndFlip(5)");
					

				}
			});

		}
		
		
		public void logEvent(String description){
			// Does nothing when the Flurry key is "no", matching onStart.
			if(!"no".equals(getApplicationContext().getString(R.string.flurry_key))){
				FlurryAgent.onEvent(description);
			}			
		}
		
		public String getDToken(){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Returns the id that getDeviceId stored, or an empty string if none was saved yet.
			String uuidStr = prefs.getString("uuid", "");
			return uuidStr;
		}
		
		public void setScanAsJson(String scanedJsonData){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("scannedJson", scanedJsonData);
			editor.commit();
		}
		
		public String getScanAsJson(){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String scannedJson = prefs.getString("scannedJson", "");
			return scannedJson;
		}
		
		public String isRegForNotifications(){
			String res = "no";
			// Reads the C2DM library's own preference file; the result is the string "yes" or "no"
			// so the page gets a plain value.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
			String registration = settings.getString("dm_registration", "");
			//if app already register
			if(registration != ""){
				res = "yes";
			}
			return res;			
		}
		
		public int getMarketVerNum(){
			// The installed versionCode, or 0 if the package lookup fails.
			return getVersionNum(getApplicationContext());
		}
		
		public void registerNotifications(){
			mHandler.post(new Runnable() {
				public void run() {
					C2DMessaging.register(getApplicationContext(), "push-sender@mail.example");
				}
			});
		}
		
		public void unregisterNotifications(){
			mHandler.post(new Runnable() {
				public void run() {
					C2DMessaging.unregister(getApplicationContext());
				}
			});
		}

	}

	/**
	 * Navigation client for the main view only.
	 */
	private class GoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links matching these hosts or schemes open in another app through ACTION_VIEW. Every
			// other URL loads in the browse view, with the navigation bar shown. The method always
			// returns true, so the main view itself never navigates.
			if (url.toLowerCase().contains("youtube.com")
					|| url.toLowerCase().contains("twitter.com")
					|| url.startsWith("tel:") || url.startsWith("sms:")
					|| url.startsWith("market:")
					|| url.toLowerCase().contains("map.google.com")
					|| url.startsWith("mailto:")) {

				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));

				startActivity(myIntent);

			} else {

				Log.i(LOGTAG, "GoWebViewClient-shouldOverrideUrlLoading url: " + url);
				WebViewBrowse.loadUrl(url);

				mWebView.setVisibility(View.GONE);
				
				WebViewNav.setVisibility(View.VISIBLE);
				WebViewBrowse.setVisibility(View.VISIBLE);
				WebViewBrowse.requestFocus(View.FOCUS_DOWN);
				currentView = WebViewBrowse;
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOGTAG, "onPageFinished - inside GoWebViewClient: " + url);
			// view.getUrl is checked rather than the url argument, so the tab switch waits until
			// the main view actually shows index2.html.
			if (startTab != null
					&& view.getUrl().toLowerCase().contains("index2.html")) {
				// The tab name comes from the launching intent; escape it for the JS string literal
				WebViewMenu.loadUrl("javascript:ShowViewByName('" + escapeForJs(startTab) + "')");
				startTab = null;
			}
			
			// Loading the settings fragment asks the page to refresh its notification switch,
			// which can read isRegForNotifications.
			if(url.toLowerCase().contains("#settingspage")){
				Log.i(LOGTAG, "calling setNotificationState()");
				mWebView.loadUrl("javascript:setNotificationState();");
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(LOGTAG, "onPageStarted - WebViewBrowseClient");
			// This client belongs to the main view, but it sets the bar's buttons from the browse
			// view's history, because the main view hands its links to the browse view.
			if (WebViewBrowse.canGoBack()) {
				WebViewNav.loadUrl("javascript:showCanGoBack(1)");
			} else {
				WebViewNav.loadUrl("javascript:showCanGoBack(0)");
			}

			if (WebViewBrowse.canGoForward()) {
				WebViewNav.loadUrl("javascript:showCanGoForward(1)");
			} else {
				WebViewNav.loadUrl("javascript:showCanGoForward(0)");
			}

			WebViewNav.loadUrl("javascript:showProgressBar()");

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			// Any load with a certificate error is cancelled without asking the user.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// An error outside the bundled content, such as a missing downloaded copy or a remote
			// URL, reloads the bundled main page and menu as a fallback.
			if (!failingUrl.contains("android_asset/Content")) {
				mWebView.loadUrl("file:///android_asset/Content/index2.html");
				WebViewMenu.loadUrl("file:///android_asset/Content/menu2.html");

				Log.e(LOGTAG, "onReceivedError - loadUrl from base file. ");
			}

		}
	}
	
	final class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// The app's own pages get the position; other sites only when the user allows it
			if (origin.startsWith("file://")) {
				callback.invoke(origin, true, false);
			} else {
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the Allow button grants access. Because the dialog cannot be
						// cancelled, the callback is always answered by one of the two buttons.
						callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
					}
				};
				new AlertDialog.Builder(GoWebApp.this)
						.setMessage(origin + " wants to use your location.")
						.setPositiveButton("Allow", answer)
						.setNegativeButton("Don't allow", answer)
						.setCancelable(false).show();
			}
		}
	}

	/**
	 * Compares the server's version number with the stored "curr_ver_num" (0 before the first
	 * update) and installs new page files when the server's is higher. Example: stored 3 and a
	 * body of "4\n" trim to 4 > 3, so the files are downloaded. The returned message is non-empty
	 * only when all files were saved and the new path and version were committed.
	 */
	private class UpdateAppTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			SharedPreferences.Editor editor = app_preferences.edit();
			String res = "";

			DefaultHttpClient httpclient = new DefaultHttpClient();
			String reqURL = GoWebApp.this.getApplicationContext().getString(
					R.string.get_curr_ver_num)
					+ GoWebApp.this.getApplicationContext().getString(
							R.string.sid);

			HttpParams httpParameters = new BasicHttpParams();
			// Ten-second connect and read timeouts keep a slow server from holding the task open.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpclient.setParams(httpParameters);

			URI reqURI = null;
			try {
				Log.i(LOGTAG, reqURL);
				reqURI = new URI(reqURL);

			} catch (URISyntaxException e) {
				Log.e(LOGTAG, "Exception: " + e);
			}

			HttpGet httpget = new HttpGet(reqURI);

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);

				int currInt = app_preferences.getInt("curr_ver_num", 0);
				// A body that is not an integer throws here, is caught below, and leaves the
				// stored version unchanged.
				int newInt = Integer.parseInt(responseBody.trim());

				Log.i(LOGTAG, "if(new_app_ver > prev_app_ver); "
						+ responseBody.trim() + "; " + Integer.toString(currInt));

				if (newInt > currInt) {
					String webAppURL = GoWebApp.this.getApplicationContext()
							.getString(R.string.web_app_URL)
							+ GoWebApp.this.getApplicationContext().getString(
									R.string.sid) + "/";

					// Stops at the first file that fails to download
					if ("OK" == downloadFile(webAppURL, "index2.html", httpclient)
							&& "OK" == downloadFile(webAppURL, "menu2.html", httpclient)
							&& "OK" == downloadFile(webAppURL, "Main.jpg", httpclient)
							&& "OK" == downloadFile(webAppURL, "S2image1.jpg", httpclient)
							&& "OK" == downloadFile(webAppURL, "Home.jpg", httpclient)) {

						// Points at the directory that openFileOutput in downloadFile writes into.
						GoWebApp.this.dataPath = "file:///data/data/"
								+ GoWebApp.this.getApplicationContext()
										.getPackageName() + "/files/";

						editor.putString("dataPath", GoWebApp.this.dataPath);
						editor.putInt("curr_ver_num", newInt);
						editor.commit();

						res = "Loading update.\n Please wait...";
					}
				}

			} catch (Exception e) {
				Log.e(LOGTAG, "Exception: " + e);
			}
			// Runs after both success and caught failures, releasing the connections shared by all
			// the downloads.
			httpclient.getConnectionManager().shutdown();

			return res;
		}

		/**
		 * Fetches pathName+fileName and saves it under fileName in private storage. It returns
		 * "OK" only for HTTP 200 and a completed write; any other status or exception gives
		 * "Exception".
		 */
		private String downloadFile(String pathName, String fileName,
				DefaultHttpClient httpclient) {
			String status = "OK";
			try {
				URI reqURI = new URI(pathName + fileName);
				HttpGet httpget = new HttpGet(reqURI);

				HttpResponse response = httpclient.execute(httpget);
				Log.i(LOGTAG,
						pathName + fileName
								+ ": "
								+ Integer.toString(response.getStatusLine()
										.getStatusCode()));

				if (response.getStatusLine().getStatusCode() == 200) {
					FileOutputStream fos = GoWebApp.this.openFileOutput(fileName,
							Context.MODE_PRIVATE);
					fos.write(EntityUtils.toByteArray(response.getEntity()));
					fos.close();
				} else {
					status = "Exception";
				}
			} catch (Exception e) {
				status = "Exception";
			}
			Log.i(LOGTAG, pathName + fileName + ": " + status);
			return status;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (msg != "") {
				GoWebApp.this.showProgBar(msg);
				String path = GoWebApp.this.app_preferences.getString("dataPath", "file:///android_asset/Content/");
				// Caches are cleared so the files just downloaded are shown rather than cached
				// copies of the same names.
				mWebView.clearCache(true);
				WebViewMenu.clearCache(true);
				mWebView.loadUrl(path + "index2.html");
				WebViewMenu.loadUrl(path + "menu2.html");
			
				GoWebApp.this.setMainWebViewVisible();
			}
		}
	}

	/**
	 * Navigation client for the browse view. It uses the same external-app rules as
	 * GoWebViewClient, but other links stay in this view.
	 */
	private class WebViewBrowseClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.toLowerCase().contains("youtube.com")
					|| url.toLowerCase().contains("twitter.com")
					|| url.startsWith("tel:") || url.startsWith("sms:")
					|| url.startsWith("market:")
					|| url.toLowerCase().contains("map.google.com")
					|| url.startsWith("mailto:")) {

				Intent myIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));

				startActivity(myIntent);

			} else {

				Log.i(LOGTAG, "WebViewBrowseClient-shouldOverrideUrlLoading url: " + url);
				WebViewBrowse.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOGTAG, "onPageFinished - inside WebViewBrowseClient: " + url);
			WebViewNav.loadUrl("javascript:hideProgressBar()");

			// The first page to finish after a history reset becomes the base URL.
			if (!hasHistoryFlag) {
				baseHistoryURL = url;
				hasHistoryFlag = true;
			}

			Log.i(LOGTAG, "WebViewBrowse.getUrl(): " + WebViewBrowse.getUrl());
			Log.i(LOGTAG, "baseHistoryURL: " + baseHistoryURL);

			// When a back step from the bar lands on the base URL, the back button is hidden even
			// if the WebView still has entries behind it.
			if (fromNav
					&& (WebViewBrowse.getUrl() != null && WebViewBrowse
							.getUrl().equalsIgnoreCase(baseHistoryURL))) {
				Log.i(LOGTAG, "javascript:showCanGoBack(0)");
				WebViewNav.loadUrl("javascript:showCanGoBack(0)");
			}

			fromNav = false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(LOGTAG, "onPageStarted - WebViewBrowseClient");
			// Only the app's own pages may call the app
			if (url.startsWith("file:///android_asset/"))
				WebViewBrowse.addJavascriptInterface(new NavJavaScriptInterface(), "Android");
			else
				WebViewBrowse.removeJavascriptInterface("Android");
			// Any load in the browse view, including one started from the nav bar or by a
			// redirect, makes the browse view current and visible.
			mWebView.setVisibility(View.GONE);
			WebViewNav.setVisibility(View.VISIBLE);
			WebViewBrowse.setVisibility(View.VISIBLE);
			WebViewBrowse.requestFocus(View.FOCUS_DOWN);

			currentView = WebViewBrowse;

			if (WebViewBrowse.canGoBack()) {
				WebViewNav.loadUrl("javascript:showCanGoBack(1)");
			} else {
				WebViewNav.loadUrl("javascript:showCanGoBack(0)");
			}

			if (WebViewBrowse.canGoForward()) {
				WebViewNav.loadUrl("javascript:showCanGoForward(1)");
			} else {
				WebViewNav.loadUrl("javascript:showCanGoForward(0)");
			}

			WebViewNav.loadUrl("javascript:showProgressBar()");

		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// The description is only compared and logged; no fallback page is loaded here.
			if ("the url could not be found.".equals(description.toLowerCase())) {
				Log.i(LOGTAG, "WebViewBrowseClient - onReceivedError - loadUrl from base file. ");
			}

		}
	}

	public void showProgBar(String msg) {
		// The dialog is closed by showIndex or by the ten-second timer below, whichever comes
		// first; the null check keeps a second close from running.
		pdUpdate = ProgressDialog.show(GoWebApp.this, "", msg, true);
		pdUpdate.show();

		Handler prog_handler = new Handler();
		prog_handler.postDelayed(new Runnable() {
			public void run() {
				if (pdUpdate != null) {
					pdUpdate.dismiss();
					pdUpdate = null;
				}
			}
		}, 10000);
	}
	

	
	/**
	 * Returns the installed package's versionCode, or 0 if the lookup throws.
	 */
	public static int getVersionNum(Context context) {
		PackageInfo pinfo;
		int versionNumber = 0;
		try {
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionNumber = pinfo.versionCode;
		} catch (Exception e) {

		}

		return versionNumber;
	}

	/**
	 * Builds the id once and stores it under "uuid"; later calls return the stored value. It is
	 * the telephony device id followed by ANDROID_ID, each replaced by a fixed string when null.
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String uuidStr = app_preferences.getString("uuid", "");
		
		if (uuidStr == "") {
			// GUID = UUID (Android Telephony ID + Android ID)
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (android_id == null)
				android_id = "0000000000000000";

			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String tmDevice = tManager.getDeviceId();
			if (tmDevice == null)
				tmDevice = "000000000000000";

			// Telephony ID followed by Android ID.
			uuidStr = tmDevice + android_id;
			
			//save uuid
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putString("uuid", uuidStr);
			editor.commit();
		}
		
		return uuidStr;
	}

	/** Escapes a value for a single-quoted JavaScript string. */
	static String escapeForJs(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. Example: a'b\c becomes a\'b\\c; a null value becomes the text
		// "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Installs a TLS socket factory using the platform's default trust
	 * managers as the default for HttpsURLConnection.
	 */
	public static void addSSLCertificateToHttpRequest() {

		SSLContext sslctx = null;
		try {
			sslctx = SSLContext.getInstance("TLS");
			try {
				// Null arguments make SSLContext use the platform's default key managers, trust
				// managers and random source.
				sslctx.init(null, null, null);
			} catch (Exception e) {
			}
		} catch (NoSuchAlgorithmException ee) {
		} catch (Exception eee) {
		}

		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(sslctx
					.getSocketFactory());
		} catch (Exception eeee) {
		}
	}
	
	/**
	 * The null check lets showIndex and the splash timer both call this; only the first call
	 * closes the dialog.
	 */
	protected void removeSplashScreen() {
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

	
	protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splashscreen);
        ImageView splashIV = mSplashDialog.findViewById(R.id.image_splash);
        splashIV.setImageResource(R.drawable.splash);
        // The splash cannot be closed by the user; it closes when the page calls showIndex or when
        // the timer below fires after ten seconds.
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
        
        final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				removeSplashScreen();
			}
		}, 10000);
    }
	
}
