/*
 * Starts GoWebApp from its launch intent, with an optional startTab system property, and prints
 * whether the splash shows plus each WebView's visibility and last URL. It then acts as the index
 * page by finishing its load and calling showIndex(), and prints the screen again.
 */
package com.talberel.aid217538;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts GoWebApp as the launcher does (mvn -q test -Dtest=RunGoWebApp [-DstartTab=NAME]) and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class RunGoWebApp {

	@Test
	public void run() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talberel.aid217538");
		if (System.getProperty("startTab") != null)
			launch.putExtra("startTab", System.getProperty("startTab"));
		GoWebApp app = Robolectric.buildActivity(GoWebApp.class, launch).setup().get();
		print("started", app);

		// the bundled page's part: index2.html finishes loading and calls Android.showIndex()
		WebView main = app.findViewById(R.id.webview);
		// Reports the main view's own last URL as finished, so the app sends any start tab to the
		// menu.
		shadowOf(main).getWebViewClient().onPageFinished(main, shadowOf(main).getLastLoadedUrl());
		((GoWebApp.NavJavaScriptInterface) shadowOf(main).getJavascriptInterface("Android")).showIndex();
		// Runs what showIndex() posted to the main thread, so the splash is gone and the views are
		// shown before printing.
		shadowOf(Looper.getMainLooper()).idle();
		print("after index2.html loaded", app);
	}

	private static void print(String when, GoWebApp app) {
		System.out.println("== " + when + ": splash "
				+ (app.mSplashDialog != null && app.mSplashDialog.isShowing() ? "showing" : "gone"));
		print("main view", app.mWebView);
		print("menu", app.WebViewMenu);
		print("nav bar", app.WebViewNav);
		print("browser", app.WebViewBrowse);
	}

	/**
	 * Prints one line for the view: whether it is visible and the last URL it loaded.
	 */
	private static void print(String name, WebView view) {
		System.out.println("  " + name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "gone")
				+ ", " + shadowOf(view).getLastLoadedUrl());
	}
}
