package com.talberel.aid217538;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoWebAppTest {

	@Test
	public void startShowsSplashAndLoadsBundledPages() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talberel.aid217538");
		GoWebApp app = Robolectric.buildActivity(GoWebApp.class, launch).setup().get();
		assertTrue(app.mSplashDialog.isShowing());
		assertEquals("file:///android_asset/Content/navMore.html", shadowOf(app.WebViewNav).getLastLoadedUrl());
		assertEquals("file:///android_asset/Content/menu2.html", shadowOf(app.WebViewMenu).getLastLoadedUrl());
		assertEquals("file:///android_asset/Content/index2.html", shadowOf(app.mWebView).getLastLoadedUrl());
	}
}
