/*
 * Holds package-wide string constants for push registration, log tagging, and a display-message
 * action name with its extra key, plus a static displayMessage hook taking a context and message.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

public final class CommonUtilities {

	static final String SERVER_URL = "http://notifications.example/booksforge/user/register/";
	  // Google project id
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.	
     */
    static final String TAG = "AndroidHive GCM";

    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";

    static void displayMessage(Context context, String message) {
    }

}
