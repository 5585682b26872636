/*
 * Drives GoWebApp under Robolectric through its launch intent and checks what its four WebViews
 * load and show. Each test starts the activity and then plays the part of the pages and the web
 * itself. It does this by calling the views' WebViewClient, WebChromeClient and the object
 * registered under the name Android, then reading each view's last loaded URL and visibility.
 * Interface calls are followed by idle() so the work they post to the main looper runs before the
 * checks. The update tests serve a version and files from a local HTTP server on a fixed port.
 */
package com.talberel.aid217538;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GoWebAppTest {
	/**
	 * Base URL of the pages bundled as assets; when the app shows these rather than downloaded
	 * files, no newer content has been loaded.
	 */
	static final String CONTENT = "file:///android_asset/Content/";
	final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Builds the intent the launcher would send for the app's package, adds the optional startTab
	 * extra, and runs the activity through setup(), which covers create, start and resume.
	 */
	ActivityController<GoWebApp> launch(String startTab) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.talberel.aid217538");
		if (startTab != null)
			launch.putExtra("startTab", startTab);
		return Robolectric.buildActivity(GoWebApp.class, launch).setup();
	}

	GoWebApp start(String startTab) {
		return launch(startTab).get();
	}

	/**
	 * Returns the object the app registered on the view under the JavaScript name "Android"; null
	 * when the page in the view gets no such object.
	 */
	static GoWebApp.NavJavaScriptInterface android(WebView view) {
		return (GoWebApp.NavJavaScriptInterface) shadowOf(view).getJavascriptInterface("Android");
	}

	static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	static String last(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/**
	 * Runs every task waiting on the main looper, such as the work interface methods post there.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean visible(WebView view) {
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void startShowsSplashLoadsPagesAndShowIndexRemovesSplash() {
		GoWebApp app = start(null);
		assertTrue(app.mSplashDialog.isShowing());
		assertEquals(CONTENT + "navMore.html", last(app.WebViewNav));
		assertEquals(CONTENT + "menu2.html", last(app.WebViewMenu));
		assertEquals(CONTENT + "index2.html", last(app.mWebView));
		assertFalse(visible(app.WebViewMenu));
		android(app.mWebView).showIndex();
		idle();
		// showIndex() dismisses the splash dialog and drops the reference to it, so the field
		// becomes null rather than a hidden dialog.
		assertNull(app.mSplashDialog);
		assertTrue(visible(app.mWebView) && visible(app.WebViewMenu));

		// Without showIndex() the splash still goes away once enough time passes; ten seconds of
		// main-looper time is enough for that.
		GoWebApp waiting = start(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(waiting.mSplashDialog);
	}

	@Test
	public void startTabIsShownOnceEscapedWhenIndexFinishes() {
		// The Java literal is It's\ ; the assertion below expects the apostrophe escaped and the
		// backslash doubled before they are placed in the JavaScript string.
		GoWebApp app = start("It's\\");
		client(app.mWebView).onPageFinished(app.mWebView, CONTENT + "index2.html");
		assertEquals("javascript:ShowViewByName('It\\'s\\\\')", last(app.WebViewMenu));
		// After the start tab has been sent once, a second finished index page must leave the
		// menu's last URL at this blank page.
		app.WebViewMenu.loadUrl("about:blank");
		client(app.mWebView).onPageFinished(app.mWebView, CONTENT + "index2.html");
		assertEquals("about:blank", last(app.WebViewMenu));
	}

	@Test
	public void linksGoOutOrOpenInTheBrowser() {
		GoWebApp app = start(null);
		for (WebView view : new WebView[] { app.mWebView, app.WebViewBrowse }) {
			// A tel: link from either the main view or the browser view is consumed and handed to
			// the system as an ACTION_VIEW intent.
			assertTrue(client(view).shouldOverrideUrlLoading(view, "tel:5550100"));
			Intent out = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals("tel:5550100", out.getDataString());
		}
		// An https link in the main view starts no activity; instead it opens in the browser view,
		// which is shown together with the nav bar while the main view is hidden.
		client(app.mWebView).shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("https://www.example.com/", last(app.WebViewBrowse));
		assertTrue(visible(app.WebViewBrowse) && visible(app.WebViewNav) && !visible(app.mWebView));
		client(app.WebViewBrowse).shouldOverrideUrlLoading(app.WebViewBrowse, "https://www.example.com/news");
		assertEquals("https://www.example.com/news", last(app.WebViewBrowse));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void browsingTalksToTheNavBar() {
		GoWebApp app = start(null);
		WebView browse = app.WebViewBrowse;
		GoWebApp.NavJavaScriptInterface nav = android(app.WebViewNav);
		nav.goBackToWebApp();
		idle();
		client(app.mWebView).shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		client(browse).onPageStarted(browse, "https://www.example.com/", null);
		assertEquals("javascript:showProgressBar()", last(app.WebViewNav));
		// A remote page gets no Android interface; only a bundled page, such as ScannerAction.html
		// at the end of this test, gets one.
		assertNull(android(browse));
		client(browse).onPageFinished(browse, "https://www.example.com/");
		assertEquals("javascript:hideProgressBar()", last(app.WebViewNav));
		shadowOf(browse).pushEntryToHistory("https://www.example.com/");
		shadowOf(browse).pushEntryToHistory("https://www.example.com/news");
		// With two history entries, goBack() calls WebView.goBack once; the next finished page
		// then reports showCanGoBack(0) to the nav bar.
		nav.goBack();
		idle();
		assertEquals(1, shadowOf(browse).getGoBackInvocations());
		client(browse).onPageFinished(browse, "https://www.example.com/");
		assertEquals("javascript:showCanGoBack(0)", last(app.WebViewNav));
		// These calls are only run here to make sure they complete; nothing is checked about them.
		nav.reload();
		nav.goForward();
		nav.clearBrowser();
		nav.goBackToWebApp();
		idle();
		assertTrue(visible(app.mWebView) && !visible(browse) && !visible(app.WebViewNav));
		client(browse).onPageStarted(browse, CONTENT + "ScannerAction.html", null);
		assertNotNull(android(browse));

		// an SSL error cancels; a failed remote page in the main view reloads the bundled pages
		final boolean[] done = new boolean[2];
		client(app.mWebView).onReceivedSslError(app.mWebView, new SslErrorHandler() {
			public void cancel() {
				done[0] = true;
			}
		}, null);
		assertTrue(done[0]);
		client(app.mWebView).onReceivedError(app.mWebView, -2, "down", "https://remote/index2.html");
		assertEquals(CONTENT + "index2.html", last(app.mWebView));
		assertEquals(CONTENT + "menu2.html", last(app.WebViewMenu));
		shadowOf(app.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
				(origin, allow, retain) -> done[1] = allow);
		assertTrue(done[1]);
		// a remote page gets the position only when the user allows it
		final Boolean[] given = { null };
		shadowOf(browse).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com/",
				(origin, allow, retain) -> given[0] = allow);
		// A remote origin gets no answer until the alert dialog's positive button is clicked.
		assertNull(given[0]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(given[0]);
	}

	@Test
	public void backKeyGoesBackInTheBrowserThenToTheMainView() {
		GoWebApp app = start(null);
		WebView browse = app.WebViewBrowse;
		client(app.mWebView).shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/");
		shadowOf(browse).pushEntryToHistory("https://www.example.com/");
		shadowOf(browse).pushEntryToHistory("https://www.example.com/news");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back press goes back in the browser's history and keeps it shown; the second
		// returns to the main view and sets currentView to it.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(browse).getGoBackInvocations());
		assertTrue(visible(browse));
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(visible(app.mWebView) && !visible(browse) && !visible(app.WebViewNav));
		assertSame(app.mWebView, app.currentView);
	}

	@Test
	public void tabsRunInThePages() {
		GoWebApp app = start(null);
		GoWebApp.NavJavaScriptInterface page = android(app.WebViewMenu);
		// ShowView(4) flips the main view to tab 4 and clears the browser's history.
		page.ShowView(4);
		idle();
		assertEquals("javascript:ShowViewAndFlip(4)", last(app.mWebView));
		assertTrue(shadowOf(app.WebViewBrowse).wasClearHistoryCalled());
		page.ClickViewByName("Kid's \\ Teen's");
		idle();
		// Apostrophes are escaped and the backslash doubled, the same rule as for startTab.
		assertEquals("javascript:ClickViewByName('Kid\\'s \\\\ Teen\\'s')", last(app.WebViewMenu));
		page.showMoreHeader("What's New");
		idle();
		assertEquals("javascript:showMoreHeader('What\\'s New')", last(app.WebViewNav));
		client(app.mWebView).shouldOverrideUrlLoading(app.mWebView, "https://www.example.com/news");
		// goBackToMore() flips the main view to tab 5.
		page.goBackToMore();
		idle();
		assertEquals("javascript:ShowViewAndFlip(5)", last(app.mWebView));
		page.flipView();
		idle();
		assertTrue(visible(app.mWebView) && !visible(app.WebViewBrowse));
		app.WebViewMenu.setVisibility(View.GONE);
		page.showMenu();
		idle();
		assertTrue(visible(app.WebViewMenu));
	}

	@Test
	public void barcodeScanOpensScannerActionAndFillsTheForm() {
		GoWebApp app = start(null);
		GoWebApp.NavJavaScriptInterface page = android(app.mWebView);
		page.barcodeScanner();
		idle();
		IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("com.mali.zxing.client.android.CaptureActivity", scan.intent.getComponent().getClassName());
		shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A+B 1"));
		assertEquals(CONTENT + "ScannerAction.html", last(app.WebViewBrowse));
		assertTrue(visible(app.WebViewBrowse));
		// The code A+B 1 becomes scannval=A%20plus%20B%201: the plus sign is spelled out as the
		// word plus and the spaces are percent-encoded.
		assertEquals("scannval=A%20plus%20B%201", page.getScannerActionParams());

		// A cancelled scan replaces the parameters with a retry message.
		shadowOf(app).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("scannval=Please try again", page.getScannerActionParams());
		page.showScanHistory();
		idle();
		assertEquals("getHistory=1&scannval=NaN", page.getScannerActionParams());
		assertTrue(visible(app.WebViewBrowse) && !visible(app.mWebView));

		page.setScanAsJson("[\"A plus B 1\"]");
		assertEquals("[\"A plus B 1\"]", android(app.WebViewBrowse).getScanAsJson());
		android(app.WebViewBrowse).setVinDetailsForm("Kia", "Cee'd", "2010", "A\\B 1");
		idle();
		// The arguments are quoted and escaped one by one; setting the form shows the main view
		// again and hides the browser.
		assertEquals("javascript:setVinDetailsForm('Kia', 'Cee\\'d', '2010', 'A\\\\B 1')", last(app.mWebView));
		assertTrue(visible(app.mWebView) && !visible(app.WebViewBrowse));
	}

	@Test
	public void pushRegistersOnFirstStartOnlyAndReportsTheStore() {
		GoWebApp app = start(null);
		// The first start sends a push registration request carrying the sender; the second start
		// sends none.
		Intent register = shadowOf(context).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
		start(null);
		assertNull(shadowOf(context).getNextStartedService());

		GoWebApp.NavJavaScriptInterface page = android(app.mWebView);
		// Reports yes or no by whether the push preferences hold a registration id.
		assertEquals("no", page.isRegForNotifications());
		context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).edit()
				.putString("dm_registration", "reg-id").commit();
		assertEquals("yes", page.isRegForNotifications());
		page.unregisterNotifications();
		idle();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(context).getNextStartedService().getAction());
		// Finishing the index page with the #settingspage anchor makes the app refresh the
		// notification state in the page.
		client(app.mWebView).onPageFinished(app.mWebView, CONTENT + "index2.html#settingspage");
		assertEquals("javascript:setNotificationState();", last(app.mWebView));
	}

	@Test
	public void deviceIdIsMadeOnceFromTelephonyAndAndroidIds() {
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		GoWebApp app = start(null);
		// The device token is the telephony device id followed by the Android id.
		assertEquals("3569380356438099774d56d682e549c", android(app.mWebView).getDToken());
		// The id is kept after the first start, so a changed telephony id does not change what a
		// later start reports.
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("111111111111111");
		assertEquals("3569380356438099774d56d682e549c", start(null).DeviceID);
		assertEquals(1, android(app.mWebView).getMarketVerNum());
	}

	@Test
	public void deviceIdHasZerosWhereAnIdIsMissing() {
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// Each missing id is filled with zeros instead of being left out, so the result is all
		// zeros and keeps the combined length.
		assertEquals("0000000000000000000000000000000", start(null).DeviceID);
	}

	/**
	 * Answers /ver/217538 with the given version and echoes any other path back as its body. Any
	 * path ending in missing gets a 404, so "none" fails no file. The port is fixed, so the server
	 * must be stopped before another is made.
	 */
	HttpServer updateServer(String version, String missing, AtomicInteger requests) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.equals("/ver/217538") ? version : path).getBytes();
			exchange.sendResponseHeaders(path.endsWith(missing) ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Starts the app against the update server and runs the update task, on the main thread, to its end. */
	GoWebApp startAndUpdate(String version, String missing, AtomicInteger requests) throws Exception {
		HttpServer server = updateServer(version, missing, requests);
		try {
			// Runs AsyncTask background work inline on the calling thread. The one second of
			// main-looper time lets the update start, and idle() then runs the results it posts.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			GoWebApp app = start(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			idle();
			return app;
		} finally {
			// Freeing port 8765 lets the next call bind it again, even when a start fails.
			server.stop(0);
		}
	}

	@Test
	public void updateDownloadsNewerContentAndLoadsIt() throws Exception {
		GoWebApp app = startAndUpdate("3", "none", new AtomicInteger());
		String files = "file:///data/data/com.talberel.aid217538/files/";
		for (String name : new String[] { "index2.html", "menu2.html", "Main.jpg", "S2image1.jpg", "Home.jpg" })
			assertTrue(name, new File(app.getFilesDir(), name).exists());
		assertEquals(files + "index2.html", last(app.mWebView));
		assertEquals(files + "menu2.html", last(app.WebViewMenu));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(files + "index2.html", last(start(null).mWebView));
	}

	@Test
	public void updateChangesNothingWithoutANewerVersionOrOnAFailedDownload() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A version that is not a number, or one equal to the stored 5, leads to one request only:
		// the version check, with no file downloads.
		for (String version : new String[] { "soon", "5" }) {
			prefs.edit().putInt("curr_ver_num", 5).commit();
			AtomicInteger requests = new AtomicInteger();
			GoWebApp app = startAndUpdate(version, "none", requests);
			assertEquals(1, requests.get());
			assertEquals(CONTENT + "index2.html", last(app.mWebView));
		}
		// If one file fails to download, the app keeps the bundled pages and stores no dataPath.
		GoWebApp app = startAndUpdate("6", "Main.jpg", new AtomicInteger());
		assertEquals(CONTENT + "index2.html", last(app.mWebView));
		assertFalse(prefs.contains("dataPath"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// the failed update is tried again on the next start
		assertEquals("file:///data/data/com.talberel.aid217538/files/index2.html",
				last(startAndUpdate("6", "none", new AtomicInteger()).mWebView));
	}

	@Test
	public void analyticsSessionAndEventsReachFlurry() {
		ActivityController<GoWebApp> controller = launch(null);
		android(controller.get().mWebView).logEvent("Settings");
		controller.stop();
		// The three log entries come in order: session start with the key, the event, and session
		// end on stop().
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals("session start: FLURRY_API_KEY", logs.get(0).msg);
		assertEquals("event: Settings", logs.get(1).msg);
		assertEquals("session end", logs.get(2).msg);
	}
}
