// Stand-in for the Flurry analytics SDK, which is not served: it records sessions and events in the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String LOGTAG = "FlurryAgent";

	/**
	 * This stub only logs, whereas Flurry's SDK reports sessions to its service.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(LOGTAG, "session start: " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(LOGTAG, "session end");
	}

	public static void onEvent(String eventId) {
		Log.i(LOGTAG, "event: " + eventId);
	}
}
